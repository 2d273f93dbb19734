package com.weldezo.monqet.data

/**
 * Suggests a [Category] from a transaction note using brand-keyword matching.
 *
 * Returns `null` when the note is blank or no rule matches.
 *
 * Rules are checked in order; the first match wins.
 */
object CategoryClassifier {

    // Pair<Category, keywords> — the note is lowercased at match time.
    private val rules: List<Pair<Category, List<String>>> = listOf(
        Category.MARKET to listOf(
            "migros", "bim", "a101", "şok", "sok market", "carrefour",
            "carrefoursa", "market", "marketyo", "getir market",
            "macrocenter", "file market",
        ),
        Category.TRANSPORT to listOf(
            "uber", "bitaksi", "taksi", "otobüs", "metro", "marmaray",
            "iett", "shell", "opet", "bp ", "petrol ofisi", "benzin",
            "otopark", "ehliyet", "sürücü", "istanbulkart",
        ),
        Category.FOOD to listOf(
            "yemeksepeti", "getir yemek", "trendyol yemek", "restoran",
            "restaurant", "cafe", "kafe", "starbucks", "kahve", "lokanta",
            "pizza", "burger",
        ),
        Category.SHOPPING to listOf(
            "trendyol", "hepsiburada", "amazon", "n11", "zara", "lc waikiki",
            "koton", "defacto", "ikea", "mediamarkt", "teknosa",
        ),
        Category.HEALTH to listOf(
            "eczane", "pharmacy", "hastane", "hospital", "doktor", "klinik",
            "diş",
        ),
        Category.ENTERTAINMENT to listOf(
            "netflix", "spotify", "sinema", "cinemaximum", "playstation",
            "steam", "youtube premium", "disney+", "blutv", "exxen",
        ),
    )

    /**
     * Never returns OTHER, because no rule lists it; callers choose their own fallback.
     */
    fun suggest(note: String): Category? {
        if (note.isBlank()) return null
        // Dropping the combining dot that lowercasing gives "İ" lets "MİGROS" match "migros".
        val lower = note.lowercase().replace("\u0307", "")
        // Order matters because matching is by substring. "trendyol yemek" gives FOOD, since FOOD
        // is checked before SHOPPING's "trendyol". "getir market" gives MARKET, since MARKET is
        // checked first.
        return rules.firstOrNull { (_, keywords) ->
            keywords.any { lower.contains(it) }
        }?.first
    }
}
