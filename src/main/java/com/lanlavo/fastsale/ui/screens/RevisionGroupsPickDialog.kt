/*
 * Shows a dialog where the user picks goods groups from a collapsible tree and gets back the ids
 * of the checked groups. Groups are bucketed by parent code, sorted with a Bulgarian collator, and
 * drawn recursively from the root groups, which are those with no parent. Every node reads and
 * writes two state maps held by the dialog: one for checked ids and one for expanded codes.
 * Checking a box marks that group and every group whose code starts with its code, and confirming
 * passes on the ids whose value is true.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanlavo.fastsale.data.model.GoodsGroupDTO

import java.text.Collator
import java.util.Locale

@Composable
fun RevisionGroupsPickDialog(
    groups: List<GoodsGroupDTO>,
    onDismiss: () -> Unit,
    onLoad: (Set<Int>) -> Unit
) {
    val collator = remember {
        // PRIMARY strength ignores case and accent differences when names are compared, so an
        // upper-case and lower-case spelling of the same name sort as equal.
        Collator.getInstance(Locale.forLanguageTag("bg-BG")).apply { strength = Collator.PRIMARY }
    }
    val byParent = remember(groups, collator) {
        // A null parent code becomes the empty string, so all root groups share one key, and
        // rootGroups reads that key.
        groups.groupBy { it.parentCode ?: "" }
            .mapValues { (_, list) ->
                list.sortedWith { a, b -> collator.compare(a.name, b.name) }
            }
    }
    val rootGroups = remember(byParent, collator) {
        byParent[""]?.sortedWith { a, b -> collator.compare(a.name, b.name) } ?: emptyList()
    }
    // Keyed by group id, with a missing key meaning unchecked. Unchecking stores false rather than
    // removing the key, which is why the confirm button filters on the value. Neither map is keyed
    // on groups, so both keep their entries when the list changes.
    val checked = remember { mutableStateMapOf<Int, Boolean>() }
    // Keyed by group code, and every node starts collapsed because it has no entry yet.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Групи за ревизия") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                rootGroups.forEach { dto ->
                    RevisionGroupTreeNode(
                        dto = dto,
                        depth = 0,
                        byParent = byParent,
                        checked = checked,
                        expanded = expanded,
                        onBranchCheck = { root, v -> setBranchChecked(checked, groups, root, v) }
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val ids = checked.filterValues { it }.keys.toSet()
                    onLoad(ids)
                }
            ) {
                Text("Зареди стоки")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Отказ")
            }
        }
    )
}

// Ids of all groups whose code starts with the given group's code: the group itself and its descendants.
private fun descendantIds(groups: List<GoodsGroupDTO>, dto: GoodsGroupDTO): Set<Int> {
    // Only the selected code is trimmed, and the other codes are matched as they stand. For
    // example, "01" matches "01", "0105" and also "010", whatever their parentCode says.
    val code = dto.code.trim()
    return groups.asSequence()
        .filter { it.code.startsWith(code) }
        .map { it.id }
        .toSet()
}

private fun setBranchChecked(
    checked: SnapshotStateMap<Int, Boolean>,
    groups: List<GoodsGroupDTO>,
    dto: GoodsGroupDTO,
    v: Boolean
) {
    // Every matched id gets the same value. Checking a parent and then unchecking one child clears
    // only that child's branch, and the parent stays checked.
    descendantIds(groups, dto).forEach { checked[it] = v }
}

@Composable
private fun RevisionGroupTreeNode(
    dto: GoodsGroupDTO,
    depth: Int,
    byParent: Map<String, List<GoodsGroupDTO>>,
    checked: Map<Int, Boolean>,
    expanded: MutableMap<String, Boolean>,
    onBranchCheck: (GoodsGroupDTO, Boolean) -> Unit
) {
    // Children are looked up by the exact, untrimmed code, which must equal the children's
    // parentCode.
    val children = byParent[dto.code].orEmpty()
    val hasChildren = children.isNotEmpty()
    val isExp = expanded[dto.code] == true
    val lineColor = MaterialTheme.colorScheme.outlineVariant
    // Each level indents 14dp, so depth 2 starts at 28dp.
    val indentDp = (depth * 14).dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = indentDp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 40dp box keeps checkboxes lined up whether or not a node shows an expand
        // button.
        Box(
            modifier = Modifier.size(40.dp),
            contentAlignment = Alignment.Center
        ) {
            if (hasChildren) {
                // The click writes the opposite of isExp as read at composition, and the map write
                // triggers a recomposition that redraws this subtree.
                IconButton(
                    onClick = { expanded[dto.code] = !isExp },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(
                        imageVector = if (isExp) Icons.Filled.Remove else Icons.Filled.Add,
                        contentDescription = if (isExp) "Сключи подгрупите" else "Разгъни подгрупите",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
        // The box shows only this group's own entry and is not derived from its children.
        Checkbox(
            checked = checked[dto.id] == true,
            onCheckedChange = { onBranchCheck(dto, it) }
        )
        Text(
            text = dto.name,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp)
        )
    }
    if (hasChildren && isExp) {
        // Depth 1 puts the guide line at 26dp. IntrinsicSize.Min gives the row the height of the
        // children column, so the line's fillMaxHeight spans all of them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = (depth * 14 + 12).dp)
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(lineColor)
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                // Each child gets the same maps and callback, so a change anywhere in the tree
                // lands in the dialog's shared state.
                children.forEach { ch ->
                    RevisionGroupTreeNode(
                        dto = ch,
                        depth = depth + 1,
                        byParent = byParent,
                        checked = checked,
                        expanded = expanded,
                        onBranchCheck = onBranchCheck
                    )
                }
            }
        }
    }
}
