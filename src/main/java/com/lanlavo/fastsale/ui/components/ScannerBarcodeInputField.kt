/*
 * Barcode entry fields whose soft keyboard stays hidden unless asked for, plus helpers that hide
 * or show the keyboard and move focus back onto the field. QuickScanBarcodeField chooses between a
 * plain Compose OutlinedTextField and ScannerBarcodeOutlineField. ScannerBarcodeOutlineField hosts
 * a native EditText inside the Material outlined decoration and submits text on IME Done, on an
 * Enter key press, or when a CR or LF appears in the text. The EditText is handed out through
 * onEditTextReady, so callers can later pass it to refocusHardwareScanField or
 * refocusQuickScanField. refocusQuickScanField is a timed hide, clear, refocus and hide-again
 * sequence that must run in a coroutine.
 */
package com.lanlavo.fastsale.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Inside a Compose dialog, sets the dialog window's soft input mode to always-hidden with no
 * resizing, and restores the earlier mode on dispose. It also hides the keyboard through both the
 * Compose controller and InputMethodManager. Outside a dialog the window lookup yields null, so
 * only the hide calls run.
 */
@Composable
fun SuppressDialogKeyboardEffect() {
    val context = LocalContext.current
    val view = LocalView.current
    val keyboardController = LocalSoftwareKeyboardController.current

    DisposableEffect(view) {
        // view.parent is a DialogWindowProvider only when this composition sits in a Dialog.
        // Otherwise window is null and every window call below is skipped.
        val window = (view.parent as? DialogWindowProvider)?.window
        // Read before the change so onDispose can put back the dialog's own mode. When window is
        // null, previous is null and nothing is restored.
        val previous = window?.attributes?.softInputMode
        window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
        )
        onDispose { previous?.let { window?.setSoftInputMode(it) } }
    }

    // Keyed on view, so the hide runs once per hosting view rather than on every recomposition.
    LaunchedEffect(view) {
        keyboardController?.hide()
        hideIme(context, view)
    }
}

/**
 * Asks InputMethodManager to hide any keyboard tied to the view's window token, with flags 0.
 * Returns quietly if the service is missing or not an InputMethodManager.
 */
fun hideIme(
    context: Context,
    view: View
) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Requests the keyboard for view with SHOW_IMPLICIT, a non-forced request. Callers in this file
 * focus the view before calling it.
 */
fun showIme(
    context: Context,
    view: View
) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Focuses the native field without letting focus raise the keyboard. showSoftInputOnFocus is
 * cleared before requestFocus, so this order matters, and then any keyboard already open is
 * hidden. A null field does nothing.
 */
fun refocusHardwareScanField(
    context: Context,
    editText: EditText?
) {
    val field = editText ?: return
    field.showSoftInputOnFocus = false
    field.requestFocus()
    hideIme(context, field)
}

/**
 * Walks the ContextWrapper chain until it reaches an Activity, because the given context may wrap
 * one. It then hides the keyboard for the focused view, or for the decor view when nothing has
 * focus. A chain with no Activity ends with nothing hidden.
 */
fun hideImeForActivity(context: Context) {
    var current: Context? = context
    while (current != null) {
        if (current is Activity) {
            val focus = current.currentFocus ?: current.window.decorView
            // Passes the original context, not the Activity, to look up the service.
            focus.let { hideIme(context, it) }
            return
        }
        current = (current as? ContextWrapper)?.baseContext
    }
}

/**
 * Resets focus onto the scan field in steps: hide the keyboard and drop all focus, wait 120 ms,
 * run clearInput, then focus either the native EditText (with keyboard-on-focus off) or the
 * Compose field, wait 80 ms and hide again. Cancelling the coroutine during either delay stops the
 * remaining steps. The second hide pass also removes any keyboard raised by the refocus itself.
 */
suspend fun refocusQuickScanField(
    context: Context,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    hardwareScanEditText: EditText?,
    composeFocusRequester: FocusRequester,
    useHardwareScanField: Boolean,
    clearInput: () -> Unit
) {
    keyboardController?.hide()
    // force = true clears focus even from a node that would otherwise refuse to give it up.
    focusManager.clearFocus(force = true)
    hideImeForActivity(context)
    delay(120)
    clearInput()
    if (useHardwareScanField) {
        val editField = hardwareScanEditText
        if (editField != null) {
            editField.showSoftInputOnFocus = false
            // A failure while focusing is swallowed, so the trailing hide steps still run.
            runCatching { editField.requestFocus() }
            hideIme(context, editField)
        }
    } else {
        // FocusRequester.requestFocus throws when the requester is not attached to any composed
        // modifier, for example when the Compose field is not shown. runCatching swallows that
        // exception.
        runCatching { composeFocusRequester.requestFocus() }
    }
    delay(80)
    keyboardController?.hide()
    hideImeForActivity(context)
    // Runs on both branches, so a native field that still exists keeps keyboard-on-focus off even
    // when the Compose field was focused.
    hardwareScanEditText?.let {
        it.showSoftInputOnFocus = false
        hideIme(context, it)
    }
}

/**
 * With useHardwareScannerInput true, delegates to ScannerBarcodeOutlineField and wraps each string
 * change in a TextFieldValue with the cursor at the end; for example, "123" gets selection 3..3.
 * composeFocusRequester and onFocusChanged are not passed on in that case. With false, shows a
 * Compose OutlinedTextField whose Search action submits value.text as it is, without clearing it.
 */
@Composable
fun QuickScanBarcodeField(
    useHardwareScannerInput: Boolean,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Баркод / бързо добавяне",
    placeholder: String = "",
    composeFocusRequester: FocusRequester,
    onHardwareEditTextReady: (EditText) -> Unit = {},
    trailingIcon: @Composable (() -> Unit)? = null,
    onFocusChanged: (Boolean) -> Unit = {}
) {
    if (useHardwareScannerInput) {
        ScannerBarcodeOutlineField(
            value = value,
            onValueChange = { onValueChange(TextFieldValue(it, TextRange(it.length))) },
            onSubmit = onSubmit,
            modifier = modifier,
            label = label,
            placeholder = placeholder,
            onEditTextReady = onHardwareEditTextReady,
            trailingIcon = trailingIcon
        )
        // The early return keeps the Compose field out of the composition when the native field is
        // used.
        return
    }

    val keyboardController = LocalSoftwareKeyboardController.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .focusRequester(composeFocusRequester)
            .trackAsInputField()
            .onFocusChanged { onFocusChanged(it.isFocused) },
        label = { Text(label, maxLines = 1) },
        placeholder = { Text(placeholder) },
        trailingIcon = trailingIcon,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = KeyboardActions(
            onSearch = { onSubmit(value.text) },
        ),
        singleLine = true,
    )
}

/**
 * Wraps a native EditText in the outlined decoration; native focus changes are forwarded into the
 * interaction source, so the label and border react as for a Compose field. softKeyboardMode
 * decides whether focusing shows the keyboard. It starts false, turns true on a tap (only when
 * allowSoftKeyboardOnTap) or when keyboardShowKey changes to a positive value, and turns false
 * again when keyboardSuppressKey changes.
 */
@Composable
fun ScannerBarcodeOutlineField(
    value: TextFieldValue,
    onValueChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String,
    placeholder: String,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    onEditTextReady: (EditText) -> Unit = {},
    interactionSource: MutableInteractionSource? = null,
    allowSoftKeyboardOnTap: Boolean = false,
    keyboardSuppressKey: Int = 0,
    keyboardShowKey: Int = 0
) {
    // Set once by the factory. The effects below return early while it is still null.
    var editTextRef by remember { mutableStateOf<EditText?>(null) }
    var softKeyboardMode by remember { mutableStateOf(false) }
    // Holds the last Focus interaction emitted, so the matching Unfocus can be sent. Without that
    // pair, the decoration would keep drawing the field as focused.
    val focus = remember { mutableStateOf<androidx.compose.foundation.interaction.FocusInteraction.Focus?>(null) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    // Used when the caller passes no interactionSource. It is remembered so the same source
    // survives recomposition.
    val fallbackSource = remember { MutableInteractionSource() }
    val source = interactionSource ?: fallbackSource
    val scope = rememberCoroutineScope()

    val textFieldColors = OutlinedTextFieldDefaults.colors()
    val textStyle = MaterialTheme.typography.bodyLarge
    val density = LocalDensity.current
    val onSurface = MaterialTheme.colorScheme.onSurface.toArgb()
    val primary = MaterialTheme.colorScheme.primary.toArgb()
    // Cursor size of 2 dp by 20 dp, in pixels, for the drawable cursor set below.
    val cursorWidthPx = with(density) { 2.dp.roundToPx() }
    val cursorHeightPx = with(density) { 20.dp.roundToPx() }

    // Runs on first composition and again whenever keyboardSuppressKey changes, so changing the
    // key turns soft mode off and hides the keyboard. If editTextRef is still null, only the flag
    // is reset.
    LaunchedEffect(keyboardSuppressKey) {
        softKeyboardMode = false
        editTextRef?.let { et ->
            et.showSoftInputOnFocus = false
            keyboardController?.hide()
            hideIme(context, et)
        }
    }

    // Acts only for positive keys, so the default 0 never opens the keyboard. Focus is requested
    // first and showIme follows 40 ms later.
    LaunchedEffect(keyboardShowKey) {
        if (keyboardShowKey <= 0) return@LaunchedEffect
        val et = editTextRef ?: return@LaunchedEffect
        softKeyboardMode = true
        et.showSoftInputOnFocus = true
        et.requestFocus()
        delay(40)
        showIme(context, et)
        keyboardController?.show()
    }

    // Restarts when the EditText appears or softKeyboardMode flips, and keeps showSoftInputOnFocus
    // in step with the mode. When soft mode is on, it requests the keyboard after 30 ms, in
    // addition to any request already made by the tap handlers.
    LaunchedEffect(editTextRef, softKeyboardMode) {
        val et = editTextRef ?: return@LaunchedEffect
        if (!softKeyboardMode) {
            et.showSoftInputOnFocus = false
            return@LaunchedEffect
        }
        et.showSoftInputOnFocus = true
        delay(30)
        showIme(context, et)
        keyboardController?.show()
    }

    // Comes from a CompositionLocal and may be null, in which case no bounds are reported.
    val outsideTap = LocalOutsideTapDismissTracker.current
    Box(
        modifier = modifier
            .excludeFromOutsideTapDismiss()
            .trackAsInputField()
            .onGloballyPositioned { coordinates ->
                if (softKeyboardMode) {
                    // Field bounds are reported to the tracker only while soft mode is on.
                    outsideTap?.updateFocused(coordinates)
                }
            },
    ) {
        // The decoration decides placeholder and label placement from value.text, not from the
        // EditText's own text. Typed text therefore shows in the decoration only once the caller's
        // value catches up.
        OutlinedTextFieldDefaults.DecorationBox(
        value = value.text,
        innerTextField = {
            AndroidView(
                factory = { ctx ->
                    EditText(ctx).apply {
                        // The factory runs once, so later mode changes are applied in update.
                        showSoftInputOnFocus = softKeyboardMode
                        isSingleLine = true
                        setBackgroundColor(Color.TRANSPARENT)
                        setPadding(0, 0, 0, 0)
                        setTextColor(onSurface)
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, textStyle.fontSize.value)
                        // Makes the keyboard's action key send IME_ACTION_DONE, which the editor
                        // listener below handles.
                        imeOptions = EditorInfo.IME_ACTION_DONE
                        // textCursorDrawable can only be set from API 29 (Q) onward, so older
                        // devices keep the default cursor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            textCursorDrawable = GradientDrawable().apply {
                                setSize(cursorWidthPx, cursorHeightPx)
                                setColor(primary)
                            }
                        }
                        setOnEditorActionListener { v, actionId, _ ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                // trimEnd with an empty character array removes nothing, so the
                                // text is taken exactly as typed.
                                val barcode = (text?.toString() ?: "").trimEnd(*charArrayOf())
                                // The field is cleared before onSubmit. The TextWatcher then sees
                                // empty text and returns at its first check, so the code is not
                                // submitted a second time.
                                setText("")
                                if (barcode.isNotEmpty()) onSubmit(barcode)
                                true
                            } else {
                                false
                            }
                        }
                        // Submits only on the Enter key's ACTION_DOWN and consumes that event. Any
                        // other key or action returns false, so the EditText handles it normally.
                        setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                                val barcode = (text?.toString() ?: "").trimEnd(*charArrayOf())
                                setText("")
                                if (barcode.isNotEmpty()) onSubmit(barcode)
                                true
                            } else {
                                false
                            }
                        }
                        // Before each new Focus, an Unfocus is emitted for the previous one, so at
                        // most one Focus is open in the source. emit suspends, which is why this
                        // runs in scope.
                        setOnFocusChangeListener { _, hasFocus ->
                            scope.launch {
                                if (hasFocus) {
                                    focus.value?.let { source.emit(FocusInteraction.Unfocus(it)) }
                                    val next = FocusInteraction.Focus()
                                    focus.value = next
                                    source.emit(next)
                                } else {
                                    focus.value?.let { source.emit(FocusInteraction.Unfocus(it)) }
                                    focus.value = null
                                }
                            }
                        }
                        // Without this flag, a tap does not switch to soft mode, so the keyboard
                        // stays hidden even when the field gains focus by touch.
                        if (allowSoftKeyboardOnTap) {
                            setOnClickListener {
                                scope.launch {
                                    // A press and release pair at offset zero lets the
                                    // decoration's interaction source register the tap.
                                    val press = PressInteraction.Press(Offset.Zero)
                                    source.emit(press)
                                    source.emit(PressInteraction.Release(press))
                                }
                                softKeyboardMode = true
                                showSoftInputOnFocus = true
                                requestFocus()
                                // post runs the show request later on the UI thread's queue, after
                                // requestFocus has returned.
                                post {
                                    showIme(context, this)
                                    keyboardController?.show()
                                }
                            }
                            // On finger up, switches to soft mode like the click path, then calls
                            // performClick, which also invokes the click listener set above.
                            // Returning false lets the EditText still process the touch itself.
                            setOnTouchListener { v, event ->
                                if (event.action == MotionEvent.ACTION_UP) {
                                    softKeyboardMode = true
                                    showSoftInputOnFocus = true
                                    requestFocus()
                                    post {
                                        showIme(context, this)
                                        keyboardController?.show()
                                    }
                                    v.performClick()
                                }
                                false
                            }
                        }
                        addTextChangedListener(
                            object : TextWatcher {
                                override fun beforeTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    count: Int,
                                    after: Int
                                ) = Unit

                                // Submits codes whose terminator arrives as text rather than as a
                                // key event. If "123\r" and then "\n" both arrive before the first
                                // post runs, the first post finds "123\r\n" in the field instead
                                // of "123\r" and does nothing. The second post then submits "123".
                                override fun onTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    before: Int,
                                    count: Int
                                ) {
                                    val raw = s?.toString().orEmpty()
                                    // Empty text, such as after setText(""), exits at once.
                                    if (raw.isEmpty()) return
                                    if (!raw.contains('\n') && !raw.contains('\r')) return
                                    val barcode = raw.trimEnd('\r', '\n')
                                    // Only the text still in the field is taken, so "\r\n" gives one code,
                                    // and the field and its value are cleared, as on Enter.
                                    post {
                                        if (barcode.isNotEmpty() && text?.toString() == raw) {
                                            setText("")
                                            onValueChange("")
                                            onSubmit(barcode)
                                        }
                                    }
                                }

                                override fun afterTextChanged(s: Editable?) = Unit
                            },
                        )
                        // Storing the view in state restarts the LaunchedEffect keyed on
                        // editTextRef, which applies the current mode.
                        editTextRef = this
                        // Hands the view to the caller, for example so it can later be passed to
                        // refocusHardwareScanField.
                        onEditTextReady(this)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 24.dp),
                update = { editText ->
                    editText.showSoftInputOnFocus = softKeyboardMode
                    editText.setTextColor(onSurface)
                    val current = editText.text?.toString().orEmpty()
                    // An empty state value does not wipe text the scanner has already typed.
                    if (
                        current != value.text &&
                        !(value.text.isEmpty() && current.isNotEmpty())
                    ) {
                        // setText fires the TextWatcher above, so a value pushed in that ends in
                        // CR or LF is submitted as a scan.
                        editText.setText(value.text)
                        // The cursor goes to value.selection.end clamped to the text length; for
                        // example, end 9 on "12345" becomes 5.
                        editText.setSelection(value.selection.end.coerceIn(0, value.text.length))
                    }
                },
            )
        },
        enabled = true,
        singleLine = true,
        visualTransformation = VisualTransformation.None,
        interactionSource = source,
        isError = false,
        label = { Text(label, maxLines = 1) },
        placeholder = { Text(placeholder) },
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        colors = textFieldColors,
        contentPadding = OutlinedTextFieldDefaults.contentPadding(),
        container = {
            OutlinedTextFieldDefaults.Container(
                enabled = true,
                isError = false,
                interactionSource = source,
                colors = textFieldColors,
                shape = OutlinedTextFieldDefaults.shape,
            )
        },
        )
    }
}
