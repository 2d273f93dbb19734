package com.weldezo.monqet.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Decoding fails when "response" is absent, because the property has no default.
 */
@Serializable
data class WorkersAiResult(
    // Kept as raw JSON, so it may be a string or a structured value.
    val response: JsonElement,
)
