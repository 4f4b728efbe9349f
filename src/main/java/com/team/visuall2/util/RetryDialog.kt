package com.team.visuall2.util

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Tells that a save failed and offers to try it again. */
@Composable
fun RetryDialog(title: String, message: String, onRetry: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onRetry, content = ComposableSingletonsRetryDialogKt.retryLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsRetryDialogKt.retryDialogCancelLabel) },
    )
}

/** Asks before a step that can't be undone, such as leaving a test midway. */
@Composable
fun ConfirmDialog(title: String, message: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsRetryDialogKt.confirmDialogCancelLabel) },
    )
}
