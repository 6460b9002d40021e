/*
 * Makes a tap outside tracked input fields and exempt regions clear Compose focus and hide the
 * soft keyboard. DismissKeyboardOutsideInputFields creates an OutsideTapDismissTracker, provides
 * it through a composition local, and wraps the Window.Callback of the surrounding dialog or
 * activity window. Child modifiers report their layouts into that tracker. On each ACTION_DOWN the
 * wrapper checks for active input and whether the touch lies outside every protected area, then
 * dismisses before forwarding the event. InstallState remembers the wrapped window and its prior
 * callback so the wrap can be undone on dispose, or moved when the view ends up in another window.
 */
package com.lanlavo.fastsale.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Tracker provided by [DismissKeyboardOutsideInputFields]; null outside of it. */
val LocalOutsideTapDismissTracker = staticCompositionLocalOf<OutsideTapDismissTracker?> { null }

/**
 * Points to the same CompositionLocal object, so both names read the same provided tracker.
 */
@Deprecated("Renamed", ReplaceWith("LocalOutsideTapDismissTracker"))
val LocalFocusedFieldBoundsTracker = LocalOutsideTapDismissTracker

/**
 * Maps two opposite corners to screen space, and min/max keeps left <= right and top <= bottom
 * even if the transform flips them. For example, corners mapping to (100,300) and (20,50) give
 * Rect(20,50,100,300).
 */
internal fun LayoutCoordinates.toScreenRect(): Rect {
    val topLeft = localToScreen(Offset.Zero)
    val size = size
    val bottomRight = localToScreen(Offset(size.width.toFloat(), size.height.toFloat()))
    return Rect(
        left = minOf(topLeft.x, bottomRight.x),
        top = minOf(topLeft.y, bottomRight.y),
        right = maxOf(topLeft.x, bottomRight.x),
        bottom = maxOf(topLeft.y, bottomRight.y),
    )
}

/**
 * Inclusive test against the rectangle grown by pad on every side: with left=0, right=100 and
 * pad=8, x from -8 to 108 passes.
 */
internal fun Rect.containsPadded(x: Float, y: Float, pad: Float): Boolean =
    x >= left - pad && x <= right + pad && y >= top - pad && y <= bottom + pad

/**
 * False for a null view or one with no visible part; otherwise the raw coordinates are truncated
 * to Int and tested inclusively against the visible rect widened by pad pixels (default 12).
 */
private fun View?.isTouchInsideView(rawX: Float, rawY: Float, pad: Int = 12): Boolean {
    if (this == null) return false
    val visibleRect = android.graphics.Rect()
    if (!getGlobalVisibleRect(visibleRect)) return false
    val x = rawX.toInt()
    val y = rawY.toInt()
    return x in (visibleRect.left - pad)..(visibleRect.right + pad) &&
        y in (visibleRect.top - pad)..(visibleRect.bottom + pad)
}

/**
 * Null root insets count as keyboard hidden.
 */
private fun View.isImeVisible(): Boolean {
    return ViewCompat.getRootWindowInsets(this)?.isVisible(WindowInsetsCompat.Type.ime()) == true
}

/**
 * Does nothing outside DismissKeyboardOutsideInputFields. The remembered key identifies this
 * field's region in the tracker across recompositions, and the focus flag and last coordinates let
 * the two callbacks below share state.
 */
@Composable
fun Modifier.trackAsInputField(): Modifier {
    val tracker = LocalOutsideTapDismissTracker.current ?: return this
    val key = remember { Any() }
    val isFocused = remember { mutableStateOf(false) }
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // On leaving composition, or when the tracker changes, drops this field's region and, if it
    // held focus, clears the tracker's focused bounds.
    DisposableEffect(tracker) {
        onDispose {
            tracker.setInputRegion(key, null)
            if (isFocused.value) tracker.clearFocused()
        }
    }
    // Positioning runs on every layout pass and keeps the focused bounds current. If focus arrives
    // before the first pass, updateFocused gets null and the next pass supplies the real layout.
    return onGloballyPositioned { layout ->
        coordinates.value = layout
        tracker.setInputRegion(key, layout)
        if (isFocused.value) {
            tracker.updateFocused(layout)
        }
    }
        .onFocusChanged { focusState ->
            isFocused.value = focusState.isFocused
            if (focusState.isFocused) {
                tracker.updateFocused(coordinates.value)
            } else {
                tracker.clearFocused()
            }
        }
}

/**
 * Registers an area where a tap must not dismiss, keyed per composable instance and removed on
 * dispose.
 */
@Composable
fun Modifier.excludeFromOutsideTapDismiss(): Modifier {
    val tracker = LocalOutsideTapDismissTracker.current ?: return this
    val key = remember { Any() }
    DisposableEffect(tracker) {
        onDispose {
            tracker.setExcludeRegion(key, null)
        }
    }
    return onGloballyPositioned { coordinates ->
        tracker.setExcludeRegion(key, coordinates)
    }
}

/**
 * Both fields are null whenever no wrap is installed.
 */
private class InstallState {
    var window: Window? = null
    var appliedOriginalCallback: Window.Callback? = null
}

/**
 * Restores the saved callback only when both a window and a callback were recorded, then clears
 * both so a repeated call does nothing.
 */
private fun uninstallOutsideTapDismiss(installState: InstallState) {
    installState.window?.let { window ->
        installState.appliedOriginalCallback?.let { window.callback = it }
    }
    installState.window = null
    installState.appliedOriginalCallback = null
}

/**
 * Walks up the view parents to a Compose dialog's window; null means the view sits directly in the
 * activity window.
 */
private fun findDialogWindow(view: View): Window? {
    var parent = view.parent
    while (parent != null) {
        if (parent is DialogWindowProvider) return parent.window
        parent = parent.parent
    }
    return null
}

/**
 * Wrap a screen composable with focus-aware outside-tap dismissal.
 * Works with [trackAsInputField] and [excludeFromOutsideTapDismiss].
 */
@Composable
fun DismissKeyboardOutsideInputFields(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    onOutsideTap: (() -> Unit)? = null,
    /** When false, field focus is kept and [onOutsideTap] runs after the touch is dispatched. */
    clearFocusOnOutsideTap: Boolean = true,
    content: @Composable () -> Unit,
) {
    val tracker = remember { OutsideTapDismissTracker() }
    val view = LocalView.current
    val activity = remember(view) { view.context.findActivity() }
    // Lets the installed callback read the latest lambda and flag without reinstalling it.
    val currentOnOutsideTap = rememberUpdatedState(onOutsideTap)
    val currentClearFocusOnOutsideTap = rememberUpdatedState(clearFocusOnOutsideTap)

    // A change to any key disposes the old wrap and installs a fresh one.
    DisposableEffect(activity, view, focusManager, keyboardController, tracker) {
        val installState = InstallState()
        val reinstall = {
            installOutsideTapDismiss(
                view = view,
                activity = activity,
                installState = installState,
                tracker = tracker,
                clearFocusOnOutsideTap = currentClearFocusOnOutsideTap,
                focusManager = focusManager,
                onOutsideTap = currentOnOutsideTap,
                keyboardController = keyboardController,
            )
        }
        val attachListener = object : View.OnAttachStateChangeListener {
            // Posted so the reattached view has its parents and window before the lookup.
            override fun onViewAttachedToWindow(v: View) {
                v.post { reinstall() }
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        }
        // The immediate call may fall back to the activity window. The posted retry can then find
        // a dialog window, unwrap the activity and wrap the dialog instead; repeated calls for the
        // same window are no-ops.
        reinstall()
        view.post { reinstall() }
        view.addOnAttachStateChangeListener(attachListener)
        onDispose {
            view.removeOnAttachStateChangeListener(attachListener)
            uninstallOutsideTapDismiss(installState)
        }
    }

    CompositionLocalProvider(LocalOutsideTapDismissTracker provides tracker) {
        Box(contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

/** Wraps the window callback so a touch outside tracked regions clears focus and hides the keyboard. */
private fun installOutsideTapDismiss(
    view: View,
    activity: android.app.Activity?,
    installState: InstallState,
    tracker: OutsideTapDismissTracker,
    clearFocusOnOutsideTap: State<Boolean>,
    focusManager: FocusManager,
    onOutsideTap: State<(() -> Unit)?>,
    keyboardController: SoftwareKeyboardController?,
) {
    // Prefers the dialog window over the activity's and gives up when neither exists.
    val window = findDialogWindow(view) ?: activity?.window ?: return
    if (window === installState.window) return

    uninstallOutsideTapDismiss(installState)

    // With no existing callback, nothing is wrapped and the state stays cleared.
    val original = window.callback ?: return
    installState.window = window
    installState.appliedOriginalCallback = original

    // Delegation forwards every other callback method to the original unchanged.
    window.callback = object : Window.Callback by original {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            var notifyDismissed = false
            // Only the first finger down is examined; moves and ups pass straight through.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                val dialogWindow = findDialogWindow(view)
                val decorView = dialogWindow?.decorView ?: view
                val focusedView = dialogWindow?.currentFocus ?: activity?.currentFocus
                val focusedEditText = focusedView as? EditText
                val hasFocusedField = tracker.focusedFieldScreenBounds.value != null
                val hasExcludeRegions = tracker.hasExcludeRegions()
                val imeVisible = decorView.isImeVisible()
                // With no focused tracked field, no exclude regions and no visible keyboard, taps
                // never dismiss.
                val hasActiveInput = hasFocusedField || hasExcludeRegions || imeVisible

                // A View-based EditText holding focus is protected by its own visible rect with a
                // 12px margin, alongside the tracker's regions.
                if (hasActiveInput && !tracker.isInsideProtected(event.rawX, event.rawY) &&
                    !focusedEditText.isTouchInsideView(event.rawX, event.rawY)
                ) {
                    // When clearing, focus drops and onOutsideTap runs before dispatch. Otherwise
                    // focus stays and the callback is deferred until after the tapped target has
                    // received the event.
                    val shouldClearFocus = clearFocusOnOutsideTap.value
                    if (shouldClearFocus) {
                        focusManager.clearFocus(force = true)
                        tracker.clearFocused()
                    }
                    if (shouldClearFocus) {
                        onOutsideTap.value?.invoke()
                    } else {
                        notifyDismissed = true
                    }
                    // Hiding is requested through the Compose controller and then through hideIme
                    // and hideImeForActivity for the decor view, the activity and each focused
                    // view.
                    keyboardController?.hide()
                    hideIme(view.context, decorView)
                    hideImeForActivity(view.context)
                    if (focusedEditText != null) {
                        hideIme(view.context, focusedEditText)
                    }
                    if (focusedView != null) {
                        hideIme(view.context, focusedView)
                    }
                }
            }
            // The event is always forwarded, so dismissal never consumes the tap.
            val result = original.dispatchTouchEvent(event)
            if (notifyDismissed) {
                onOutsideTap.value?.invoke()
            }
            return result
        }
    }
}

/**
 * Kept as a no-op that returns the receiver unchanged and ignores its arguments.
 */
@Suppress("UNUSED_PARAMETER")
@Deprecated(
    "Use DismissKeyboardOutsideInputFields",
    ReplaceWith("this"),
)
fun Modifier.clearFocusOnTap(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
): Modifier = this

/**
 * Unwraps ContextWrapper layers until an Activity is found, and returns null if the chain ends at
 * a non-wrapper.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
