/*
 * Holds four required string fields that kotlinx.serialization writes as one object with matching
 * keys.
 */
package com.weldezo.monqet.data

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedbackRequest(
    val kind: String,
    val message: String,
    val category: String,
    val source: String,
)
