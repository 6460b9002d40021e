/*
 * Holds ready-made composable lambdas for the item picker screen: icons, button and field labels,
 * a snackbar renderer and placeholder rows for a lazy list. Callers pass these values into slot
 * parameters such as dialog buttons, text field icons or LazyColumn items instead of writing the
 * lambdas inline. Only whiteSnackbar uses input from its caller, and it reads that input from the
 * SnackbarData it is given. The rest depend on nothing the caller holds. Lambdas typed with a
 * RowScope or LazyItemScope receiver fit only slots that supply that scope.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * These are object vals, so each piece of content is built once and the same instance is handed
 * out on every use.
 */
@Suppress("FunctionName", "UnusedReceiverParameter")
internal object ComposableSingletonsItemPickerScreen {
  /**
   * Decorative only: a null contentDescription makes accessibility services skip it. The 18 dp
   * size is fixed here rather than taken from the slot.
   */
  internal val calendarIcon: @Composable () -> Unit = { ->
    Icon(
      modifier = Modifier.size(18.dp),
      imageVector = Icons.Default.DateRange,
      contentDescription = null,
    )
  }

  /**
   * The RowScope receiver matches the content slot of Button and TextButton. The receiver itself
   * is never used, which is why UnusedReceiverParameter is suppressed.
   */
  internal val okLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("OK")
  }

  /**
   * Shows the same text as panelCancelLabel but is a separate val, so changing one leaves the
   * other as it is.
   */
  internal val dialogCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Отказ")
  }

  /**
   * Renders any SnackbarData with a white container and black text and dismiss icon instead of
   * theme colors. Only the action button keeps the theme primary color.
   */
  internal val whiteSnackbar: @Composable (SnackbarData) -> Unit = @Composable { data ->
    val actionLabel: String? = data.visuals.actionLabel
    // The action slot is built only when the visuals carry an action label. Passing null makes
    // Snackbar lay out the message alone, with no button.
    val action: @Composable (() -> Unit)? = if (actionLabel != null) {
      @Composable {
        // performAction resumes the suspended showSnackbar call with ActionPerformed, which is how
        // the caller learns the button was tapped.
        TextButton(onClick = { data.performAction() }) {
          // actionLabel is a local val, so its smart cast to a non-null String still holds inside
          // this nested lambda.
          Text(actionLabel)
        }
      }
    } else {
      null
    }
    Snackbar(
      modifier = Modifier.padding(horizontal = 12.dp),
      action = action,
      containerColor = Color.White,
      contentColor = Color.Black,
      actionContentColor = MaterialTheme.colorScheme.primary,
      dismissActionContentColor = Color.Black,
    ) {
      Text(
        text = data.visuals.message,
        color = Color.Black,
        style = MaterialTheme.typography.titleSmall
      )
    }
  }

  internal val backIcon: @Composable () -> Unit = { ->
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
  }

  internal val newLotButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Нова")
  }

  internal val scanBarcodeIcon: @Composable () -> Unit = { ->
    Icon(Icons.Default.QrCodeScanner, "Сканирай баркод")
  }

  internal val clearSearchIcon: @Composable () -> Unit = { ->
    Icon(Icons.Default.Clear, "Изчисти търсенето")
  }

  internal val itemSearchLabel: @Composable () -> Unit = { ->
    Text("Търсене на стока")
  }

  internal val clearLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Изчисти")
  }

  /**
   * The 4 dp vertical padding plus the 2 dp thickness give each divider 10 dp of total height.
   */
  internal val listDivider: @Composable LazyItemScope.() -> Unit = { ->
    HorizontalDivider(
      modifier = Modifier.padding(vertical = 4.dp),
      thickness = 2.dp,
      color = MaterialTheme.colorScheme.outlineVariant,
    )
  }

  /**
   * A full-width placeholder row with 48 dp of padding on every side. It centers a 36 dp spinner
   * above a loading caption, with 8 dp between them.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = { ->
    Box(
      modifier = Modifier
          .fillMaxWidth()
          .padding(48.dp),
      contentAlignment = Alignment.Center,
    ) {
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(
          modifier = Modifier.size(36.dp),
          strokeWidth = 3.dp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text("Зареждане...", color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
    }
  }

  /**
   * Uses the same 48 dp padded, centered box as loadingItem, so the empty state sits in the same
   * place as the loading state.
   */
  internal val noItemsFoundItem: @Composable LazyItemScope.() -> Unit = { ->
    Box(
      modifier = Modifier
          .fillMaxWidth()
          .padding(48.dp),
      contentAlignment = Alignment.Center,
    ) {
      Text("Няма намерени стоки", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Затвори")
  }

  /**
   * Renders the same text and style as newLotExpiryLabel, and purchaseProductionLabel matches
   * newLotProductionLabel. They are separate vals, so editing one pair member does not affect the
   * other.
   */
  internal val purchaseExpiryLabel: @Composable () -> Unit = { ->
    Text("Годно до:", style = MaterialTheme.typography.labelLarge)
  }

  internal val purchaseProductionLabel: @Composable () -> Unit = { ->
    Text("Произв. на:", style = MaterialTheme.typography.labelLarge)
  }

  internal val addLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Добави")
  }

  internal val panelCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Отказ")
  }

  internal val newLotDialogTitle: @Composable () -> Unit = { ->
    Text("Нова партида")
  }

  internal val newLotExpiryLabel: @Composable () -> Unit = { ->
    Text("Годно до:", style = MaterialTheme.typography.labelLarge)
  }

  internal val newLotProductionLabel: @Composable () -> Unit = { ->
    Text("Произв. на:", style = MaterialTheme.typography.labelLarge)
  }

  /**
   * The positional arguments are image, contentDescription, modifier and tint. The primary tint
   * sets it apart from countedQtyIcon, which uses the secondary color.
   */
  internal val maxAvailableQtyIcon: @Composable () -> Unit = { ->
    Icon(
      Icons.AutoMirrored.Filled.KeyboardArrowRight,
      "Максимум налично количество",
      Modifier.size(20.dp),
      MaterialTheme.colorScheme.primary
    )
  }

  internal val countedQtyIcon: @Composable () -> Unit = { ->
    Icon(
      Icons.Default.KeyboardArrowDown, "Преброено количество",
      Modifier.size(20.dp), MaterialTheme.colorScheme.secondary
    )
  }
}
