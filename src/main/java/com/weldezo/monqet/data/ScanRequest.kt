/*
 * Request payload pairing a kind string with an image string, serializable via
 * kotlinx.serialization.
 */
package com.weldezo.monqet.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ScanRequest(val kind: String, val image: String)
