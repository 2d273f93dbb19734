package com.weldezo.monqet.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoneyOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.weldezo.monqet.FeedbackState
import com.weldezo.monqet.R
import com.weldezo.monqet.data.FeedbackCategory
import com.weldezo.monqet.ui.components.GlassCard
import com.weldezo.monqet.ui.theme.textMuted
import kotlinx.coroutines.delay

@Composable
private fun EmptyBreakdown() {
    Box(Modifier.fillMaxWidth().height(100.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // No content description, since the text below carries the meaning.
            Icon(Icons.Rounded.MoneyOff, null, modifier = Modifier.size(32.dp), tint = textMuted)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.home_no_expenses), color = textMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// ── Feedback Dialog ────────────────────────────────────────────────────────────

@Composable
private fun FeedbackDialog(state: FeedbackState, onSend: (String, FeedbackCategory) -> Unit, onDismiss: () -> Unit) {
    // Remembered here, so the draft survives recomposition but starts empty each time the dialog
    // is shown again.
    val text = remember { mutableStateOf("") }
    val category = remember { mutableStateOf(FeedbackCategory.Bug) }

    // Close the dialog shortly after the feedback has been sent.
    LaunchedEffect(state) {
        // Keyed on state, so if state leaves Sent within the 1200 ms wait, this coroutine is
        // cancelled and the dialog stays open.
        if (state == FeedbackState.Sent) {
            delay(1200)
            onDismiss()
        }
    }

    // Back press or an outside tap closes without sending, and the typed text is dropped with the
    // remembered state.
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.fillMaxWidth(), 20.dp) {
            feedbackDialogBody(state, onSend, category, text, this)
        }
    }
}
