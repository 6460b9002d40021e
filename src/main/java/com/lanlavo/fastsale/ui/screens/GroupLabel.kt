/*
 * Renders a partner group's name as full-width row text, with a check mark on the selected group.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanlavo.fastsale.data.model.PartnersGroupDTO

@Composable
internal fun RowScope.GroupLabel(
    group: PartnersGroupDTO,
    selectedGroupId: MutableState<Int?>
) = Text(
    text = if (selectedGroupId.value == group.id) "✓ ${group.name}" else group.name,
    modifier = Modifier.fillMaxWidth()
)
