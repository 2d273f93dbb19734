package com.weldezo.monqet.data

import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps Supabase session status updates to the signed-in user, or null. */
internal class CurrentUserFlow(
    private val upstream: Flow<SessionStatus>,
) : Flow<MonqetUser?> {
    override suspend fun collect(collector: FlowCollector<MonqetUser?>) {
        // Each collect starts a fresh upstream collection and maps updates in order, without
        // buffering or dropping repeats.
        upstream.collect(CurrentUserCollector(collector))
    }
}
