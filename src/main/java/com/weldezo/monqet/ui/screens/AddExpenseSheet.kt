/*
 * Shows a bottom sheet where the user enters an expense amount, picks a category and types an
 * optional note, then passes them to onSave. The amount is typed in the display currency and
 * divided by that currency's rate before saving. A scanned receipt arrives through scannedReceipt
 * and is converted into the display currency. It then fills the form and is handed back through
 * onClearScannedReceipt. Typing a note can pick a category through CategoryClassifier until the
 * user picks one by hand, and after a save the button shows a check and the sheet dismisses itself
 * 700 ms later.
 */
package com.weldezo.monqet.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldezo.monqet.R
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.CategoryClassifier
import com.weldezo.monqet.data.DisplayCurrency
import com.weldezo.monqet.data.ScannedReceipt
import com.weldezo.monqet.ui.components.CategoryChip
import com.weldezo.monqet.ui.theme.accent
import com.weldezo.monqet.ui.theme.surfaceBorder
import com.weldezo.monqet.ui.theme.surfaceCard
import com.weldezo.monqet.ui.theme.surfaceElevated
import com.weldezo.monqet.ui.theme.textMuted
import com.weldezo.monqet.ui.theme.textSecondary
import com.weldezo.monqet.ui.theme.warningRed
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Form state lives only in this composable, so each fresh sheet starts empty. onSave receives the
 * amount divided by the display rate, the chosen category and the trimmed note. While isScanning
 * is true the scan icon becomes a spinner and its menu cannot open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddExpenseSheet(
    onDismiss: () -> Unit,
    onSave: (Double, Category, String) -> Unit,
    isScanning: Boolean = false,
    scannedReceipt: ScannedReceipt? = null,
    displayCurrency: DisplayCurrency = DisplayCurrency.TRY,
    exchangeRates: Map<String, Double> = emptyMap(),
    onScanUri: (Uri) -> Unit = {},
    onLaunchCamera: () -> Unit = {},
    onClearScannedReceipt: () -> Unit = {}
) {
    // The amount is kept as text so partial input such as "12." survives between key presses.
    // Keypad input keeps it to at most seven characters.
    var rawAmount by remember { mutableStateOf("") }
    // Null means no category has been chosen yet, and canSave stays false until one is.
    var selectedCategory by remember { mutableStateOf<Category?>(null) }
    var note by remember { mutableStateOf("") }
    // Once true, the save button ignores taps, the check icon replaces the label, and the
    // dismissal effect below starts.
    var saved by remember { mutableStateOf(false) }
    var showError by remember { mutableStateOf(false) }
    // True only when the current category came from the note classifier, which lets later note
    // edits replace it. A chip tap or a scanned category sets it back to false.
    var categoryAutoSuggested by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the sheet open straight to its full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val haptic = LocalHapticFeedback.current

    // Empty or unparseable text counts as 0.0. For example, "0." parses to 0.0, so saving stays
    // blocked until a non-zero digit follows.
    val parsedAmount = rawAmount.toDoubleOrNull() ?: 0.0
    // A missing, zero or negative rate falls back to 1.0, so the later division never divides by
    // zero and the amount passes through unconverted.
    val rate = exchangeRates[displayCurrency.code]?.takeIf { it > 0 } ?: 1.0

    // Gallery picker — triggered from dropdown item
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let { onScanUri(it) } }

    // Apply scanned receipt results to the form
    LaunchedEffect(scannedReceipt) {
        // The effect restarts whenever scannedReceipt changes, and a null receipt returns at once
        // without touching the form.
        val r = scannedReceipt ?: return@LaunchedEffect
        r.amount?.let { scannedAmt ->
            val scannedRate = r.currency?.let { exchangeRates[it]?.takeIf { v -> v > 0 } } ?: 1.0
            val tryAmt = scannedAmt / scannedRate
            val displayAmt = tryAmt * rate
            rawAmount = if (displayAmt == displayAmt.toLong().toDouble()) {
                displayAmt.toLong().toString()
            } else "%.2f".format(Locale.US, displayAmt)
        }
        // The item name is preferred over the merchant, and an existing note is kept when the
        // receipt has neither.
        val scannedNote = r.item ?: r.merchant
        if (scannedNote != null) note = scannedNote
        // A scanned category is treated like a manual choice, so later note typing will not
        // replace it.
        r.category?.let {
            selectedCategory = it
            categoryAutoSuggested = false
        }
        // Runs only after every field has been applied. If the caller then passes null, the
        // restarted effect simply returns.
        onClearScannedReceipt()
    }

    // Auto-dismiss after save
    LaunchedEffect(saved) {
        // The 700 ms delay leaves time for the check animation before the sheet closes. If the
        // sheet leaves composition first, the effect is cancelled and onDismiss is not called from
        // here.
        if (saved) {
            delay(700)
            onDismiss()
        }
    }

    // Both a positive amount and a chosen category are required. Which one is missing decides the
    // error text shown under the button.
    val canSave = parsedAmount > 0 && selectedCategory != null

    // Swiping the sheet down or tapping outside it calls onDismiss directly, without saving.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = surfaceCard,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(top = 12.dp, bottom = 8.dp)
                    .size(width = 40.dp, height = 4.dp)
                    .background(surfaceBorder, RoundedCornerShape(2.dp))
            )
        }
    ) {
        // imePadding lifts the content above the soft keyboard while the note field has focus.
        // verticalScroll keeps the save button reachable on short screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Title Row with Scan Icon
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.expense_new),
                    style = MaterialTheme.typography.headlineMedium,
                    color = Color.White,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Box {
                    // Taps during a scan do nothing, so a second scan cannot be started from this
                    // menu until isScanning turns false.
                    IconButton(onClick = { if (!isScanning) showMenu = true }) {
                        if (isScanning) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = accent,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Rounded.DocumentScanner,
                                contentDescription = stringResource(R.string.expense_scan_receipt),
                                tint = accent
                            )
                        }
                    }
                    // The menu sits in the same Box as the icon so it drops down from the icon.
                    DropdownMenu(
                        expanded = showMenu,
                        onDismissRequest = { showMenu = false }
                    ) {
                        // Closes the menu before asking the caller to open the camera. Any result
                        // comes back only through scannedReceipt.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.expense_scan_camera)) },
                            onClick = { showMenu = false; onLaunchCamera() },
                            leadingIcon = {
                                Icon(Icons.Rounded.PhotoCamera, contentDescription = null, tint = accent)
                            }
                        )
                        // The picker offers images only. A chosen Uri goes to onScanUri, and a
                        // cancelled pick returns null, which is ignored.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.expense_scan_gallery)) },
                            onClick = {
                                showMenu = false
                                galleryLauncher.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                )
                            },
                            leadingIcon = {
                                Icon(Icons.Rounded.Image, contentDescription = null, tint = accent)
                            }
                        )
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.expense_how_much),
                style = MaterialTheme.typography.bodyMedium,
                color = textSecondary,
            )

            Spacer(Modifier.height(28.dp))

            // Amount display
            Row(
                modifier = Modifier.padding(vertical = 12.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    displayCurrency.symbol,
                    style = MaterialTheme.typography.headlineMedium,
                    color = accent,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 6.dp)
                )
                Spacer(Modifier.width(4.dp))
                // Shows a muted "0" while nothing has been typed, but rawAmount itself stays
                // empty.
                Text(
                    text = rawAmount.ifEmpty { "0" },
                    style = MaterialTheme.typography.displayLarge,
                    color = if (rawAmount.isEmpty()) textMuted else Color.White,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(12.dp))

            // Quick amount presets
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each preset replaces the whole amount, and it is highlighted only while
                // rawAmount equals its digits exactly. For example, "100" highlights the 100
                // preset, but "100.5" or "1000" does not.
                listOf(50, 100, 250, 500).forEach { amt ->
                    val isSelected = rawAmount == amt.toString()
                    val borderColor = if (isSelected) accent else surfaceBorder.copy(alpha = 0.35f)
                    
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(50))
                            .border(
                                width = 1.dp,
                                color = borderColor,
                                shape = RoundedCornerShape(50)
                            )
                            .clickable { 
                                rawAmount = amt.toString()
                                showError = false
                            }
                            .padding(vertical = 7.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "${displayCurrency.symbol}$amt", 
                            style = MaterialTheme.typography.labelMedium, 
                            color = if (isSelected) accent else textSecondary
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // Numeric keypad
            NumericKeypad(
                onDigit = { digit ->
                    showError = false
                    if (rawAmount.length < 7 && (digit != "." || !rawAmount.contains("."))) {
                        // A key is accepted only while the text is shorter than seven characters,
                        // and a second "." is always rejected. A leading "." becomes "0.". For
                        // example, "12.5" ignores another ".", and "1234567" ignores every further
                        // digit. Leading zeros such as "007" are accepted and parse to 7.
                        rawAmount = if (digit == "." && rawAmount.isEmpty()) "0." else rawAmount + digit
                    }
                },
                onDelete = {
                    rawAmount = if (rawAmount.isNotEmpty()) rawAmount.dropLast(1) else rawAmount
                }
            )

            Spacer(Modifier.height(20.dp))

            // Category selection
            Text(
                stringResource(R.string.expense_category),
                style = MaterialTheme.typography.labelLarge,
                color = textSecondary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Every Category entry gets a chip. A tap makes that choice firm, so note typing
                // stops overriding it, and it hides the error.
                Category.entries.forEach { category ->
                    CategoryChip(
                        category = category,
                        selected = category == selectedCategory,
                        onClick = {
                            selectedCategory = category
                            categoryAutoSuggested = false
                            showError = false
                        }
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // Note field — auto-suggests category as the user types
            OutlinedTextField(
                value = note,
                onValueChange = { newNote ->
                    note = newNote
                    // Only overwrite the category if nothing is chosen yet
                    // or if it was auto-suggested last time.
                    if (selectedCategory == null || categoryAutoSuggested) {
                        // Only a non-null suggestion changes the category. Clearing the note or
                        // typing unmatched words keeps whatever was suggested before.
                        val suggestion = CategoryClassifier.suggest(newNote)
                        if (suggestion != null) {
                            selectedCategory = suggestion
                            categoryAutoSuggested = true
                        }
                    }
                },
                placeholder = { Text(stringResource(R.string.expense_note_hint), color = textMuted) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = accent,
                    unfocusedBorderColor = surfaceBorder,
                    focusedContainerColor = surfaceElevated,
                    unfocusedContainerColor = surfaceElevated,
                    cursorColor = accent,
                ),
                keyboardOptions = KeyboardOptions.Default
            )

            Spacer(Modifier.height(24.dp))

            // The button shrinks to 95% when saved. A damping ratio of 0.4 makes the spring
            // overshoot, so the button visibly bounces.
            val saveScale by animateFloatAsState(
                targetValue = if (saved) 0.95f else 1f,
                animationSpec = spring(dampingRatio = 0.4f),
                label = "save_scale"
            )

            // Save button
            Button(
                onClick = {
                    // Once saved, further taps before the sheet closes save nothing more.
                    if (saved) return@Button
                    if (!canSave) {
                        // An incomplete form only shows the error. A complete one sets saved
                        // before calling onSave with parsedAmount divided by rate, so 60 at rate 4
                        // is saved as 15, together with the trimmed note.
                        showError = true
                        return@Button
                    }
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    saved = true
                    val amountInTry = parsedAmount / rate
                    onSave(amountInTry, selectedCategory!!, note.trim())
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(68.dp)
                    .scale(saveScale),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                )
            ) {
                // The Button container is transparent, and this Box paints the accent fill with
                // the same 16 dp corners as the button shape.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(accent, RoundedCornerShape(16.dp))
                        .clip(RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The content swaps from the label to the check icon as soon as saved flips.
                    SaveButtonContent(saved = saved)
                }
            }

            // Show error under button if needed
            if (showError) {
                Spacer(Modifier.height(8.dp))
                // The amount message takes priority whenever the amount is zero or missing, even
                // if the category is also missing. Keypad, preset and chip taps hide the message,
                // but a category suggested from the note does not.
                Text(
                    text = stringResource(
                        if (parsedAmount <= 0) R.string.expense_error_amount
                        else R.string.expense_error_category
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    color = warningRed
                )
            }
        }
    }
}

/**
 * Lays out a fixed phone-style keypad and only forwards key presses. Validation of the typed text
 * is left to the onDigit callback.
 */
@Composable
private fun NumericKeypad(
    onDigit: (String) -> Unit,
    onDelete: () -> Unit
) {
    val keypadHaptic = LocalHapticFeedback.current
    // chunked(3) turns these twelve keys into four rows of three, with "." and delete flanking "0"
    // on the last row.
    val keys = listOf("1","2","3","4","5","6","7","8","9",".","0","⌫")
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        keys.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { key ->
                    val isDelete = key == "⌫"
                    // weight(1f) gives the three keys in each row equal widths.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .clickable {
                                // The haptic tick fires on every press, including presses the
                                // caller then rejects, such as an eighth digit.
                                keypadHaptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                if (isDelete) onDelete() else onDigit(key)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = key,
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontSize = if (isDelete) 22.sp else 26.sp,
                                fontWeight = FontWeight.Medium
                            ),
                            color = if (isDelete) textSecondary else Color.White
                        )
                    }
                }
            }
        }
    }
}

/**
 * Cross-fades between the label and a check mark depending on saved.
 */
@Composable
private fun SaveButtonContent(saved: Boolean) {
    Box(contentAlignment = Alignment.Center) {
        // Both animated children sit centered in one Box, so the outgoing label and the incoming
        // check overlap during the transition.
        AnimatedVisibility(
            visible = saved,
            enter = fadeIn() + scaleIn(),
            exit = fadeOut()
        ) {
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(28.dp)
            )
        }
        AnimatedVisibility(
            visible = !saved,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Text(
                "Save Expense",
                style = MaterialTheme.typography.titleLarge,
                color = Color.White
            )
        }
    }
}
