/*
 * Posts user feedback as JSON to the API proxy address, signed with the current session's access
 * token, and reports the outcome as a Boolean instead of throwing.
 */
package com.weldezo.monqet.data

import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

class FeedbackRepository(
    private val client: HttpClient,
    private val supabase: SupabaseClient,
) {
    suspend fun send(message: String, category: FeedbackCategory): Boolean {
        // Without a signed-in session there is no token, so nothing is sent and the call returns
        // false.
        val token = supabase.auth.currentAccessTokenOrNull() ?: return false
        return try {
            val response = client.post(apiProxyUrl(supabase)) {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                // The category goes out as the enum constant's name, e.g. Bug is sent as "Bug".
                setBody(
                    FeedbackRequest(
                        kind = "feedback",
                        message = message,
                        category = category.name,
                        source = "mobile"
                    )
                )
            }
            // Any 2xx status counts as delivered: 201 gives true, while 401 or 500 gives false
            // without an exception.
            response.status.value in 200..299
        } catch (e: Exception) {
            // Network or serialization errors are logged under the Feedback tag and become false,
            // so callers only check the result.
            Log.e("Feedback", "send failed", e)
            false
        }
    }
}
