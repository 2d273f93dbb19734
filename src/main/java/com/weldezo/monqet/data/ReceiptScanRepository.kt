/*
 * Sends a receipt image, base64-encoded, to the API proxy along with the signed-in user's Supabase
 * access token, then turns the model's reply into a ScannedReceipt. The reply may be a JSON object
 * or a string holding JSON, possibly inside markdown fences, and both forms become one object
 * before its fields are read. Any failure, including a missing token, yields null instead of an
 * exception.
 */
package com.weldezo.monqet.data

import android.util.Base64
import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ReceiptScanRepository(
    private val client: HttpClient,
    private val supabase: SupabaseClient,
) {
    suspend fun scan(imageBytes: ByteArray): ScannedReceipt? {
        return try {
            // Without a token no request is sent.
            val jwt = supabase.auth.currentAccessTokenOrNull() ?: return null
            // NO_WRAP keeps the base64 on one line, so it fits inside a JSON string field.
            val imageBase64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP)
            val response: WorkersAiResponse = client.post(
                apiProxyUrl(supabase)
            ) {
                header("Authorization", "Bearer $jwt")
                contentType(ContentType.Application.Json)
                setBody(ScanRequest("scan", imageBase64))
            }.body()
            val raw = response.result.response
            // "```json" is stripped before "```", so "```json\n{...}\n```" leaves only the object,
            // while the reverse order would leave a stray "json".
            val obj = when (raw) {
                is JsonPrimitive -> {
                    // The JSON may arrive as text wrapped in markdown code fences
                    val cleaned = raw.content
                        .trim()
                        .removePrefix("```json")
                        .removePrefix("```")
                        .removeSuffix("```")
                        .trim()
                    Json.parseToJsonElement(cleaned).jsonObject
                }
                else -> raw.jsonObject
            }
            // Missing, null or unparsable fields become null rather than failing. For example,
            // "12.5" becomes 12.5, but "12,50" becomes null. A non-primitive value makes
            // jsonPrimitive throw, and the catch below handles that.
            val amount = obj["amount"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
            val currency = obj["currency"]?.jsonPrimitive?.contentOrNull?.uppercase()
            val merchant = obj["merchant"]?.jsonPrimitive?.contentOrNull
            val item = obj["item"]?.jsonPrimitive?.contentOrNull
            // A category is suggested only when a merchant was read.
            val suggestedCategory = merchant?.let { CategoryClassifier.suggest(it) }
            ScannedReceipt(amount, currency, merchant, item, suggestedCategory)
        } catch (e: Exception) {
            Log.e("ReceiptScan", "scan failed", e)
            null
        }
    }
}
