package com.weldezo.monqet.data

import java.util.Locale

object BankSmsParser {

    private val trLocale = Locale("tr")

    // Matches amounts like "1.234,56 TL", "1.234 TL", "1200 TL", "99.50TL"
    private val amountRegex = Regex(
        """(\d{1,3}(?:\.\d{3})+(?:,\d{1,2})?|\d+,\d{1,2}|\d+(?:\.\d{1,2})?)\s*(?:TL|TRY|₺)""",
        RegexOption.IGNORE_CASE,
    )

    private val spendKeywords = listOf("harcama", "alisveris", "alışveriş", "islem", "işlem")
    private val excludeKeywords = listOf(
        "iade", "iptal", "yatirilmistir", "yatırılmıştır",
        "gelen", "havale", "eft", "yatan", "maas", "maaş",
        "odeme alindi", "tahsil",
    )

    // Merchant extraction patterns in priority order
    private val merchantPatterns = listOf(
        // "DD/MM/YYYY tarihinde SOME WHERE tarafından"
        Regex("""tarihinde\s+(.{3,40}?)\s+taraf[iı]ndan""", RegexOption.IGNORE_CASE),
        // "DE/DA MERCHANT ISLEM"
        Regex("""\b(?:DE|DA)\s+([A-ZÇĞİÖŞÜ][A-ZÇĞİÖŞÜ0-9 .&*\-/]{2,40}?)\s+[Iİ]SLEM""", RegexOption.IGNORE_CASE),
        // Generic "MERCHANT isyerinden"
        Regex("""([A-ZÇĞİÖŞÜ][A-ZÇĞİÖŞÜ0-9 .&*\-/]{2,40}?)\s+[iı]syerinden""", RegexOption.IGNORE_CASE),
    )

    fun parse(body: String): ParsedSms? {
        // The Turkish locale lowercases "İ" to "i", so an uppercase "İŞLEM" still matches the
        // "işlem" keyword; the root locale reads a plain ASCII "ISLEM" as "islem".
        val lower = body.lowercase(trLocale)
        val ascii = body.lowercase(Locale.ROOT)
        if (spendKeywords.none { lower.contains(it) || ascii.contains(it) }) return null
        // Exclusion wins: a message holding both a spend keyword and, for example, "iade" is
        // dropped.
        if (excludeKeywords.any { lower.contains(it) || ascii.contains(it) }) return null

        // Only the first amount in the body is used.
        val amountMatch = amountRegex.find(body) ?: return null
        val amount = parseTrAmount(amountMatch.groupValues[1]) ?: return null
        if (amount <= 0) return null

        // Patterns are tried in order. A capture shorter than 3 characters after trimming falls
        // through to the next pattern, and merchant is null when none yields one.
        val merchant = merchantPatterns.firstNotNullOfOrNull { re ->
            re.find(body)?.groupValues?.get(1)?.trim()?.takeIf { it.length >= 3 }
        }

        return ParsedSms(amount = amount, merchant = merchant)
    }

    private fun parseTrAmount(raw: String): Double? {
        // "1.234,56" → 1234.56  |  "1.234" → 1234.0  |  "1200,00" → 1200.0  |  "1200" → 1200.0
        // A dot before three digits only comes from the thousands form; a decimal dot has 1-2.
        return if (raw.contains(",") || raw.substringAfterLast('.', "").length == 3) {
            raw.replace(".", "").replace(",", ".").toDoubleOrNull()
        } else {
            raw.toDoubleOrNull()
        }
    }
}
