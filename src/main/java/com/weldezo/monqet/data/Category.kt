/*
 * Fixed set of spending categories, each carrying a theme color, serializable so BudgetRow can
 * hold one.
 */
package com.weldezo.monqet.data

import androidx.compose.ui.graphics.Color
import com.weldezo.monqet.ui.theme.categoryEntertainment
import com.weldezo.monqet.ui.theme.categoryFood
import com.weldezo.monqet.ui.theme.categoryHealth
import com.weldezo.monqet.ui.theme.categoryMarket
import com.weldezo.monqet.ui.theme.categoryOther
import com.weldezo.monqet.ui.theme.categoryShopping
import com.weldezo.monqet.ui.theme.categoryTransport
import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes its serialized value.
 */
@Serializable
enum class Category(val color: Color) {
    FOOD(categoryFood),
    MARKET(categoryMarket),
    TRANSPORT(categoryTransport),
    SHOPPING(categoryShopping),
    HEALTH(categoryHealth),
    ENTERTAINMENT(categoryEntertainment),
    /**
     * CategoryClassifier has no rule for OTHER, so suggest never returns it.
     */
    OTHER(categoryOther)
}
