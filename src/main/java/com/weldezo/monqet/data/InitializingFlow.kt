package com.weldezo.monqet.data

import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps Supabase session status updates to whether auth is still initializing. */
internal class InitializingFlow(
    private val upstream: Flow<SessionStatus>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect subscribes upstream anew; every status update produces one Boolean.
        upstream.collect(InitializingCollector(collector))
    }
}
