package com.weldezo.monqet.ui.screens

/**
 * Orders map entries by their values in descending order: biggest first, smallest later.
 */
class ValueDescendingComparator<T> : Comparator<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?): Int {
        // Arguments that are not map entries fail these casts and throw.
        val entryA = a as Map.Entry<*, Double>
        val entryB = b as Map.Entry<*, Double>
        // Comparing b before a reverses the natural order.
        return compareValues(entryB.value, entryA.value)
    }
}
