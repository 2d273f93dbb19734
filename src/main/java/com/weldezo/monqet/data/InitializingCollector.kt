package com.weldezo.monqet.data

import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.FlowCollector

/** Emits true for the Initializing session status and false otherwise. */
internal class InitializingCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SessionStatus> {
    override suspend fun emit(value: SessionStatus) {
        // All other statuses, signed in or not, map to false; repeats are not filtered.
        downstream.emit(value is SessionStatus.Initializing)
    }
}
