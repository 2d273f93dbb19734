/*
 * Wraps one kind string in an internal kotlinx-serializable class, encoded as a single kind field.
 */
package com.weldezo.monqet.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RatesRequest(val kind: String)
