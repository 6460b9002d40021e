/*
 * Builds the settings block for the fiscal device, with a Bluetooth picker for paired devices. The
 * configuration is kept in one remembered state value, loaded from FiscalDevicePreferences. Every
 * edit goes through the local persist function, which normalizes the value, saves it, writes it
 * back into that state and notifies the caller. When no configuration exists, a single button
 * creates a default one. Otherwise the block shows, in order: brand and model menus, communication
 * chips, the fields for the chosen connection, operator credentials, paper width, a summary line
 * and a remove button. The Bluetooth picker checks for a runtime permission on Android 12 and
 * later before it lists bonded devices.
 */
package com.lanlavo.fastsale.ui.screens

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lanlavo.fastsale.util.FiscalDevicePreferences
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalBridgeDefaults
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceCatalog
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalPrintColumnsPolicy

/**
 * Lets the user edit the stored fiscal configuration in place. onConfigChanged runs after every
 * save, including removal, so the caller can reload whatever depends on the device.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FiscalDeviceSettingsSection(
    onConfigChanged: () -> Unit = {},
) {
    val context = LocalContext.current
    // Uses plain remember with no key, so the configuration is read from preferences only when the
    // section enters composition. From then on, this state is the source the UI reads.
    var fiscalConfig by remember { mutableStateOf(FiscalDevicePreferences.load(context)) }
    var brandMenuExpanded by remember { mutableStateOf(false) }
    var modelMenuExpanded by remember { mutableStateOf(false) }

    // Sends every change through one path. A non-null config passes through normalizeConfig first,
    // and the normalized value is both saved and shown, so the screen matches storage. Null is
    // passed to save unchanged, which clears the device. The callback fires last, after the state
    // is updated. Each keystroke in the text fields below calls this, so edits are saved character
    // by character.
    fun persist(config: FiscalDeviceConfig?) {
        val saveConfig = config?.let(FiscalBridgeDefaults::normalizeConfig)
        FiscalDevicePreferences.save(context, saveConfig)
        fiscalConfig = saveConfig
        onConfigChanged()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Фискално устройство",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "Отделно от термо принтера. Поддържа Bluetooth, LAN и FastBridge (COM на Windows).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Takes a snapshot of the state for branching and rendering. The click and edit lambdas
        // below read fiscalConfig again, so they act on the latest value rather than the one
        // captured here.
        when (val config = fiscalConfig) {
            // With no configuration, offers to create one: Datecs, the first catalog model for
            // that brand, Bluetooth and an empty address. first() throws if the catalog lists no
            // Datecs models.
            null -> Button(
                onClick = {
                    val defaultBrand = FiscalBrand.DATECS
                    persist(
                        FiscalDeviceConfig(
                            brand = defaultBrand,
                            modelId = FiscalDeviceCatalog.modelsForBrand(defaultBrand).first().id,
                            communicationType = FiscalCommunicationType.BLUETOOTH,
                            address = "",
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Изберете фискално устройство")
            }

            else -> {
                val brand = config.brand
                // Keyed on brand, so the model list is rebuilt only when the brand changes, not on
                // every keystroke elsewhere.
                val models = remember(brand) { FiscalDeviceCatalog.modelsForBrand(brand) }
                val commType = config.communicationType
                // The paper-width controls depend on the brand, while the 79 mm option depends on
                // the selected model.
                val showPaperWidth = FiscalPrintColumnsPolicy.supportsPaperWidthSetting(brand)
                val supportsWidePaper = FiscalPrintColumnsPolicy.supportsWidePaper(config.modelId)
                // Only the placeholder port differs by brand: 8000 for Eltrade and Tremol, 3999
                // for every other brand.
                val lanPlaceholder = when (brand) {
                    FiscalBrand.ELTRADE,
                    FiscalBrand.TREMOL,
                    -> "192.168.1.100:8000"

                    else -> "192.168.1.100:3999"
                }
                // The supporting text under the LAN address field, chosen per brand, with a
                // generic IP:port hint as the fallback.
                val lanHint = when (brand) {
                    FiscalBrand.ELTRADE -> {
                        "Eltrade директно LAN: порт от менюто на ФУ (често 8000 или 9100). " +
                            "Bluetooth: сдвоете устройството и изберете MAC."
                    }

                    FiscalBrand.TREMOL -> {
                        "Tremol ZFP LAN: порт от настройките на ФУ (често 8000 или 9100). " +
                            "Bluetooth: сдвоете устройството и изберете MAC."
                    }

                    FiscalBrand.DATECS -> {
                        "Datecs LAN: 3999 (стандарт) или 4999 (DP-25X — вижте LANport_fpCommands на устройството)"
                    }

                    else -> "IP:Порт на фискалното устройство"
                }

                // Read-only anchor: the field only opens the menu and cannot be typed into.
                ExposedDropdownMenuBox(
                    expanded = brandMenuExpanded,
                    onExpandedChange = { brandMenuExpanded = it },
                ) {
                    OutlinedTextField(
                        value = brand.displayName,
                        onValueChange = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
                        readOnly = true,
                        label = { Text("Марка") },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(brandMenuExpanded)
                        },
                    )
                    ExposedDropdownMenu(
                        expanded = brandMenuExpanded,
                        onDismissRequest = { brandMenuExpanded = false },
                    ) {
                        // Every catalog brand is listed. Brands that are not integrationReady
                        // appear disabled, with "(скоро)" added to their name.
                        FiscalDeviceCatalog.allBrands().forEach { entry ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        if (entry.integrationReady) entry.displayName
                                        else "${entry.displayName} (скоро)",
                                    )
                                },
                                onClick = {
                                    brandMenuExpanded = false
                                    val defaultModel = FiscalDeviceCatalog.modelsForBrand(entry).firstOrNull()
                                    val current = fiscalConfig ?: return@DropdownMenuItem
                                    val withBrand = current.copy(
                                        brand = entry,
                                        modelId = defaultModel?.id ?: "",
                                    )
                                    val branded = if (entry == FiscalBrand.ELTRADE) {
                                        // Eltrade gets its brand defaults after the brand and
                                        // model are swapped in, so those defaults see the new
                                        // model id. If a brand has no models, modelId becomes an
                                        // empty string.
                                        FiscalBridgeDefaults.applyEltradeBrandDefaults(withBrand)
                                    } else {
                                        withBrand
                                    }
                                    // Models without wide paper support fall back to 56 mm.
                                    persist(
                                        if (!FiscalPrintColumnsPolicy.supportsWidePaper(branded.modelId)) {
                                            // Example: picking a brand whose first model fails
                                            // supportsWidePaper while 79 mm was stored resets the
                                            // width to 56. If the new model supports wide paper,
                                            // the stored width is kept.
                                            branded.copy(paperWidthMm = 56)
                                        } else {
                                            branded
                                        },
                                    )
                                },
                                enabled = entry.integrationReady,
                            )
                        }
                    }
                }

                ExposedDropdownMenuBox(
                    expanded = modelMenuExpanded,
                    onExpandedChange = { modelMenuExpanded = it },
                ) {
                    // Shows a prompt when config.model yields null, for example after switching to
                    // a brand with no catalog models, where modelId is empty.
                    OutlinedTextField(
                        value = config.model?.displayName ?: "Изберете модел",
                        onValueChange = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
                        readOnly = true,
                        label = { Text("Модел") },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(modelMenuExpanded)
                        },
                    )
                    ExposedDropdownMenu(
                        expanded = modelMenuExpanded,
                        onDismissRequest = { modelMenuExpanded = false },
                    ) {
                        // Choosing a model keeps the brand and connection settings and applies the
                        // same 56 mm fallback as a brand change.
                        models.forEach { model ->
                            DropdownMenuItem(
                                text = { Text(model.displayName) },
                                onClick = {
                                    modelMenuExpanded = false
                                    val current = fiscalConfig ?: return@DropdownMenuItem
                                    val withModel = current.copy(modelId = model.id)
                                    // Models without wide paper support fall back to 56 mm.
                                    persist(
                                        if (!FiscalPrintColumnsPolicy.supportsWidePaper(model.id)) {
                                            withModel.copy(paperWidthMm = 56)
                                        } else {
                                            withModel
                                        },
                                    )
                                },
                            )
                        }
                    }
                }

                // Scrolls sideways so the three chips stay on one line on narrow screens.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                        selected = commType == FiscalCommunicationType.BLUETOOTH,
                        onClick = {
                            fiscalConfig?.let {
                                // Only the connection type changes, so a previously entered
                                // address or name is carried over.
                                persist(it.copy(communicationType = FiscalCommunicationType.BLUETOOTH))
                            }
                        },
                        label = { Text("Bluetooth") },
                    )
                    FilterChip(
                        selected = commType == FiscalCommunicationType.LAN,
                        onClick = {
                            fiscalConfig?.let {
                                persist(it.copy(communicationType = FiscalCommunicationType.LAN))
                            }
                        },
                        label = { Text("LAN") },
                    )
                    FilterChip(
                        selected = commType == FiscalCommunicationType.BRIDGE,
                        onClick = {
                            fiscalConfig?.let {
                                // Switching to FastBridge uses withBridgeDefaults instead of a
                                // plain copy, so the bridge-specific fields get their defaults
                                // filled in.
                                persist(FiscalBridgeDefaults.withBridgeDefaults(it))
                            }
                        },
                        label = { Text("FastBridge") },
                    )
                }

                // Chooses the fields from the snapshot's connection type, so they switch as soon
                // as a chip is persisted.
                when (commType) {
                    FiscalCommunicationType.BLUETOOTH -> {
                        // Selecting a paired device stores both its name, as displayName, and its
                        // MAC address.
                        FiscalBluetoothPairedDevicePicker(
                            selectedAddress = fiscalConfig?.address ?: "",
                            onSelect = { name, address ->
                                fiscalConfig?.let {
                                    persist(it.copy(displayName = name, address = address))
                                }
                            },
                        )
                    }

                    FiscalCommunicationType.LAN -> {
                        // The name and address are saved verbatim on each change. Nothing here
                        // checks the IP:port format.
                        OutlinedTextField(
                            value = fiscalConfig?.displayName ?: "",
                            onValueChange = { name ->
                                fiscalConfig?.let { persist(it.copy(displayName = name)) }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Име") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = fiscalConfig?.address ?: "",
                            onValueChange = { addr ->
                                fiscalConfig?.let { persist(it.copy(address = addr)) }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Адрес") },
                            placeholder = { Text(lanPlaceholder) },
                            supportingText = { Text(lanHint) },
                            singleLine = true,
                        )
                    }

                    FiscalCommunicationType.BRIDGE -> {
                        // A blank stored host is displayed as the default host string. The stored
                        // value stays blank until the field is edited, and then the edited version
                        // of the shown text is saved.
                        OutlinedTextField(
                            value = fiscalConfig?.bridgeHost?.ifBlank { "192.168.0.10:17880" } ?: "192.168.0.10:17880",
                            onValueChange = { host ->
                                fiscalConfig?.let { persist(it.copy(bridgeHost = host)) }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Хост") },
                            placeholder = { Text("192.168.0.10:17880") },
                            singleLine = true,
                        )
                        // Only the digits are shown, with "COM" added as a visual prefix.
                        // comPortFromDigits turns the typed digits back into the stored port
                        // value, so the prefix is never typed.
                        OutlinedTextField(
                            value = FiscalBridgeDefaults.comPortDigits(fiscalConfig?.bridgeComPort ?: ""),
                            onValueChange = { raw ->
                                fiscalConfig?.let {
                                    persist(
                                        it.copy(
                                            bridgeComPort = FiscalBridgeDefaults.comPortFromDigits(raw),
                                        ),
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("COM порт") },
                            placeholder = { Text("3") },
                            prefix = { Text("COM") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,
                            ),
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = fiscalConfig?.bridgeBaudRate?.toString() ?: "",
                            onValueChange = { raw ->
                                fiscalConfig?.let {
                                    // Non-digits are dropped before parsing. Example: "96a00"
                                    // becomes 9600. An empty result, or one too large for Int such
                                    // as "99999999999", falls back to 115200, so clearing the
                                    // field shows 115200 again straight away.
                                    persist(
                                        it.copy(
                                            bridgeBaudRate = raw.filter { c -> c.isDigit() }.toIntOrNull()
                                                ?: 115200,
                                        ),
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Baud rate") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                            ),
                            singleLine = true,
                        )
                    }
                }

                // The operator number and password are saved exactly as typed, with no trimming or
                // validation here.
                OutlinedTextField(
                    value = fiscalConfig?.operatorNumber ?: "",
                    onValueChange = { v ->
                        fiscalConfig?.let { persist(it.copy(operatorNumber = v)) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Номер на оператор") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = fiscalConfig?.operatorPassword ?: "",
                    onValueChange = { v ->
                        fiscalConfig?.let { persist(it.copy(operatorPassword = v)) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Парола на оператор") },
                    singleLine = true,
                )

                // The paper controls appear only for brands that FiscalPrintColumnsPolicy marks as
                // supporting a width setting.
                if (showPaperWidth) {
                    Text(
                        text = "Ширина на хартия",
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Any stored width other than 79 counts as 56 mm here, so an unexpected
                        // value still shows one chip as selected.
                        FilterChip(
                            selected = config.paperWidthMm != 79,
                            onClick = { fiscalConfig?.let { persist(it.copy(paperWidthMm = 56)) } },
                            label = { Text("56 mm") },
                        )
                        // The 79 mm chip is offered only for wide-paper models. Brand and model
                        // changes have already forced 56 for the others.
                        if (supportsWidePaper) {
                            FilterChip(
                                selected = config.paperWidthMm == 79,
                                onClick = { fiscalConfig?.let { persist(it.copy(paperWidthMm = 79)) } },
                                label = { Text("79 mm") },
                            )
                        }
                    }
                    // Shows the column hint for the current model id, taken from the print policy.
                    Text(
                        text = FiscalPrintColumnsPolicy.columnsHintForModel(config.modelId),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // A note, shown only for wide-paper models, that picking 56 mm is right when
                    // the device has been set up for 57 mm paper.
                    if (supportsWidePaper) {
                        Text(
                            text = "Ако ФУ с 79 mm лента е настроено в сервизния софтуер да работи с 57 mm хартия, изберете 56 mm (57 mm).",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // The summary line appears only once the config reports isConfigured.
                config.takeIf { it.isConfigured }?.let { configured ->
                    Text(
                        text = configured.summaryLine(),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Removing saves null, which brings back the create button on the next
                // recomposition.
                OutlinedButton(
                    onClick = { persist(null) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Отстрани")
                }
            }
        }
    }
}

/**
 * Lists bonded Bluetooth devices for selection and requests the Bluetooth permission when it is
 * missing. It reports only name and address through onSelect and keeps no selection state of its
 * own.
 */
@Composable
private fun FiscalBluetoothPairedDevicePicker(
    selectedAddress: String,
    onSelect: (name: String, address: String) -> Unit,
) {
    val context = LocalContext.current
    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S) onward, so older versions
    // start out treated as granted.
    var hasPermission by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT,
                ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // The permission result updates hasPermission, which is a key of the paired list below, so
    // granting access rebuilds the list.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> hasPermission = granted }

    // Recomputed only when the permission flag or context changes. Devices paired while this
    // picker is on screen do not appear until one of those keys changes or the picker leaves and
    // re-enters composition.
    val paired = remember(hasPermission, context) {
        // Without the permission on Android 12 or later, reading bonded devices would throw, so
        // the list stays empty and the permission prompt is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission) {
            emptyList()
        } else {
            try {
                // A missing manager or adapter, as on hardware without Bluetooth, results in an
                // empty list.
                val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
                val adapter: BluetoothAdapter? = bluetoothManager?.adapter
                adapter?.bondedDevices?.map { device: BluetoothDevice ->
                    val name = device.name ?: "Bluetooth устройство"
                    name to device.address
                }?.sortedBy { it.first } ?: emptyList()
            } catch (_: SecurityException) {
                emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Сдвоете фискалното устройство от настройките на Android, после изберете от списъка.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        when {
            // The permission prompt is shown only when the list is empty because access is missing
            // on Android 12 or later.
            paired.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission -> {
                Text(
                    text = "Нужно е Bluetooth разрешение.",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = {
                        permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                    },
                ) {
                    Text("Разреши")
                }
            }

            // The list is empty for another reason: no bonded devices, no adapter or a read error.
            paired.isEmpty() -> {
                Text(
                    text = "Няма сдвоени Bluetooth устройства.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            else -> {
                Text(
                    text = "Избери сдвоено Bluetooth устройство:",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The height is capped so that a long device list scrolls inside its border
                // instead of stretching the settings page.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 220.dp)
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    // Rows are keyed by MAC address, so each row keeps its identity when the list
                    // is re-sorted.
                    items(paired, key = { it.second }) { (name, address) ->
                        val selected = address == selectedAddress
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(name, address) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The weight gives the text all the remaining width, which keeps the
                            // check mark at the end and ellipsizes long names.
                            Column(modifier = Modifier.weight(1f, fill = true)) {
                                Text(
                                    text = name,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    text = address,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            if (selected) {
                                Text(
                                    text = "✓",
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                    }
                }
            }
        }
        // A saved address that is no longer among the paired devices is still shown.
        if (selectedAddress.isNotBlank() && paired.none { it.second == selectedAddress }) {
            // This also covers the case of a missing permission: the list is then empty, so any
            // stored address is displayed here.
            Text(
                text = "Запазен адрес: $selectedAddress",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
