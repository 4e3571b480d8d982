package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonSuggestAppendDropdown
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.SupplierModel

/**
 * Item master form. All state is hoisted to the caller, and this function only reads it and writes
 * it back. Saving, deleting, code generation and lookup run as the suspend callbacks, launched on
 * scope. Keyboard Next walks Nama → HPP → Harga → … → Satuan, and Done on Satuan saves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangScreenContent(
    snackbarHostState: SnackbarHostState,
    isWideScreen: State<Boolean>,
    focusNama: FocusRequester,
    barang: MutableState<BarangModel>,
    focusHarga: FocusRequester,
    sessionManager: SessionManager,
    scope: CoroutineScope,
    deleteBarang: suspend () -> Unit,
    focusJenis: FocusRequester,
    jenisSearchValue: MutableState<TextFieldValue>,
    listJenis: MutableState<List<JenisModel>>,
    showCariDialog: MutableState<Boolean>,
    focusKode: FocusRequester,
    showAddJenisModal: MutableState<Boolean>,
    getNum: suspend () -> Unit,
    checkBarang: suspend () -> Unit,
    showScanner: MutableState<Boolean>,
    isLoadingNum: MutableState<Boolean>,
    focusHPP: FocusRequester,
    showCalcHarga: MutableState<Boolean>,
    showCalcPPN: MutableState<Boolean>,
    focusHargaGrosir: FocusRequester,
    isEdit: MutableState<Boolean>,
    showAdditionalPrices: MutableState<Boolean>,
    customerTypes: MutableState<List<CustomerTypeEntity>>,
    additionalPrices: MutableState<Map<String, Double>>,
    focusDisc: FocusRequester,
    focusStok: FocusRequester,
    focusSatuan: FocusRequester,
    saveBarang: suspend () -> Unit,
    listLokasi: MutableState<List<String>>,
    lokasi: MutableState<String?>,
    stokAwal: MutableDoubleState,
    supplierSearchValue: MutableState<TextFieldValue>,
    listSupplier: MutableState<List<SupplierModel>>,
    resetBarang: () -> Unit,
    focusSimpan: FocusRequester,
    showMultiPrice: MutableState<Boolean>,
    showVarian: MutableState<Boolean>,
    showBarcodeDialog: MutableState<Boolean>,
    onSelectBarang: (BarangModel) -> Unit,
    searchBarangText: MutableState<TextFieldValue>,
    filteredBarang: MutableState<List<BarangModel>>,
    stockMap: MutableState<Map<String, Double>>,
    toastLevel: MutableState<String?>
) {
    // The Box lets the SnackbarHost overlay the bottom of the form and list instead of taking
    // space in the Row.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {

        Row(
            modifier = Modifier
                .fillMaxSize(),
            horizontalArrangement = Arrangement.Start
        ) {
            // The form takes weight 0.45 next to the list's 0.55 in wide mode, and the full width
            // otherwise.
            Column(
                modifier = Modifier
                    .weight(if (isWideScreen.value) 0.45f else 1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                )
                {
                    // If the typed text matches a jenis name, ignoring case, the list's spelling
                    // is stored. Otherwise the raw text is stored, so a name not yet in listJenis
                    // can still be saved.
                    CommonSuggestAppendDropdown(
                        value = jenisSearchValue.value,
                        onValueChange = { newValue ->
                            jenisSearchValue.value = newValue
                            val jenis = listJenis.value.find { it.nama.equals(newValue.text, ignoreCase = true) }
                            barang.value = barang.value.copy(jenis = jenis?.nama ?: newValue.text)
                        },
                        label = "Jenis",
                        items = listJenis.value.map { it.nama ?: "" },
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { state ->
                                if (state.isFocused) {
                                    // Selects the whole text on focus, so typing replaces the
                                    // current jenis instead of appending to it.
                                    val current = jenisSearchValue.value
                                    jenisSearchValue.value = current.copy(selection = TextRange(0, current.text.length))
                                }
                            }
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.F2) {
                                    // Returning true consumes F2 so the field never receives it.
                                    // Every other key returns false and passes through.
                                    showCariDialog.value = true
                                    true
                                } else {
                                    false
                                }
                            },
                        requester = focusJenis,
                        onSuggestionClick = {
                            if (AppState.isHardwareKeyboardAvailable()) {
                                // Focus only jumps to Kode when a hardware keyboard is present. On
                                // touch-only input, focus stays on Jenis.
                                focusKode.requestFocus()
                            }
                        }
                    )
                    CommonIconButton(
                        icon = Icons.Default.Add,
                        onClick = { showAddJenisModal.value = true },
                        modifier = Modifier.padding(top = 8.dp),
                        size = 40.dp
                    )
                }

                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CommonCompactOutlinedInput(
                        value = barang.value.kode,
                        onValueChange = { barang.value = barang.value.copy(kode = it) },
                        label = "Kode Barang",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusKode)
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.F2) {
                                    // F2 on Kode opens the same search dialog as on Jenis. The
                                    // true return stops the key from reaching the text field.
                                    showCariDialog.value = true
                                    true
                                } else {
                                    false
                                }
                            },
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Search
                        ),
                        keyboardActions = KeyboardActions(
                            onSearch = {
                                scope.launch {
                                    // A blank kode asks getNum for a new code. Any other kode goes
                                    // to checkBarang. In both cases focus moves to Nama only after
                                    // the suspend call returns.
                                    if (barang.value.kode.isBlank()) {
                                        getNum()
                                    } else {
                                        checkBarang()
                                    }
                                    focusNama.requestFocus()
                                }
                            }
                        ),
                        trailingIcon = {
                            Row {
                                // The camera scanner is offered only in the narrow layout. The
                                // search button is always shown.
                                if (!isWideScreen.value) {
                                    IconButton(onClick = { showScanner.value = true }) {
                                        Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan")
                                    }
                                }
                                IconButton(onClick = { showCariDialog.value = true }) {
                                    Icon(Icons.Default.Search, contentDescription = "Cari")
                                }
                            }
                        },
                        selectAllOnFocus = true
                    )
                    // The button is disabled while isLoadingNum is true, so taps during a running
                    // getNum do not start another.
                    CommonCompactButton(
                        text = "AUTO",
                        onClick = {
                            scope.launch {
                                // Focus moves to Nama after the generated code is in place.
                                getNum()
                                focusNama.requestFocus()
                            }
                        },
                        modifier = Modifier
                            .padding(top = 8.dp),
                        icon = Icons.Default.Tag,
                        isLoading = isLoadingNum.value,
                        enabled = !isLoadingNum.value
                    )
                }

                Spacer(Modifier.height(8.dp))

                CommonCompactOutlinedInput(
                    value = barang.value.nama ?: "",
                    onValueChange = { barang.value = barang.value.copy(nama = it) },
                    label = "Nama Barang",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusNama),
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = {
                            focusHPP.requestFocus()
                        }
                    ),
                    selectAllOnFocus = true
                )

                Spacer(Modifier.height(8.dp))

                // Wide and narrow layouts declare the same fields with the same FocusRequesters.
                // Only one branch is composed at a time, so each requester is attached to one
                // node.
                if (isWideScreen.value) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // HPP is displayed through toLong(), so any fraction is cut off:
                            // 1500.75 shows as 1500. Empty or non-numeric text sets hpp to null.
                            // The thousand separators come from the visual transformation only, so
                            // the raw text stays plain digits.
                            CommonCompactOutlinedInput(
                                value = barang.value.hpp?.toLong()?.toString() ?: "",
                                onValueChange = {
                                    barang.value = barang.value.copy(hpp = it.toDoubleOrNull())
                                },
                                label = "HPP",
                                modifier = Modifier
                                    .weight(1f)
                                    .focusRequester(focusHPP),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Next
                                ),
                                keyboardActions = KeyboardActions(onNext = { focusHarga.requestFocus() }),
                                visualTransformation = ThousandSeparatorTransformation(),
                                textAlign = TextAlign.End,
                                selectAllOnFocus = true
                            )

                            Row(
                                modifier = Modifier.padding(top = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CommonIconButton(
                                    icon = Icons.Default.Calculate,
                                    onClick = { showCalcHarga.value = true },
                                    contentDescription = "Calc Harga",
                                    tint = MaterialTheme.colorScheme.tertiary
                                )
                                CommonIconButton(
                                    icon = Icons.Default.Functions,
                                    onClick = { showCalcPPN.value = true },
                                    contentDescription = "Calc PPN",
                                    tint = MaterialTheme.colorScheme.secondary
                                )
                            }
                        }
                        // HARGA (Weight 1)
                        CommonCompactOutlinedInput(
                            value = barang.value.harga?.toLong()?.toString() ?: "",
                            onValueChange = {
                                barang.value = barang.value.copy(harga = it.toDoubleOrNull())
                            },
                            label = "Harga Jual",
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusHarga),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next
                            ),
                            keyboardActions = KeyboardActions(onNext = { focusHargaGrosir.requestFocus() }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End,
                            selectAllOnFocus = true
                        )
                    }

                    Spacer(Modifier.height(8.dp))

                    // Extra per-customer-type prices appear only when editing an existing item.
                    if (isEdit.value) {
                        val priceLabel = if (showAdditionalPrices.value) {
                            "Sembunyikan Harga Lainnya"
                        } else {
                            "Tampilkan Harga Lainnya"
                        }
                        CommonCompactOutlinedButton(
                            text = priceLabel,
                            onClick = { showAdditionalPrices.value = !showAdditionalPrices.value }
                        )

                        // Nothing is listed while the toggle is off or customerTypes is empty. A
                        // list holding only default types shows the spacer and no rows.
                        if (showAdditionalPrices.value && customerTypes.value.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            // Only customer types with isDefault == 0 get an extra price row. The
                            // default type is priced by Harga Jual.
                            val nonDefaultTypes = customerTypes.value.filter { it.isDefault == 0 }

                            for (ct in nonDefaultTypes) {
                                // A type with no map entry reads as 0.0. At 393, 0.0 is shown as
                                // an empty field, so a stored zero and a missing price look the
                                // same.
                                val existingHarga = additionalPrices.value[ct.nama] ?: 0.0

                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = ct.nama,
                                        modifier = Modifier.width(120.dp),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    CommonCompactOutlinedInput(
                                        value = if (existingHarga == 0.0) "" else existingHarga.toLong().toString(),
                                        onValueChange = { value ->
                                            additionalPrices.value = additionalPrices.value + (ct.nama to (value.toDoubleOrNull() ?: 0.0))
                                        },
                                        label = "Harga",
                                        modifier = Modifier.weight(1f),
                                        keyboardOptions = KeyboardOptions(
                                            keyboardType = KeyboardType.Number,
                                            imeAction = ImeAction.Next
                                        ),
                                        visualTransformation = ThousandSeparatorTransformation(),
                                        textAlign = TextAlign.End,
                                        selectAllOnFocus = true
                                    )
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Markup is measured against HPP, not against the selling price. For
                        // example, HPP 8000 and Harga 10000 give (2000 / 8000) * 100 = 25. If
                        // Harga is below HPP the result is negative. The hpp != 0.0 check prevents
                        // division by zero, and the field stays empty when either price is null.
                        val marginPercent = barang.value.let {
                            if (it.harga != null && it.hpp != null && it.hpp != 0.0) {
                                val margin = ((it.harga!! - it.hpp!!) / it.hpp!!) * 100
                                margin.formatThousandSeparator()
                            } else ""
                        }

                        // Derived and read-only. The no-op onValueChange keeps the markup from
                        // being edited directly.
                        CommonCompactOutlinedInput(
                            value = marginPercent,
                            onValueChange = {},
                            label = "Margin (%)",
                            modifier = Modifier.weight(1f),
                            readOnly = true,
                            textAlign = TextAlign.End,
                        )

                        // Discount is shown truncated to a whole number. Empty or non-numeric text
                        // sets disc to null.
                        CommonCompactOutlinedInput(
                            value = barang.value.disc?.toLong()?.toString() ?: "",
                            onValueChange = { barang.value = barang.value.copy(disc = it.toDoubleOrNull()) },
                            label = "Discount (%)",
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusDisc),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = { focusStok.requestFocus() }),
                            textAlign = TextAlign.End,
                            selectAllOnFocus = true
                        )
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Same HPP binding as the wide layout: the display truncates to a whole
                        // number, and unparseable text sets hpp to null.
                        CommonCompactOutlinedInput(
                            value = barang.value.hpp?.toLong()?.toString() ?: "",
                            onValueChange = {
                                barang.value = barang.value.copy(hpp = it.toDoubleOrNull())
                            },
                            label = "HPP",
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusHPP),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next
                            ),
                            keyboardActions = KeyboardActions(onNext = { focusHarga.requestFocus() }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End,
                            selectAllOnFocus = true
                        )

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CommonIconButton(
                                icon = Icons.Default.Calculate,
                                onClick = { showCalcHarga.value = true },
                                contentDescription = "Calc Harga",
                                tint = MaterialTheme.colorScheme.primary,
                                size = 48.dp,
                                padding = 12.dp
                            )
                            CommonIconButton(
                                icon = Icons.Default.Receipt,
                                onClick = { showCalcPPN.value = true },
                                contentDescription = "Calc PPN",
                                tint = MaterialTheme.colorScheme.secondary,
                                size = 48.dp,
                                padding = 12.dp
                            )
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    // In the narrow layout Next on Harga goes to Disc. The wide layout sends it to
                    // focusHargaGrosir instead.
                    CommonCompactOutlinedInput(
                        value = barang.value.harga?.toLong()?.toString() ?: "",
                        onValueChange = {
                            barang.value = barang.value.copy(harga = it.toDoubleOrNull())
                        },
                        label = "Harga Jual",
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusHarga),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(onNext = { focusDisc.requestFocus() }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End,
                        selectAllOnFocus = true
                    )

                    Spacer(Modifier.height(8.dp))

                    // Same edit-only extra prices as the wide layout, behind a filled button
                    // instead of an outlined one.
                    if (isEdit.value) {
                        val priceLabel = if (showAdditionalPrices.value) {
                            "Sembunyikan Harga Lainnya"
                        } else {
                            "Tampilkan Harga Lainnya"
                        }
                        CommonCompactButton(
                            text = priceLabel,
                            onClick = { showAdditionalPrices.value = !showAdditionalPrices.value }
                        )

                        if (showAdditionalPrices.value && customerTypes.value.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            val nonDefaultTypes = customerTypes.value.filter { it.isDefault == 0 }

                            for (ct in nonDefaultTypes) {
                                val existingHarga = additionalPrices.value[ct.nama] ?: 0.0

                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = ct.nama,
                                        modifier = Modifier.width(120.dp),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    CommonCompactOutlinedInput(
                                        value = if (existingHarga == 0.0) "" else existingHarga.toLong().toString(),
                                        onValueChange = { value ->
                                            additionalPrices.value = additionalPrices.value + (ct.nama to (value.toDoubleOrNull() ?: 0.0))
                                        },
                                        label = "Harga",
                                        modifier = Modifier.weight(1f),
                                        keyboardOptions = KeyboardOptions(
                                            keyboardType = KeyboardType.Number,
                                            imeAction = ImeAction.Next
                                        ),
                                        visualTransformation = ThousandSeparatorTransformation(),
                                        textAlign = TextAlign.End,
                                        selectAllOnFocus = true
                                    )
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Same markup formula as the wide layout: (harga - hpp) / hpp * 100. HPP
                        // 8000 and Harga 10000 give 25. The field is empty when either price is
                        // null or HPP is zero.
                        val marginPercent = barang.value.let {
                            if (it.harga != null && it.hpp != null && it.hpp != 0.0) {
                                val margin = ((it.harga!! - it.hpp!!) / it.hpp!!) * 100
                                margin.formatThousandSeparator()
                            } else ""
                        }

                        CommonCompactOutlinedInput(
                            value = marginPercent,
                            onValueChange = {},
                            label = "Margin (%)",
                            modifier = Modifier.weight(1f),
                            readOnly = true,
                            textAlign = TextAlign.End,
                        )

                        // Same discount binding as the wide layout: truncated display, and null
                        // when the text does not parse.
                        CommonCompactOutlinedInput(
                            value = barang.value.disc?.toLong()?.toString() ?: "",
                            onValueChange = { barang.value = barang.value.copy(disc = it.toDoubleOrNull()) },
                            label = "Discount (%)",
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusDisc),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = { focusStok.requestFocus() }),
                            textAlign = TextAlign.End,
                            selectAllOnFocus = true
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))

                if (isWideScreen.value) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This expanded flag is remembered at this call site only. The narrow
                        // branch has its own, so switching isWideScreen starts the menu closed.
                        var lokasiExpanded by remember { mutableStateOf(false) }
                        ExposedDropdownMenuBox(
                            expanded = lokasiExpanded,
                            onExpandedChange = { lokasiExpanded = it },
                            modifier = Modifier.weight(1f)
                        ) {
                            // Read-only: lokasi changes only through the menu items. A null lokasi
                            // is shown as empty.
                            OutlinedTextField(
                                value = lokasi.value ?: "",
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Lokasi") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = lokasiExpanded) },
                                modifier = Modifier
                                    .menuAnchor()
                                    .fillMaxWidth()
                            )
                            ExposedDropdownMenu(
                                expanded = lokasiExpanded,
                                onDismissRequest = { lokasiExpanded = false }
                            ) {
                                listLokasi.value.forEach { item ->
                                    DropdownMenuItem(
                                        text = { Text(item) },
                                        onClick = {
                                            lokasi.value = item
                                            lokasiExpanded = false
                                        }
                                    )
                                }
                            }
                        }

                        // stokAwal is never null: empty or invalid text becomes 0.0 and is
                        // displayed as "0". Fractions are cut off in the display.
                        CommonCompactOutlinedInput(
                            value = stokAwal.doubleValue.toLong().toString(),
                            onValueChange = { stokAwal.doubleValue = it.toDoubleOrNull() ?: 0.0 },
                            label = "Stok Awal",
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusStok),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next
                            ),
                            keyboardActions = KeyboardActions(onNext = { focusSatuan.requestFocus() }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End,
                            selectAllOnFocus = true
                        )

                        // Done on Satuan saves, which ends the keyboard chain Disc → Stok →
                        // Satuan.
                        CommonCompactOutlinedInput(
                            value = barang.value.satuan ?: "",
                            onValueChange = { barang.value = barang.value.copy(satuan = it) },
                            label = "Satuan",
                            modifier = Modifier
                                .weight(0.7f)
                                .focusRequester(focusSatuan),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { scope.launch { saveBarang() } }),
                            selectAllOnFocus = true
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        var lokasiExpanded by remember { mutableStateOf(false) }
                        ExposedDropdownMenuBox(
                            expanded = lokasiExpanded,
                            onExpandedChange = { lokasiExpanded = it },
                            modifier = Modifier.weight(1f)
                        ) {
                            OutlinedTextField(
                                value = lokasi.value ?: "",
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Lokasi") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = lokasiExpanded) },
                                modifier = Modifier
                                    .menuAnchor()
                                    .fillMaxWidth()
                            )
                            ExposedDropdownMenu(
                                expanded = lokasiExpanded,
                                onDismissRequest = { lokasiExpanded = false }
                            ) {
                                listLokasi.value.forEach { item ->
                                    DropdownMenuItem(
                                        text = { Text(item) },
                                        onClick = {
                                            lokasi.value = item
                                            lokasiExpanded = false
                                        }
                                    )
                                }
                            }
                        }

                        // Same stock binding as the wide layout: unparseable input stores 0.0 and
                        // the display truncates to a whole number.
                        CommonCompactOutlinedInput(
                            value = stokAwal.doubleValue.toLong().toString(),
                            onValueChange = { stokAwal.doubleValue = it.toDoubleOrNull() ?: 0.0 },
                            label = "Stok Awal",
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusStok),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next
                            ),
                            keyboardActions = KeyboardActions(onNext = { focusSatuan.requestFocus() }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End,
                            selectAllOnFocus = true
                        )

                        // Done here also launches saveBarang, the same as in the wide layout.
                        CommonCompactOutlinedInput(
                            value = barang.value.satuan ?: "",
                            onValueChange = { barang.value = barang.value.copy(satuan = it) },
                            label = "Satuan",
                            modifier = Modifier
                                .weight(0.7f)
                                .focusRequester(focusSatuan),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { scope.launch { saveBarang() } }),
                            selectAllOnFocus = true
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))

                var tipeExpanded by remember { mutableStateOf(false) }
                // Read on every recomposition, so a change of company in the session shows up on
                // the next recomposition.
                val currentPerusahaan = sessionManager.getCurrentPerusahaan()
                val currentTipeUsaha = currentPerusahaan?.tipeUsaha
                val prodLabels = ProductionLabels.get(currentTipeUsaha)
                // Only a non-null tipeUsaha other than "MANUFAKTUR" offers BARANG_SETENGAH_JADI. A
                // null company or a null tipeUsaha falls into the same list as MANUFAKTUR, which
                // starts with BAHAN_BAKU.
                val tipeOptions = if (currentTipeUsaha != "MANUFAKTUR" && currentTipeUsaha != null) {
                    listOf("BARANG_SETENGAH_JADI", "BARANG_JADI", "PERSEDIAAN")
                } else {
                    listOf("BAHAN_BAKU", "BARANG_JADI", "PERSEDIAAN")
                }
                // A code with no entry in tipeProdukLabelMap is shown as the raw code string.
                // tipeLabels is built from tipeOptions, so the two lists stay index-aligned.
                val tipeLabels = tipeOptions.map { prodLabels.tipeProdukLabelMap[it] ?: it }

                ExposedDropdownMenuBox(
                    expanded = tipeExpanded,
                    onExpandedChange = { tipeExpanded = it },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // If the stored tipeProduk is not in the current options, the index is -1 and
                    // the field shows empty. The stored value is left unchanged until a menu item
                    // is picked.
                    val selectedIndex = tipeOptions.indexOf(barang.value.tipeProduk)
                    OutlinedTextField(
                        value = if (selectedIndex >= 0) tipeLabels[selectedIndex] else "",
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Tipe Produk") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = tipeExpanded) },
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        expanded = tipeExpanded,
                        onDismissRequest = { tipeExpanded = false }
                    ) {
                        tipeOptions.forEachIndexed { index, option ->
                            DropdownMenuItem(
                                text = { Text(tipeLabels[index]) },
                                onClick = {
                                    barang.value = barang.value.copy(tipeProduk = option)
                                    tipeExpanded = false
                                }
                            )
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Uses the same matching as Jenis: a case-insensitive hit stores the list's
                    // spelling, otherwise the typed text is kept. Picking a suggestion saves the
                    // item straight away instead of moving focus.
                    CommonSuggestAppendDropdown(
                        value = supplierSearchValue.value,
                        onValueChange = { newValue ->
                            supplierSearchValue.value = newValue
                            val supplier = listSupplier.value.find { it.nama.equals(newValue.text, ignoreCase = true) }
                            barang.value = barang.value.copy(supplier = supplier?.nama ?: newValue.text)
                        },
                        label = "Supplier",
                        items = listSupplier.value.map { it.nama ?: "" },
                        modifier = Modifier.weight(1f),
                        onSuggestionClick = { scope.launch { saveBarang() } },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Stocked, BKP and Aktif are stored as Int flags. Only 1 shows as checked, any
                    // other stored value shows as unchecked, and toggling always writes 1 or 0.
                    CommonCompactSwitch(
                        checked = barang.value.stocked == 1,
                        onCheckedChange = { barang.value = barang.value.copy(stocked = if (it) 1 else 0) },
                        label = "Stocked"
                    )
                    CommonCompactSwitch(
                        checked = barang.value.bkp == 1,
                        onCheckedChange = { barang.value = barang.value.copy(bkp = if (it) 1 else 0) },
                        label = "BKP"
                    )
                    CommonCompactSwitch(
                        checked = barang.value.status == 1,
                        onCheckedChange = { barang.value = barang.value.copy(status = if (it) 1 else 0) },
                        label = "Aktif"
                    )
                }

                // The two spacers add up to a 32dp gap before the action buttons.
                Spacer(Modifier.height(8.dp))
                Spacer(Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The ctrl+N hint follows CommonUiDimens.isWideScreen, not the isWideScreen
                    // parameter, so the two can disagree. BARU and BATAL both call resetBarang.
                    CommonCompactButton(
                        text = "BARU" + if (CommonUiDimens.isWideScreen) " (ctrl+N)" else "",
                        onClick = { resetBarang() },
                        modifier = Modifier.weight(1.2f),
                        icon = Icons.Default.Add,
                        containerColor = MaterialTheme.colorScheme.tertiary
                    )
                    // The label follows isEdit, and both labels call the same saveBarang.
                    // focusSimpan lets other code move focus onto this button.
                    CommonCompactButton(
                        text = if (isEdit.value) "UPDATE" else "SIMPAN",
                        onClick = { scope.launch { saveBarang() } },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusSimpan),
                        icon = Icons.Outlined.CheckCircle
                    )
                    CommonCompactButton(
                        text = "BATAL",
                        onClick = { resetBarang() },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        containerColor = MaterialTheme.colorScheme.error
                    )
                }

                // Delete is offered only in edit mode.
                if (isEdit.value) {
                    Spacer(Modifier.height(8.dp))
                    CommonCompactButton(
                        text = "HAPUS",
                        onClick = { scope.launch { deleteBarang() } },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Delete,
                        containerColor = MaterialTheme.colorScheme.error
                    )
                }

                // Multi price, variants and barcode printing are shown only when editing an
                // existing item.
                if (isEdit.value) {
                    Spacer(Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        CommonCompactButton(
                            text = "MULTI PRICE",
                            onClick = { showMultiPrice.value = true },
                            modifier = Modifier.weight(1f),
                            icon = Icons.AutoMirrored.Filled.Label,
                            containerColor = Color(0xFF00BCD4),
                            contentColor = Color.White
                        )
                        CommonCompactButton(
                            text = "VARIAN",
                            onClick = { showVarian.value = true },
                            modifier = Modifier.weight(1f),
                            icon = Icons.Default.SwapVert,
                            containerColor = Color(0xFF9C27B0),
                            contentColor = Color.White
                        )
                        CommonCompactButton(
                            text = "CETAK BARCODE",
                            onClick = { showBarcodeDialog.value = true },
                            modifier = Modifier.weight(1f),
                            icon = Icons.Default.QrCode,
                            containerColor = Color(0xFF4CAF50),
                            contentColor = Color.White
                        )
                    }
                }
            }

            // The item list panel exists only in the wide layout, taking the remaining 0.55
            // weight. In the narrow layout items are found through the search dialog.
            if (isWideScreen.value) {
                VerticalDivider(
                    thickness = 1.dp,
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                )
                Column(
                    modifier = Modifier
                        .weight(0.55f)
                        .fillMaxHeight()
                        .padding(16.dp)
                ) {
                    BarangListSection(onSelectBarang, searchBarangText, isWideScreen, filteredBarang, stockMap)
                }
            }
        }
        // The color is picked when each snackbar is drawn. Only the exact string "ERROR" gives the
        // error color, and null or any other level uses inverseSurface.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp)
        ) { data ->
            Snackbar(
                snackbarData = data,
                containerColor = if (toastLevel.value == "ERROR") {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.inverseSurface
                }
            )
        }
    }
}
