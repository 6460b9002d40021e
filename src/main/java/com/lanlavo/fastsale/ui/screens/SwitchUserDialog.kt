/*
 * Runs a two-step dialog that switches the active user on the device. The first step lists the
 * users allowed for the configured object, and the second sends a password, card number or scanned
 * code to the server. openSwitchUserDialog resets the shared dialog state and loads the user list
 * in a coroutine. SwitchUserDialog renders from that state and moves between SELECT_USER and
 * ENTER_CREDENTIAL. Credentials can come from the text field, the Done key, the confirm button, a
 * camera scan, a Bluetooth reader or a delayed auto-submit, and each of these ends in
 * applySwitchUser. applySwitchUser normalizes the text and ignores calls while a request is
 * already pending.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.lanlavo.fastsale.device.BluetoothSppBarcodeReader
import com.lanlavo.fastsale.scan.PortraitCaptureActivity
import com.lanlavo.fastsale.ui.components.CameraHardwareScanTriggerEffect
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.ScannerPreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Премахва CR/LF и GS/RS разделители от въведен или сканиран код и изрязва интервалите.
private fun normalizeCredentialInput(raw: String): String = buildString(raw.length) {
    // Only the four separator characters are dropped, so other characters and inner spaces stay,
    // and trim() then strips the outer whitespace; for example "\r 1234\n" becomes " 1234" and
    // then "1234".
    raw.forEach { ch ->
        if (ch != '\r' && ch != '\n' && ch != '\u001D' && ch != '\u001E') append(ch)
    }
}.trim()

/** Камера за четене на баркод. */
internal fun barcodeCameraScanOptions(prompt: String = "Сканирай код за вход"): ScanOptions =
    ScanOptions().apply {
        // Uses the portrait capture activity, and locking the orientation keeps the scanner from
        // rotating with the device.
        captureActivity = PortraitCaptureActivity::class.java
        setOrientationLocked(true)
        setPrompt(prompt)
    }

/**
 * Follows the baseContext chain until it meets a ComponentActivity, and returns null once it
 * reaches a context that is not a ContextWrapper.
 */
internal fun Context.findActivity(): ComponentActivity? {
    var c: Context = this
    while (c is ContextWrapper) {
        if (c is ComponentActivity) return c
        c = c.baseContext
    }
    return null
}

/**
 * Call this to open the dialog, because SwitchUserDialog renders nothing while state.show is
 * false. Every path resets the step and credential, so reopening always starts at user selection.
 */
fun openSwitchUserDialog(
    state: SwitchUserDialogState,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    allowSwitch: Boolean = true
) {
    // When switching is not allowed, the dialog opens with only an error and an empty list, so the
    // selection step shows just that error and Continue stays disabled.
    if (!allowSwitch) {
        state.step = SwitchUserStep.SELECT_USER
        state.credential = ""
        state.error = "Смяната на потребител е достъпна само в онлайн режим."
        state.list = emptyList()
        state.show = true
        return
    }
    // The -1 default together with the <= 0 check treats a missing or zero object id as not
    // configured.
    val objectId = prefs.getInt("object_id", -1)
    state.step = SwitchUserStep.SELECT_USER
    state.credential = ""
    if (objectId <= 0) {
        state.error = "Липсва обект от настройки."
        state.list = emptyList()
        state.show = true
        return
    }
    // selectedId is cleared only on this loading path; on the error paths above, the empty list
    // keeps Continue disabled anyway.
    state.error = null
    state.selectedId = null
    state.show = true
    // loading is set before the coroutine starts, so the first frame shows the spinner instead of
    // the "no users" text.
    state.loading = true
    scope.launch {
        try {
            // Only the request runs on IO; the state writes below happen on the dispatcher of the
            // caller's scope.
            val resp = withContext(Dispatchers.IO) { switchUserDialogResp(objectId) }
            if (resp.isSuccessful) {
                // A missing body counts as an empty list, which then sets the "no users" message.
                state.list = resp.body() ?: emptyList()
                if (state.list.isEmpty()) {
                    state.error = "Няма потребители с право да работят в обекта."
                }
            } else {
                // A non-success reply leaves the previous list in place and reports only the
                // status code.
                state.error = "Грешка: HTTP ${resp.code()}"
            }
        } catch (e: Exception) {
            // Falls back to the exception class name when there is no message, so the error is
            // never null here.
            state.error = e.message ?: e.javaClass.simpleName
        } finally {
            // Runs on success, HTTP error and exception alike, so the spinner cannot stay on.
            state.loading = false
        }
    }
}

/**
 * Gives the heading for the credential step: it is empty when nothing is selected, and it falls
 * back to "Потребител <id>" when the name is blank or the id is not in the list, so id 7 with name
 * "" shows "Потребител 7".
 */
private fun selectedUserName(state: SwitchUserDialogState): String {
    val sid = state.selectedId ?: return ""
    return state.list.firstOrNull { it.id == sid }?.name?.ifBlank { "Потребител $sid" } ?: "Потребител $sid"
}

private fun applySwitchUser(
    state: SwitchUserDialogState,
    prefs: SharedPreferences,
    vm: OrdersViewModel,
    context: Context,
    scope: CoroutineScope,
    credential: String
) {
    // The Bluetooth reader, camera, auto-submit and button can all fire at about the same time; a
    // second call while a request is pending returns silently.
    if (state.applying) return
    val sid = state.selectedId ?: return
    // A missing or whitespace-only manager_device_id stops the switch before any request.
    val did = prefs.getString("manager_device_id", "")?.trim().orEmpty()
    if (did.isEmpty()) {
        state.error = "Липсва manager_device_id — устройството не е активирано."
        return
    }
    // Input made only of separators or spaces is rejected locally, without a request.
    val cred = normalizeCredentialInput(credential)
    if (cred.isEmpty()) {
        state.error = "Грешна парола"
        return
    }
    // applying is set before the launch, so a duplicate call made in the same frame already hits
    // the guard above.
    state.applying = true
    state.error = null
    scope.launch {
        try {
            val r = withContext(Dispatchers.IO) {
                requestSwitchDeviceUser(did, sid, cred)
            }
            val body = r.body()
            // All four checks must pass, so a successful HTTP reply with valid false or without a
            // config still goes to the error branch.
            if (r.isSuccessful && body != null && body.valid && body.config != null) {
                // The new config is applied before the dialog hides.
                vm.applyStartupConfigForSwitchUser(context, body.config)
                // Resetting the step and credential means the next open starts clean even if
                // openSwitchUserDialog were skipped.
                state.show = false
                state.step = SwitchUserStep.SELECT_USER
                state.credential = ""
            } else {
                // The message field wins over error, and the status code is the last fallback; for
                // example, a 401 reply with no body shows "Грешка: HTTP 401".
                state.error = body?.message ?: body?.error ?: "Грешка: HTTP ${r.code()}"
            }
        } catch (e: Exception) {
            state.error = e.message ?: e.javaClass.simpleName
        } finally {
            // This always clears applying, which re-enables the buttons and dismissal.
            state.applying = false
        }
    }
}

/**
 * Renders the dialog from the shared state and wires the scanner inputs to applySwitchUser; all
 * navigation between steps happens by writing state.step.
 */
@Composable
fun SwitchUserDialog(
    state: SwitchUserDialogState,
    prefs: SharedPreferences,
    viewModel: OrdersViewModel,
    context: Context,
    scope: CoroutineScope
) {
    // Returning early removes everything below from composition, so the effects are disposed and
    // the remembered reader and flags are created anew on the next show.
    if (!state.show) return
    val appCtx = LocalContext.current.applicationContext
    val userPrefs = AppUserPreferences.prefs(context)
    // The mode is compared below with "camera", "bluetooth", "builtin" and "none", and a null read
    // falls back to the default mode.
    val scannerMode = userPrefs.getString("scanner_input_mode", ScannerPreferences.defaultMode()) ?: ScannerPreferences.defaultMode()
    val btAddr = userPrefs.getString("scanner_bt_address", "") ?: ""
    val focusCtl = LocalSoftwareKeyboardController.current
    val credFocusRequester = remember { FocusRequester() }
    val credInteraction = remember { MutableInteractionSource() }
    val focusCredentialForBuiltin = remember { mutableStateOf(false) }
    val btScannerError = remember { mutableStateOf<String?>(null) }
    // Keyed on the application context, so the same reader instance survives recompositions.
    val btReader = remember(appCtx) { BluetoothSppBarcodeReader(appCtx) }
    // Ignored while a request is pending, so tapping outside or pressing back cannot close the
    // dialog mid-request.
    val dismiss = {
        if (!state.applying) state.show = false
    }
    // Wrapped in rememberUpdatedState so that effects and launchers holding this object always
    // call the latest lambda with current arguments.
    val submitCredential = rememberUpdatedState {
        applySwitchUser(state, prefs, viewModel, context, scope, state.credential)
    }
    // Сканиран код: попълва полето и веднага опитва вход.
    val submitScannedCredential = rememberUpdatedState { raw: String ->
        val normalized = normalizeCredentialInput(raw)
        // A scan that is empty after normalization is ignored without an error.
        if (normalized.isNotEmpty()) {
            // The field shows the scanned code, and the normalized value is passed straight on
            // rather than read back from state.
            state.credential = normalized
            applySwitchUser(state, prefs, viewModel, context, scope, normalized)
        }
    }
    // Null contents means the scan was cancelled; normalizing again later changes nothing.
    val cameraScanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val c = result?.contents
        if (c != null) {
            val one = normalizeCredentialInput(c)
            if (one.isNotEmpty()) submitScannedCredential.value(one)
        }
    }
    // When permission is granted, the scan starts at once; a denial shows the message in the
    // scanner error line.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            cameraScanLauncher.launch(barcodeCameraScanOptions())
        } else {
            btScannerError.value = "Нужно е разрешение за камерата."
        }
    }
    // Shared by the scan icon and the hardware trigger. It clears the old scanner error, and an
    // activity must be reachable from the context before either launcher is used.
    val startCamera = {
        btScannerError.value = null
        val act = context.findActivity()
        if (act == null) {
            btScannerError.value = "Не може да се отвори скенерът."
        } else {
            // Asks for the camera permission only when it is not already held.
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA).let { p ->
                if (p == PackageManager.PERMISSION_GRANTED) {
                    cameraScanLauncher.launch(barcodeCameraScanOptions())
                } else {
                    cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                }
            }
        }
    }

    // The hardware trigger opens the camera only on the credential step and only in camera mode.
    CameraHardwareScanTriggerEffect(
        enabled = state.show && state.step == SwitchUserStep.ENTER_CREDENTIAL && scannerMode == "camera",
        onScan = { startCamera() }
    )

    // Any change to show, step, mode or address disposes the previous run and re-evaluates. The
    // reader runs only on the credential step in bluetooth mode with a non-blank address, and its
    // scans go through submitScannedCredential.
    DisposableEffect(state.show, state.step, scannerMode, btAddr) {
        btScannerError.value = null
        if (state.show &&
            state.step == SwitchUserStep.ENTER_CREDENTIAL &&
            scannerMode == "bluetooth" &&
            btAddr.isNotBlank()
        ) {
            btReader.start(
                deviceAddress = btAddr,
                onHardwareScan = { code -> submitScannedCredential.value(code) },
                onError = { msg -> btScannerError.value = msg }
            )
            // This branch's dispose comes from btReaderDisposable; the else branch stops the
            // reader at once and disposes with a no-op.
            btReaderDisposable(btReader)
        } else {
            btReader.stop()
            onDispose { }
        }
    }

    // In every mode except "none", this focuses the field so that keystrokes from a keyboard-style
    // scanner land in it, then hides the soft keyboard. The 120 ms wait gives the dialog time to
    // attach the focusRequester, which is only attached in those same modes.
    LaunchedEffect(state.show, state.step, scannerMode) {
        if (!state.show || state.step != SwitchUserStep.ENTER_CREDENTIAL) return@LaunchedEffect
        if (scannerMode == "none") return@LaunchedEffect
        delay(120)
        // Sets a flag that onFocusChanged uses once: it hides the keyboard again when focus
        // arrives and then clears the flag.
        focusCredentialForBuiltin.value = true
        credFocusRequester.requestFocus()
        delay(40)
        // A second hide 40 ms later catches a keyboard that opened because of the focus request.
        focusCtl?.hide()
    }

    // При докосване на полето скриваме софтуерната клавиатура.
    LaunchedEffect(credInteraction, scannerMode, state.step) {
        if (state.step != SwitchUserStep.ENTER_CREDENTIAL) return@LaunchedEffect
        if (scannerMode == "none") return@LaunchedEffect
        // The collection suspends for the life of the effect and is cancelled when the step or
        // mode changes.
        credInteraction.interactions.collect { interaction ->
            if (interaction is PressInteraction.Release) {
                focusCtl?.hide()
            }
        }
    }

    // Авто-вход при завършен сканиран кредендиъл — само в builtin клавиатурен режим.
    LaunchedEffect(state.credential, scannerMode, state.step) {
        if (state.step != SwitchUserStep.ENTER_CREDENTIAL) return@LaunchedEffect
        // applying is not a key, so a request that is pending when the text settles simply skips
        // this run.
        if (state.applying) return@LaunchedEffect
        if (scannerMode != "builtin") return@LaunchedEffect
        val normalized = normalizeCredentialInput(state.credential)
        // Fewer than four characters never auto-submit, so typing a short value by hand does not
        // send it.
        if (normalized.length < 4) return@LaunchedEffect
        // Each new character restarts this effect and cancels the pending delay. For input
        // "123456" arriving quickly, only the last run survives 320 ms, and that run submits.
        delay(320)
        // After the delay the value is checked again, and the run stops if the text changed in the
        // meantime.
        if (normalizeCredentialInput(state.credential) != normalized) return@LaunchedEffect
        submitCredential.value()
    }

    // This is -1 when missing. It disables Continue for the already active user and is passed to
    // the row builder.
    val userId = prefs.getInt("user_id", -1)
    val title = when (state.step) {
        SwitchUserStep.SELECT_USER -> "Смяна на потребител"
        SwitchUserStep.ENTER_CREDENTIAL -> "Потвърждение"
    }

    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A blank object name is shown as a dash.
                val obj = prefs.getString("object_name", "") ?: ""
                Text(
                    "Обект: ${obj.ifBlank { "—" }}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                when (state.step) {
                    SwitchUserStep.SELECT_USER -> {
                        if (state.loading) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.size(10.dp))
                                Text("Зареждане на потребители…", style = MaterialTheme.typography.bodySmall)
                            }
                        } else {
                            // An error with an empty list means opening or loading failed, so only
                            // the error is shown; with a loaded list, an error appears below the
                            // rows instead.
                            if (state.error != null && state.list.isEmpty()) {
                                Text(
                                    state.error ?: "",
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            } else if (state.list.isEmpty()) {
                                Text("Няма потребители с право да работят в обекта.", style = MaterialTheme.typography.bodySmall)
                            } else {
                                LazyColumn(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(max = 360.dp),
                                    verticalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    // Each index of the list is rendered through the same row
                                    // builder.
                                    val userRow = UserListItem(state.list, state, userId)
                                    items(state.list.size) { index -> userRow(this, index) }
                                }
                                state.error?.let { err ->
                                    Text(
                                        err,
                                        color = MaterialTheme.colorScheme.error,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }

                    SwitchUserStep.ENTER_CREDENTIAL -> {
                        // Uses the fallback name when the selected user has a blank name.
                        val name = selectedUserName(state)
                        Text(name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "Въведете парола или сканирайте QR/баркод (Потребител -> Карта №).",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        val credValue = state.credential
                        // The flag turns true on every change and false 450 ms after the last one,
                        // and it turns false at once when the field is emptied.
                        val lastCharPeek = remember { mutableStateOf(false) }
                        LaunchedEffect(credValue) {
                            if (credValue.isEmpty()) {
                                lastCharPeek.value = false
                            } else {
                                lastCharPeek.value = true
                                delay(450)
                                lastCharPeek.value = false
                            }
                        }
                        // A new transformation is built only when the flag flips, not on every
                        // keystroke.
                        val credVisual = remember(lastCharPeek.value) {
                            LastCharBriefRevealTransformation(lastCharPeek.value)
                        }
                        OutlinedTextField(
                            value = credValue,
                            onValueChange = { v -> state.credential = v },
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(
                                    if (scannerMode != "none") {
                                        // The requester is attached only when the mode is not
                                        // "none", which matches the focus effect that returns
                                        // early in that mode.
                                        Modifier.focusRequester(credFocusRequester)
                                    } else {
                                        Modifier
                                    }
                                )
                                .onFocusChanged { fs ->
                                    if (fs.isFocused && focusCredentialForBuiltin.value && scannerMode != "none") {
                                        // Clearing the flag means later manual focus, such as a
                                        // tap, does not hide the keyboard through this path.
                                        focusCredentialForBuiltin.value = false
                                        focusCtl?.hide()
                                    }
                                },
                            visualTransformation = credVisual,
                            singleLine = true,
                            label = { Text("Парола / карта / баркод") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = { submitCredential.value() },
                                onGo = { submitCredential.value() }
                            ),
                            trailingIcon = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The camera icon shows in every scanner mode.
                                    IconButton(
                                        onClick = {
                                            startCamera()
                                        }
                                    ) {
                                        Icon(Icons.Filled.QrCodeScanner, contentDescription = "Сканирай код за вход")
                                    }
                                    // The clear button appears only when there is text to clear.
                                    if (credValue.isNotEmpty()) {
                                        IconButton(onClick = { state.credential = "" }, content = ComposableSingletons_SwitchUserDialogKt.lambda_clearIcon)
                                    }
                                }
                            },
                            interactionSource = credInteraction,
                            enabled = true
                        )
                        // Scanner errors from camera permission, the Bluetooth reader or a missing
                        // activity are shown apart from the server error below.
                        btScannerError.value?.let { err ->
                            Text(
                                err,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        state.error?.let { err ->
                            Text(
                                err,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            when (state.step) {
                SwitchUserStep.SELECT_USER -> {
                    // Continue needs a loaded, non-empty list and a selection other than the
                    // current user, so with userId 5, selecting user 5 keeps it disabled. Clicking
                    // it clears the old error and credential before moving to the next step.
                    TextButton(
                        onClick = {
                            state.error = null
                            state.credential = ""
                            state.step = SwitchUserStep.ENTER_CREDENTIAL
                        },
                        enabled = !state.applying &&
                            state.selectedId != null &&
                            state.selectedId != userId &&
                            !state.loading &&
                            state.list.isNotEmpty()
                    ) { Text("Продължи") }
                }

                SwitchUserStep.ENTER_CREDENTIAL -> {
                    TextButton(
                        onClick = { submitCredential.value() },
                        enabled = !state.applying && normalizeCredentialInput(state.credential).isNotEmpty()
                    ) {
                        // While applying, the button shows a spinner and the text "Вход…" in place
                        // of its label.
                        if (state.applying) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.size(8.dp))
                            Text("Вход…")
                        } else {
                            Text("Вход")
                        }
                    }
                }
            }
        },
        dismissButton = {
            when (state.step) {
                SwitchUserStep.SELECT_USER -> {
                    // Disabled while applying, which matches the guard in dismiss.
                    TextButton(onClick = { state.show = false }, enabled = !state.applying, content = ComposableSingletons_SwitchUserDialogKt.lambda_deny)
                }

                SwitchUserStep.ENTER_CREDENTIAL -> {
                    TextButton(
                        onClick = {
                            if (!state.applying) {
                                // Going back changes the step, which also stops the Bluetooth
                                // reader through the effect keyed on the step.
                                state.step = SwitchUserStep.SELECT_USER
                                state.credential = ""
                                state.error = null
                                // Both errors and the credential are cleared, so the selection
                                // step starts without old messages.
                                btScannerError.value = null
                            }
                        },
                        enabled = !state.applying,
                        content = ComposableSingletons_SwitchUserDialogKt.lambda_back
                    )
                }
            }
        }
    )
}
