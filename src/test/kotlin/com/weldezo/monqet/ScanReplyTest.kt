/*
 * Feeds canned model replies to ReceiptScanRepository through a Ktor MockEngine and checks the
 * ScannedReceipt built from each one. Each reply sits in the response field of a JSON result
 * object. The reply can be a string holding a fenced JSON block, a bare JSON object or plain text.
 */
package com.weldezo.monqet

import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.ReceiptScanRepository
import com.weldezo.monqet.data.ScannedReceipt
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** ReceiptScanRepository's reading of the model's reply, whatever shape the reply takes. */
class ScanReplyTest : AppTest() {
    private fun scanWithReply(response: String): ScannedReceipt? {
        signUp()
        // Every request gets the same JSON reply, and ContentNegotiation lets the repository
        // decode it.
        val client = HttpClient(MockEngine { respond("""{"result":{"response":$response}}""", headers = headersOf(HttpHeaders.ContentType, "application/json")) }) {
            install(ContentNegotiation) { json() }
        }
        // The repository's second dependency is taken from Koin after sign-up. The image bytes are
        // placeholders that the mocked reply ignores.
        return runBlocking { ReceiptScanRepository(client, koin()).scan(byteArrayOf(1, 2, 3)) }
    }

    @Test fun fencedTextObjectsAndNumericStringsAreRead() {
        assertEquals(
            ScannedReceipt(45.5, "TRY", "MIGROS", "EKMEK", Category.MARKET),
            scanWithReply("\"```json\\n{\\\"amount\\\": \\\"45.50\\\", \\\"currency\\\": \\\"try\\\", \\\"merchant\\\": \\\"MIGROS\\\", \\\"item\\\": \\\"EKMEK\\\"}\\n```\""),
        )
        // A numeric amount with a null merchant gives only the amount, with no currency, item or
        // category.
        assertEquals(ScannedReceipt(12.0, null, null, null, null), scanWithReply("""{"amount": 12, "merchant": null}"""))
        // Text with no JSON object in it yields null.
        assertEquals(null, scanWithReply("\"no receipt here\""))
    }
}
