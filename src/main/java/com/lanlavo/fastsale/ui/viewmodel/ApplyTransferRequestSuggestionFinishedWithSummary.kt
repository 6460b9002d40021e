/*
 * Turns the run's added and skipped counters and baseline flags into a summary, then hands both
 * counts and the summary to onFinished.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.util.TransferRequestSuggestMerge
import kotlin.jvm.internal.Ref

internal fun applyTransferRequestSuggestionFinishedWithSummary(
    baselineFromManager: Ref.BooleanRef,
    localSold: Map<Int, TransferRequestSuggestMerge.LocalSold>,
    baselineUsedCache: Ref.BooleanRef,
    added: Ref.IntRef,
    skipped: Ref.IntRef,
    onFinished: (added: Int, skipped: Int, message: String) -> Unit,
) {
    // The manager flag takes precedence over the cache flag, a non-empty localSold adds a
    // local-operations mention, and no flag means no suffix.
    val suffix =
        when {
            baselineFromManager.element && localSold.isNotEmpty() -> " (мениджър + локални операции)"
            baselineFromManager.element -> " (мениджър)"
            baselineUsedCache.element && localSold.isNotEmpty() -> " (кеш 30 дни + локални операции)"
            baselineUsedCache.element -> " (кеш 30 дни)"
            else -> ""
        }
    val summary =
        when {
            // Zero added omits the suffix and reports skipped lines as lacking nomenclature.
            added.element == 0 ->
                "Няма добавени редове (${ skipped.element } пропуснати — липсва номенклатура)."
            // The skipped count appears only when above zero.
            skipped.element > 0 ->
                "Добавени ${ added.element } реда (${ skipped.element } пропуснати).$suffix"
            else -> "Добавени ${ added.element } реда.$suffix"
        }
    onFinished(added.element, skipped.element, summary)
}
