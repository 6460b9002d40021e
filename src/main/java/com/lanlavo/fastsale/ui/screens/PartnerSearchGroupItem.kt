/*
 * Renders one row of a partner-group tree in a lazy list; the caller supplies the flattened
 * (group, depth) pairs, and each invoke draws the row at the given index. Expansion and selection
 * live in MutableState holders passed in from outside, so toggle and label clicks change state
 * this class does not own.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO

/**
 * items is indexed by the lazy list index, childrenByParent is keyed by group code, and partners
 * link to groups through groupId.
 */
internal class PartnerSearchGroupItem(
    private val items: List<Pair<PartnersGroupDTO, Int>>,
    private val childrenByParent: Map<String, List<PartnersGroupDTO>>,
    private val partnerGroups: List<PartnersGroupDTO>,
    private val partners: List<PartnerDTO>,
    private val expandedCodes: MutableState<Set<String>>,
    private val onSearchChange: (String) -> Unit,
    private val onPartnerGroupFilterChange: (Int?) -> Unit,
    private val focusRequester: FocusRequester,
    private val selectedGroupId: MutableState<Int?>,
    private val showGroupTreeDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, or the list access throws.
        val (group, depth) = this.items[index]
        // A code missing from the map counts as having no children.
        val hasChildren = (this.childrenByParent[group.code] ?: emptyList()).isNotEmpty()
        val isExpanded = group.code in this.expandedCodes.value
        // Subtree groups share the parent's code as prefix
        val groupsInSubtree = this.partnerGroups.filter { it.code.startsWith(group.code) }
        // The prefix match includes the group itself, so group "01" counts its own partners plus
        // those of "0101".
        val allGroupIds = groupsInSubtree.map { it.id }.toSet()
        val subtreePartnerCount = this.partners.count { it.groupId in allGroupIds }

        // Indent grows 14 dp per level, so depth 2 starts at 28 dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = (depth * 14).dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (hasChildren) {
                // Keyed on isExpanded so the click handler is rebuilt after each toggle rather
                // than keeping a stale flag.
                val expandToggle = remember(expandedCodes, isExpanded, group) { ToggleGroupExpanded(isExpanded, group, expandedCodes) }
                IconButton(
                    onClick = expandToggle,
                    modifier = Modifier.size(26.dp)
                ) {
                    Icon(
                        imageVector = if (isExpanded) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowRight,
                        contentDescription = null
                    )
                }
            } else {
                // Matches the 26 dp toggle so leaf labels line up with siblings that have
                // children.
                Spacer(modifier = Modifier.width(26.dp))
            }

            // focusRequester and the MutableState holders are not keys; the remembered action
            // keeps the ones captured first.
            val selectGroup = remember(group, onSearchChange, onPartnerGroupFilterChange) {
                SelectGroupAction(group, onSearchChange, onPartnerGroupFilterChange, focusRequester, selectedGroupId, showGroupTreeDialog)
            }

            // Weight takes the leftover row width, pushing the badge to the right end.
            TextButton(onClick = selectGroup, modifier = Modifier.weight(1f)) {
                GroupLabel(group, selectedGroupId)
            }

            Badge {
                Text(subtreePartnerCount.toString())
            }
        }
    }
}
