/*
 * Models the top-level JSON reply, whose only field is result.
 */
package com.weldezo.monqet.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails if result is absent, since it has no default.
 */
@Serializable
data class WorkersAiResponse(val result: WorkersAiResult)
