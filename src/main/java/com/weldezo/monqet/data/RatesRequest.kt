package com.weldezo.monqet.data

import kotlinx.serialization.Serializable

@Serializable
private data class RatesRequest(val kind: String)
