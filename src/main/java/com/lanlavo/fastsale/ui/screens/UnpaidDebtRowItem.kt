/*
 * Draws the unpaid debt row at a lazy list index, followed by a divider beneath it.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.lanlavo.fastsale.ui.viewmodel.UnpaidDebtReportRow

class UnpaidDebtRowItem(
    private val items: List<UnpaidDebtReportRow>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        UnpaidDebtsTableRow(row = items[index])
        // The theme's outline variant colour at 40% alpha keeps each divider faint.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
        )
    }
}
