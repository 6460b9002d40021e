/*
 * Copies one sync error to the clipboard as plain text, with its kind, document, summary and
 * technical detail on separate lines, then confirms with a snackbar.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.ClipData
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.toClipEntry
import com.lanlavo.fastsale.data.local.offline.OfflineSyncErrorItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CopyErrorDetailsAction(
    private val scope: CoroutineScope,
    private val item: OfflineSyncErrorItem,
    private val clipboard: Clipboard,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        val sb = StringBuilder()
        sb.appendLine(item.kindLabel)
        sb.appendLine(item.documentLabel)
        sb.appendLine(item.summary)
        sb.appendLine(item.technicalDetail)
        val copyText = sb.toString()
        // Both calls suspend, so they run in a launched coroutine. Trim removes the trailing
        // newline left by the last appendLine.
        scope.launch {
            clipboard.setClipEntry(
                ClipData.newPlainText("sync_error", copyText.trim()).toClipEntry(),
            )
            snackbar.showSnackbar("Копирано в клипборда.")
        }
    }
}
