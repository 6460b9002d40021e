package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Navigation icon of the dialog's top bar.
internal val backNavigationIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
}

// Content of the cancel button on the sale list step.
internal val pickCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Отказ")
}

// Content of the cancel button on the confirmation step.
internal val confirmCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Отказ")
}

// Content of the button that confirms the selected sale.
internal val selectButtonContent: @Composable RowScope.() -> Unit = {
    Text("Избери")
}
