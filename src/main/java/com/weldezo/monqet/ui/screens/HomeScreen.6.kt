package com.weldezo.monqet.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.weldezo.monqet.FeedbackState
import com.weldezo.monqet.R
import com.weldezo.monqet.data.FeedbackCategory
import com.weldezo.monqet.ui.theme.accent
import com.weldezo.monqet.ui.theme.warningRed

// Card content of the feedback dialog: category chips, message field, send button
// and an error line when sending failed or was rate limited.
@Composable
private fun BoxScope.feedbackDialogGlassContent(
    feedbackState: FeedbackState,
    feedbackCategory: MutableState<FeedbackCategory>,
    feedbackText: MutableState<String>,
    onSubmit: (String, FeedbackCategory) -> Unit,
) {
    Column(
        modifier = Modifier.padding(20.dp),
    ) {
        Text(
            stringResource(R.string.settings_feedback_section),
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Category chips
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = (Alignment.Top),
        ) {
            // One chip per enum entry, in declaration order. The selection is a single value, so
            // exactly one chip is on. Tapping the selected chip sets the same value again and
            // never clears it.
            FeedbackCategory.entries.forEach { cat ->
                FilterChip(
                    selected = cat == feedbackCategory.value,
                    onClick = { feedbackCategory.value = cat },
                    label = { Text(feedbackCategoryLabel(cat)) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = accent,
                        selectedLabelColor = Color(0xFF011336),
                    ),
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Message input
        OutlinedTextField(
            value = feedbackText.value,
            onValueChange = { feedbackText.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            placeholder = { Text(stringResource(R.string.settings_feedback_placeholder)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = accent,
                focusedLabelColor = accent,
                cursorColor = accent,
            ),
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Submit button
        Button(
            onClick = { onSubmit(feedbackText.value, feedbackCategory.value) },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = feedbackText.value.isNotBlank() && feedbackState != FeedbackState.Sending,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = accent,
                contentColor = Color(0xFF011336),
            ),
        ) {
            // Only Sending and Sent change the label. Error, RateLimited and any other state fall
            // back to the send label, so the button reads as a retry.
            when (feedbackState) {
                // This 16 dp spinner takes the label's place inside the 48 dp button. The button
                // is disabled while sending, so it cannot be pressed twice.
                FeedbackState.Sending -> CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = Color.Black,
                )
                // The Sent label shows while the button is still enabled if the text is not blank,
                // so the same message can be submitted again.
                FeedbackState.Sent -> Text(
                    stringResource(R.string.settings_feedback_sent),
                    color = Color.Black,
                )
                else -> Text(
                    stringResource(R.string.feedback_send),
                    color = Color.Black,
                )
            }
        }

        // The spacer sits inside this check so no gap is left below the button when there is no
        // error.
        if (feedbackState == FeedbackState.Error || feedbackState == FeedbackState.RateLimited) {
            Spacer(modifier = Modifier.height(8.dp))
            // RateLimited gets its own message. Error shares the generic failure text.
            val errorMsg = stringResource(
                if (feedbackState == FeedbackState.RateLimited)
                    R.string.settings_feedback_rate_limited
                else
                    R.string.settings_feedback_error,
            )
            Text(
                errorMsg,
                style = MaterialTheme.typography.bodySmall,
                color = warningRed,
            )
        }

    }
}
