// Stand-in for the api-proxy's receipt model: reads the image with Debian's tesseract OCR and
// picks out the amount, currency, merchant and item as the app's ReceiptScanRepository expects.
package standin

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ReceiptOcr {
    private val number = Regex("""(\d{1,3}(?:[.,]\d{3})*[.,]\d{2}|\d+)""")
    private val totalWords = Regex("""(?i)\b(toplam|total|tutar)\b""")

    fun read(image: ByteArray): JsonObject {
        val file = File.createTempFile("receipt", ".img").apply { writeBytes(image) }
        val text = try {
            val process = ProcessBuilder("tesseract", file.path, "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.bufferedReader().readText()
            process.waitFor(60, TimeUnit.SECONDS)
            out
        } finally {
            file.delete()
        }
        return parse(text)
    }

    fun parse(text: String): JsonObject {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val totalLine = lines.lastOrNull { totalWords.containsMatchIn(it) && number.containsMatchIn(it) }
        val amounts = (totalLine?.let { listOf(it) } ?: lines).flatMap { l -> number.findAll(l).map { toAmount(it.value) } }
        val amount = if (totalLine != null) amounts.lastOrNull() else amounts.maxOrNull()
        val currency = when {
            Regex("""(?i)\b(TL|TRY)\b|₺""").containsMatchIn(text) -> "TRY"
            Regex("""(?i)\bUSD\b|\$""").containsMatchIn(text) -> "USD"
            Regex("""(?i)\bEUR\b|€""").containsMatchIn(text) -> "EUR"
            else -> null
        }
        val merchant = lines.firstOrNull { l -> l.any { it.isLetter() } }
        val item = lines.drop(1).firstOrNull { l ->
            l != totalLine && l.any { it.isLetter() } && number.containsMatchIn(l) && !totalWords.containsMatchIn(l)
        }?.let { l -> number.replace(l, "").replace(Regex("""(?i)\b(TL|TRY)\b|[₺$€*x]"""), "").trim().ifEmpty { null } }
        return buildJsonObject {
            put("amount", amount)
            put("currency", currency)
            put("merchant", merchant)
            put("item", item)
        }
    }

    /** "1.234,56" and "1,234.56" both read as 1234.56; the last separator before two digits is the decimal one. */
    private fun toAmount(raw: String): Double {
        val digits = raw.filter { it.isDigit() }
        val decimal = raw.length > 3 && raw[raw.length - 3] in ".,"
        return if (decimal) digits.dropLast(2).ifEmpty { "0" }.toDouble() + digits.takeLast(2).toDouble() / 100 else digits.toDouble()
    }
}
