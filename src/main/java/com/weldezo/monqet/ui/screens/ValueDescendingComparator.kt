package com.weldezo.monqet.ui.screens

/**
 * Orders map entries by their values in descending order: biggest first, smallest later.
 */
class ValueDescendingComparator : Comparator<Map.Entry<*, Double>> {
    override fun compare(a: Map.Entry<*, Double>, b: Map.Entry<*, Double>): Int {
        // Comparing b before a reverses the natural order.
        return compareValues(b.value, a.value)
    }
}
