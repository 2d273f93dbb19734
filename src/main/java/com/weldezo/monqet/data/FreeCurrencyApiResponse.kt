/*
 * Decodes an object whose data field maps string keys to Double values.
 */
package com.weldezo.monqet.data

import kotlinx.serialization.Serializable

@Serializable
internal data class FreeCurrencyApiResponse(
    val data: Map<String, Double>,
)
