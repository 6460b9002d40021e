/*
 * Renders one row of the offline sync error list: for a lazy-item index it reads the
 * OfflineSyncErrorItem there and shows it in a SyncErrorCard with retry, discard and copy actions.
 * The coroutine scope, context, view model, clipboard, snackbar and the loading, items and
 * discard-target states are fixed at construction and shared by every row. Each call first folds
 * the changed flags for scope and index into dirty, then either rebuilds the row or skips it. When
 * rebuilding, the three callbacks are held in the composer's remembered slots and replaced only
 * when their inputs change, so the card receives the same lambda instances across passes.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.Clipboard
import com.lanlavo.fastsale.data.local.offline.OfflineSyncErrorItem
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.CoroutineScope

@Suppress("NOTHING_TO_INLINE")
private class OfflineSyncErrorItemContent(
    private val items: List<Any>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val viewModel: OrdersViewModel,
    private val clipboard: Clipboard,
    private val snackbarHostState: SnackbarHostState,
    private val loadingState: MutableState<Boolean>,
    private val itemsState: MutableState<List<OfflineSyncErrorItem>>,
    private val discardTargetState: MutableState<OfflineSyncErrorItem?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Dirty bits: scope changed (4/2) and index changed (32/16)
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // When neither of the 4/2 bits (mask 6) is set, the caller gave no verdict on scope, so
        // the composer compares it and records the answer.
        if (dirty and 6 == 0) {
            dirty =
                dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Same for index under mask 48; for example, with changed = 0 and both inputs unchanged,
        // dirty ends as 2 or 16 = 18.
        if (dirty and 48 == 0) {
            dirty =
                dirty or (if (composer.changed(index)) 32 else 16)
        }
        // dirty and 147 keeps bits 1, 2, 16 and 128, and the first argument is false only when
        // that equals 146 (both unchanged flags and 128 set, bit 1 clear). With dirty = 18 the
        // masked value is 18, so the argument is true and the row must run.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // The cast requires items to hold only OfflineSyncErrorItem; any other element throws
            // ClassCastException, and a bad index throws from get.
            val item: OfflineSyncErrorItem = items.get(index) as OfflineSyncErrorItem
            // The row's remembered slots and card live inside this replace group, which must be
            // closed by endReplaceGroup on the same path.
            composer.startReplaceGroup(-501191728)
            sourceInformation(
                composer,
                "CN(item)*220@9266L543,231@9851L24,232@9914L748,218@9172L1517:OfflineSyncErrorsScreen.kt#aqcxz4",
            )
            // Each remembered callback is recreated only when its captured inputs change.
            sourceInformationMarkerStart(
                composer,
                -1955828091,
                "CC(remember):OfflineSyncErrorsScreen.kt#9igjgp",
            )
            // Retry depends on scope, context, item and view model; changedInstance compares by
            // identity and changed by equality. The non-short-circuit or makes every check run
            // each pass, keeping the composer's stored comparisons in step.
            val retryInvalid: Boolean =
                composer.changedInstance(coroutineScope) or
                    composer.changedInstance(context) or
                    composer.changed(item) or
                    composer.changedInstance(viewModel)
            // Yields the callback stored in this slot, or Composer.Empty the first time the row is
            // composed.
            var retryRemembered: Any? = composer.rememberedValue()
            // Rebuilt on first use or when any key changed; otherwise the earlier
            // retryOutboxAction result is reused.
            if (retryInvalid || retryRemembered === Composer.Companion.Empty) {
                val retryValue: Function0<Unit> =
                    retryOutboxAction(
                        scope = coroutineScope,
                        snackbar = snackbarHostState,
                        context = context,
                        item = item,
                        viewModel = viewModel,
                        loading = loadingState,
                        items = itemsState,
                    )
                composer.updateRememberedValue(retryValue)
                retryRemembered = retryValue
            }
            // The cast holds because this slot only ever receives the Function0 stored just above.
            val retry: Function0<Unit> = retryRemembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                -1955809890,
                "CC(remember):OfflineSyncErrorsScreen.kt#9igjgp",
            )
            // Discard depends only on item, so its callback is rebuilt only when item differs by
            // equality.
            val discardInvalid: Boolean = composer.changed(item)
            var discardRemembered: Any? = composer.rememberedValue()
            if (discardInvalid || discardRemembered === Composer.Companion.Empty) {
                val discardValue: Function0<Unit> =
                    discardOutboxErrorAction(
                        item = item,
                        discardTarget = discardTargetState,
                    )
                composer.updateRememberedValue(discardValue)
                discardRemembered = discardValue
            }
            val onDiscard: Function0<Unit> = discardRemembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                -1955807150,
                "CC(remember):OfflineSyncErrorsScreen.kt#9igjgp",
            )
            // Copy depends on item, scope and clipboard, again with every check evaluated each
            // pass.
            val copyInvalid: Boolean =
                composer.changed(item) or
                    composer.changedInstance(coroutineScope) or
                    composer.changedInstance(clipboard)
            var copyRemembered: Any? = composer.rememberedValue()
            if (copyInvalid || copyRemembered === Composer.Companion.Empty) {
                val copyValue: Function0<Unit> =
                    CopyErrorDetailsAction(
                        scope = coroutineScope,
                        item = item,
                        clipboard = clipboard,
                        snackbar = snackbarHostState,
                    )
                composer.updateRememberedValue(copyValue)
                copyRemembered = copyValue
            }
            val onCopy: Function0<Unit> = copyRemembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // changed = 0 gives SyncErrorCard no prior verdict on its arguments, so it does its
            // own comparisons.
            SyncErrorCard(
                item = item,
                onRetry = retry,
                onDiscard = onDiscard,
                onCopy = onCopy,
                composer = composer,
                changed = 0,
            )
            // Closes the replace group opened before the remembered callbacks, keeping start and
            // end paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing needs recomposing: the composer keeps the row's previous content, and no
            // callbacks are rebuilt.
            composer.skipToGroupEnd()
        }
    }
}
