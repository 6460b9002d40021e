/*
 * Helpers for a Compose partner dialog that serves both clients and suppliers, switched by
 * isSupplier. They report the result of saving a new partner, draw cancel buttons, flatten a
 * partner-group tree into rows tagged with their depth, and reset the group filter. The functions
 * share MutableState holders owned by the caller. The saving flag disables cancel and is cleared
 * when a save result arrives, and dialogOpen is set false on success or cancel. selectedGroup and
 * showResults drive the "all groups" checkmark and whether results are shown.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import kotlin.collections.orEmpty

/**
 * Called once a save finishes; success only counts when a non-null dto also came back, otherwise
 * the error branch runs even if success is true.
 */
private fun handlePartnerSaveResult(
    context: Context,
    onSaved: () -> Unit,
    onSelected: (PartnerDTO) -> Unit,
    saving: MutableState<Boolean>,
    isSupplier: Boolean,
    dialogOpen: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    success: Boolean,
    msg: String,
    dto: PartnerDTO?
) {
    // Cleared first on both branches, so the cancel button (enabled = !saving) works again
    // whatever the outcome.
    saving.value = false

    // A blank msg falls back to a fixed success or failure text picked by isSupplier, so a toast
    // is always shown with some text.
    if (success && dto != null) {
        Toast.makeText(
            context,
            msg.ifBlank { if (isSupplier) "Доставчикът е записан успешно." else "Клиентът е записан успешно." },
            Toast.LENGTH_SHORT
        ).show()

        // The dialog closes before the callbacks run, so onSelected gets the saved dto after
        // onSaved.
        dialogOpen.value = false
        onSaved()
        onSelected(dto)
    } else {
        val finalMsg = msg.ifBlank {
            if (isSupplier) "Неуспешно създаване на доставчик." else "Неуспешно създаване на клиент."
        }

        // Kept in errorMessage as well as toasted, so the text stays after the long toast fades.
        errorMessage.value = finalMsg
        Toast.makeText(context, finalMsg, Toast.LENGTH_LONG).show()
    }
}

@Composable
private fun cancelButton(
    saving: MutableState<Boolean>,
    onDismiss: () -> Unit,
    dialogOpen: MutableState<Boolean>
) {
    // Cancel closes the dialog before calling onDismiss, and is disabled while a save is in
    // flight.
    TextButton(
        onClick = {
            dialogOpen.value = false
            onDismiss()
        },
        enabled = !saving.value
    ) {
        Text("Отказ")
    }
}

// Flattens the group tree depth-first, descending only into expanded groups.
private fun appendGroupBranch(
    groupsByParent: Map<String, List<PartnersGroupDTO>>,
    out: MutableList<Pair<PartnersGroupDTO, Int>>,
    expanded: MutableState<Set<String>>,
    code: String,
    depth: Int
) {
    // A code with no children gives an empty list, which ends the recursion. For example, under
    // code A with children B and D, where B is expanded and has child C, out gains (B,depth),
    // (C,depth+1), (D,depth).
    val children = groupsByParent[code].orEmpty()

    children.forEach { child ->
        out += child to depth

        // Collapsed groups still get their own row, but their subtree is skipped.
        if (child.code in expanded.value) {
            appendGroupBranch(
                groupsByParent = groupsByParent,
                out = out,
                expanded = expanded,
                code = child.code,
                depth = depth + 1
            )
        }
    }
}

@Composable
private fun groupHeaderLabel(isSupplier: Boolean) {
    Text(
        if (isSupplier) "Избор на група доставчици" else "Избор на група клиенти"
    )
}

@Composable
private fun partnerGroupList(
    onGroupSelected: (groupCode: String?) -> Unit,
    rootGroups: List<PartnersGroupDTO>,
    groupsByParent: Map<String, List<PartnersGroupDTO>>,
    expanded: MutableState<Set<String>>,
    groupRows: List<Pair<PartnersGroupDTO, Int>>,
    partnerRows: List<PartnerDTO>,
    onPartnerPicked: (PartnerDTO) -> Unit,
    requester: FocusRequester,
    selectedGroup: MutableState<Int?>,
    showResults: MutableState<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The checkmark prefix marks "all groups" as active exactly when selectedGroup is null.
        TextButton(
            onClick = {
                onAllGroupsClicked(
                    onGroupSelected,
                    requester,
                    selectedGroup,
                    showResults
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = if (selectedGroup.value == null) "✓ Всички групи" else "Всички групи",
                modifier = Modifier.fillMaxWidth()
            )
        }

        HorizontalDivider()

        // The height is bounded to 220–460 dp, and the item count comes from rootGroups only.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 220.dp, max = 460.dp),
            content = {
                items(rootGroups.size) { index ->
                    partnerGroupRow(
                        index = index,
                        rootGroups = rootGroups,
                        groupsByParent = groupsByParent,
                        expanded = expanded,
                        groupRows = groupRows,
                        partnerRows = partnerRows,
                        onPartnerPicked = onPartnerPicked,
                        onGroupSelected = onGroupSelected,
                        requester = requester,
                        selectedGroup = selectedGroup,
                        showResults = showResults
                    )
                }
            }
        )
    }
}

private fun onAllGroupsClicked(
    onGroupSelected: (groupCode: String?) -> Unit,
    requester: FocusRequester,
    selectedGroup: MutableState<Int?>,
    showResults: MutableState<Boolean>
) {
    // Clearing the selection, telling the caller null, hiding results and then requesting focus
    // returns the dialog to its unfiltered state.
    selectedGroup.value = null
    onGroupSelected(null)
    showResults.value = false
    requester.requestFocus()
}

@Composable
private fun clearSearchButton(showResults: MutableState<Boolean>) {
    // Only hides the results, leaving the dialog and selection as they are.
    TextButton(onClick = { showResults.value = false }) {
        Text("Отказ")
    }
}
