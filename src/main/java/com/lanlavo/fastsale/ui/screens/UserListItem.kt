/*
 * Renders one row of a lazy user list as a radio choice bound to a shared SwitchUserDialogState.
 * It is invoked once per index against the full item list. Tapping the row or its radio button
 * stores the user's id in state.selectedId and clears state.error, unless state.applying is true.
 * The row that matches currentUserId is shown in bold and tagged in its subtitle.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlavo.fastsale.data.model.UserForObjectDTO

/** Строка списка пользователей (RadioButton). */
class UserListItem(
    private val items: List<Any>,
    private val state: SwitchUserDialogState,
    private val currentUserId: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The list is typed as Any, so this cast throws ClassCastException unless the entry at
        // this index is a UserForObjectDTO; only indices of user entries may be passed.
        val u = items[index] as UserForObjectDTO
        val selected = state.selectedId == u.id
        val isCurrent = u.id == currentUserId
        val interactive = !state.applying
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = interactive,
                    onClick = {
                        state.selectedId = u.id
                        state.error = null
                    },
                )
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The radio button has its own onClick, which the row's enabled flag does not cover,
            // so the applying check is repeated here.
            RadioButton(
                selected = selected,
                onClick = {
                    if (!state.applying) {
                        state.selectedId = u.id
                        state.error = null
                    }
                },
            )
            androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                // A blank name falls back to a label built from the id; for example, id 7 gives
                // "Потребител 7".
                val title = u.name.takeIf { it.isNotBlank() } ?: "Потребител ${u.id}"
                Text(
                    title,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The separator is added only when both parts exist: code "A1" on the current user
                // gives "Код A1 · текущ", the current user alone gives "текущ", and neither part
                // gives an empty string, so the subtitle is left out.
                val sub = buildString {
                    if (u.code.isNotBlank()) {
                        append("Код ")
                        append(u.code)
                    }
                    if (isCurrent) {
                        if (isNotEmpty()) append(" · ")
                        append("текущ")
                    }
                }
                if (sub.isNotEmpty()) {
                    Text(
                        sub,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        HorizontalDivider()
    }
}
