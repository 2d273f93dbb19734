package com.weldezo.monqet.data

import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

/** Fetches lira exchange rates (display units per lira) through the api-proxy. */
class ExchangeRatesRepository(
    private val client: HttpClient,
    private val supabase: SupabaseClient,
) {
    /** Null when signed out or when the request fails. */
    suspend fun fetchRates(): Map<String, Double>? {
        val token = supabase.auth.currentAccessTokenOrNull() ?: return null
        return try {
            client.post(apiProxyUrl(supabase)) {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(RatesRequest("rates"))
            }.body<FreeCurrencyApiResponse>().data
        } catch (e: Exception) {
            Log.e("Rates", "rates fetch failed", e)
            null
        }
    }
}

/** The api-proxy edge function under the configured Supabase URL. */
fun apiProxyUrl(supabase: SupabaseClient): String = "${supabase.supabaseHttpUrl}/functions/v1/api-proxy"
