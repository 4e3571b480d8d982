package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.launch
import snr.keikopos.global.AppState
import snr.keikopos.global.toProperCase
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangScreen() {
    val masterRepo = rememberMasterRepository()
    val scope = rememberCoroutineScope()
    // Stays empty until the LaunchedEffect below completes.
    val stockMap = remember { mutableStateOf<Map<String, Double>>(emptyMap()) } // kodeBarang -> stock
    // Runs once, on first composition. Until it finishes, stockMap stays empty and every row shows
    // 0.0 stock. For each kodeBarang it keeps the stok of the record with the highest trd. For
    // example, records (trd 1, stok 5) and (trd 2, stok 3) give 3.
    LaunchedEffect(Unit) {
        val stockRecords = masterRepo.getAllStockRecordsConnected()

        // Group by kodeBarang and find latest record for each
        stockMap.value = stockRecords
            .groupBy { it.kodeBarang }
            .mapValues { (_, records) ->
                records.maxByOrNull { it.trd }?.stok ?: 0.0
            }
    }
    val focusCari = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    val focusJenis = remember { FocusRequester() }
    val focusLokasi = remember { FocusRequester() }
    val focusHarga = remember { FocusRequester() }
    val snackbarHostState = remember { SnackbarHostState() }
    val searchBarangText = remember { mutableStateOf("") }
    val filteredBarang = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    val listJenis = remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    val jenisSearchValue = remember { mutableStateOf(TextFieldValue("")) }
    val listLokasi = remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    val stokAwal = remember { mutableDoubleStateOf(0.0) }
    val barang = remember { mutableStateOf<BarangModel>(
        BarangModel())
    }

    val isEdit = remember { mutableStateOf(false) }
    val lokasi = remember { mutableStateOf("") }
    // Read through .value, so a change in window size recomposes into the other layout branch.
    val isWideScreen = rememberWindowSizeClass(650, 900)

    // Dialog states
    val showCariDialog = remember { mutableStateOf(false) }
    val showCalcHarga = remember { mutableStateOf(false) }
    val showCalcPPN = remember { mutableStateOf(false) }
    val showUpgradeDialog = remember { mutableStateOf(false) }
    val showAddJenisDialog = remember { mutableStateOf(false) }

    // The sheet opens fully expanded. onSelectBarang shares this state to animate the sheet
    // closed.
    val sheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
        )

    // Function to auto-select barang and open detail
    fun onSelectBarang(item: v_BarangModel) {
        // Loading a list item always switches the form to edit mode.
        barang.value = item.toModel()
        isEdit.value = true


        // Close sheet/dialog if shown
        if (showCariDialog.value) {
            // On narrow screens the flag is cleared only after hide() finishes. This keeps the
            // ModalBottomSheet composed while it animates out. Wide screens never show the sheet,
            // so the flag is cleared at once.
            if (!isWideScreen.value) {
                scope
                    .launch {
                        sheetState.hide()
                    }.invokeOnCompletion {
                        showCariDialog.value = false
                    }
            } else {
                showCariDialog.value = false
            }
        }

        // Auto-focus nama field after a short delay
        scope.launch {
            // The delay lets the sheet close and the nama field be composed before focus is
            // requested. Compose throws if requestFocus is called on a FocusRequester that is not
            // attached to a node.
            kotlinx.coroutines.delay(300)
            focusNama.requestFocus()
        }
    }
    // Function to reset barang form for add mode
    fun resetFormForAdd() {
        isEdit.value = false
        // Empty barang with default unit PCS
        barang.value = BarangModel("", "", null, null, "PCS", null, null, 0.0, null, 1, 1, 1)

        // Set default jenis
        if (listJenis.value.isNotEmpty()) {
            // With an empty jenis list, kodeJenis keeps the value given by the constructor above.
            barang.value = barang.value.copy(kodeJenis = listJenis.value.first().kode)
        }

        // Set default lokasi
        if (listLokasi.value.isNotEmpty()) {
            // With an empty lokasi list, lokasi keeps its previous value.
            lokasi.value = listLokasi.value.first().kode
        }

        // stokAwal is cleared here but not in onSelectBarang, which loads an existing item.
        stokAwal.value = 0.0

        // Auto-focus jenis field (for hardware keyboard)
        if (AppState.isHardwareKeyboardAvailable()) {
            // Without a hardware keyboard, no field gets focus after a reset.
            focusJenis.requestFocus()
        }
    }
    // Responsive layout: Column for mobile, Row for tablet/desktop
    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Each layout branch holds its own copy of the form fields and dialogs, so a change made
        // in one branch must be repeated in the other.
        if (isWideScreen.value) {
            Row(modifier = Modifier.fillMaxSize()) {
                // Left panel - List (only shown on wide screens)
                BarangListSection(
                    onSelectBarang = ::onSelectBarang,
                    searchBarangText = searchBarangText,
                    isWideScreen = isWideScreen,
                    filteredBarang = filteredBarang,
                    stockMap = stockMap,
                )

                VerticalDivider()

                // Right panel - Detail
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                ) {
                    OutlinedTextField(
                        value = barang.value.kodeBarang,
                        onValueChange = { barang.value = barang.value.copy(kodeBarang = it) },
                        label = { Text("Kode") },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardActions =
                            KeyboardActions(onDone = {
                                // Generate a kode when empty, check for an existing barang, then go to nama
                                scope.launch {
                                    if (barang.value.kodeBarang.isEmpty()) {
                                        // A kode is generated only when the field is empty, so a
                                        // typed kode is kept.
                                        barang.value = barang.value.copy(kodeBarang = getNum())
                                    }
                                    checkBarang()
                                    focusNama.requestFocus()
                                }
                            }),
                    )

                    // Each keystroke stores the proper-cased text, so the field shows the
                    // converted form while typing.
                    OutlinedTextField(
                        value = barang.value.nama,
                        onValueChange = { newValue ->
                            barang.value = barang.value.copy(nama = newValue.toProperCase())
                        },
                        label = { Text("Nama") },
                        modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
                    )

                    // This field uses TextFieldValue rather than String so the selection can be
                    // set on focus. kodeJenis changes only on an exact, case-sensitive name match.
                    // Partial or unknown text leaves the previous kodeJenis in place.
                    OutlinedTextField(
                        value = jenisSearchValue.value,
                        onValueChange = { newValue ->
                            jenisSearchValue.value = newValue
                            // Select the jenis whose name matches the typed text
                            listJenis.value.firstOrNull { it.nama == newValue.text }?.let {
                                barang.value = barang.value.copy(kodeJenis = it.kode)
                            }
                        },
                        label = { Text("Jenis") },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .focusRequester(focusJenis)
                                .onFocusChanged { focusState ->
                                    // Select all text on focus
                                    if (focusState.isFocused && jenisSearchValue.value.text.isNotEmpty()) {
                                        // Selecting all the text means the next keystroke replaces
                                        // the old jenis name. An empty field is left untouched.
                                        jenisSearchValue.value =
                                            jenisSearchValue.value.copy(
                                                selection = TextRange(0, jenisSearchValue.value.text.length),
                                            )
                                    }
                                },
                    )
                }
            }

            // Dialogs for wide screen
            if (showCalcHarga.value) {
                // A null harga opens the calculator at 0.0. The second callback value is ignored,
                // and only hargaJualUtama is written.
                CalcHargaDialog(
                    initialResult = barang.value.hargaJualUtama ?: 0.0,
                    onResult = { result, _ ->
                        barang.value =
                            barang.value.copy(
                                hargaJualUtama = result,
                            )
                        showCalcHarga.value = false
                        // Auto-focus harga field after dialog closes
                        if (AppState.isHardwareKeyboardAvailable()) {
                            focusHarga.requestFocus()
                        }
                    },
                    onDismiss = { showCalcHarga.value = false },
                )
            }

            if (showCalcPPN.value) {
                // Same flow as CalcHargaDialog. Its result also overwrites hargaJualUtama.
                CalcPPNDialog(
                    initialResult = barang.value.hargaJualUtama ?: 0.0,
                    onResult = { result, _ ->
                        barang.value =
                            barang.value.copy(
                                hargaJualUtama = result,
                            )
                        showCalcPPN.value = false
                        // Auto-focus harga field after dialog closes
                        if (AppState.isHardwareKeyboardAvailable()) {
                            focusHarga.requestFocus()
                        }
                    },
                    onDismiss = { showCalcPPN.value = false },
                )
            }

            // Upgrade Dialog
            if (showUpgradeDialog.value) {
                // onLater and onSubscribe differ only in autoScrollToSubscription. The pending
                // flags are set even when Settings is already the current tab, in which case
                // nothing is pushed.
                UpgradeDialog(
                    featureName = "Barang",
                    onLater = {
                        showUpgradeDialog.value = false

                        // Navigate back to Settings with subscription tab selected
                        PendingSettingsState.openSubscriptionSection = true

                        val tabSetting = PosScreen.Settings
                        if (SnrApp.TabSetting != tabSetting) {
                            SnrApp.TabSetting = tabSetting
                            // The ScreenComponent is built from the current selectedTab before the
                            // apply block switches it. The stack therefore records the screen
                            // being left, not Settings.
                            SnrApp.stackTab
                                .add(
                                    ScreenComponent(
                                        screen = SnrApp.selectedTab,
                                        title = tabSetting.title ?: "",
                                    ),
                                ).apply {
                                    SnrApp.selectedTab = tabSetting
                                }
                        }
                    },
                    onSubscribe = {
                        showUpgradeDialog.value = false
                        // Navigate back to Settings with subscription section open and scrolled
                        PendingSettingsState.openSubscriptionSection = true
                        PendingSettingsState.autoScrollToSubscription = true
                        val tabSetting = PosScreen.Settings
                        if (SnrApp.TabSetting != tabSetting) {
                            SnrApp.TabSetting = tabSetting
                            // The ScreenComponent is built from the current selectedTab before the
                            // apply block switches it. The stack therefore records the screen
                            // being left, not Settings.
                            SnrApp.stackTab
                                .add(
                                    ScreenComponent(
                                        screen = SnrApp.selectedTab,
                                        title = tabSetting.title ?: "",
                                    ),
                                ).apply {
                                    SnrApp.selectedTab = tabSetting
                                }
                        }
                    },
                    onDismiss = {
                        showUpgradeDialog.value = false
                        // Show subtle reminder after dismissing
                        scope.launch {
                            // showSnackbar suspends until the snackbar is dismissed, so it runs in
                            // its own coroutine and the dialog closes immediately.
                            snackbarHostState.showSnackbar(
                                message = "You can subscribe anytime from Settings → Subscription",
                                actionLabel = "OK",
                                duration = SnackbarDuration.Long,
                            )
                        }
                    },
                )
            }

            // Add Jenis Dialog
            if (showAddJenisDialog.value) {
                AddJenisDialog(
                    onDismiss = {
                        showAddJenisDialog.value = false
                        // Re-focus jenis field after dialog closes
                        if (AppState.isHardwareKeyboardAvailable()) {
                            focusJenis.requestFocus()
                        }
                    },
                    onJenisAdded = { newJenis ->
                        // Refresh jenis list
                        scope.launch {
                            // kodeJenis is set only after loadMasters returns, and the dialog is
                            // closed last.
                            loadMasters()
                            // Select the newly added jenis
                            barang.value = barang.value.copy(kodeJenis = newJenis.kode)
                            closeAddJenis()
                        }
                    },
                )
            }
        } else {
            // Mobile/Portrait layout
            Column(modifier = Modifier.fillMaxSize()) {
                // Search header section
                BarangSearchHeader(
                    onSearchClick = { showCariDialog.value = true },
                    focusCari = focusCari,
                    stockMap = stockMap,
                    barang = barang,
                    isEdit = isEdit,
                    listJenis = listJenis,
                    listLokasi = listLokasi,
                    lokasi = lokasi,
                    stokAwal = stokAwal,
                    focusNama = focusNama,
                    focusJenis = focusJenis,
                    focusLokasi = focusLokasi,
                    focusHarga = focusHarga,
                    onResetForAdd = { resetFormForAdd() },
                )

                // Detail section
                Column(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    OutlinedTextField(
                        value = barang.value.kodeBarang,
                        onValueChange = { barang.value = barang.value.copy(kodeBarang = it) },
                        label = { Text("Kode") },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardActions =
                            KeyboardActions(onDone = {
                                // Generate a kode when empty, check for an existing barang, then go to nama
                                scope.launch {
                                    if (barang.value.kodeBarang.isEmpty()) {
                                        // A kode is generated only when the field is empty, so a
                                        // typed kode is kept.
                                        barang.value = barang.value.copy(kodeBarang = getNum())
                                    }
                                    checkBarang()
                                    focusNama.requestFocus()
                                }
                            }),
                    )

                    OutlinedTextField(
                        value = barang.value.nama,
                        onValueChange = { newValue ->
                            barang.value = barang.value.copy(nama = newValue.toProperCase())
                        },
                        label = { Text("Nama") },
                        modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
                    )

                    // This field uses TextFieldValue rather than String so the selection can be
                    // set on focus. kodeJenis changes only on an exact, case-sensitive name match.
                    // Partial or unknown text leaves the previous kodeJenis in place.
                    OutlinedTextField(
                        value = jenisSearchValue.value,
                        onValueChange = { newValue ->
                            jenisSearchValue.value = newValue
                            // Select the jenis whose name matches the typed text
                            listJenis.value.firstOrNull { it.nama == newValue.text }?.let {
                                barang.value = barang.value.copy(kodeJenis = it.kode)
                            }
                        },
                        label = { Text("Jenis") },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .focusRequester(focusJenis)
                                .onFocusChanged { focusState ->
                                    // Select all text on focus
                                    if (focusState.isFocused && jenisSearchValue.value.text.isNotEmpty()) {
                                        // Selecting all the text means the next keystroke replaces
                                        // the old jenis name. An empty field is left untouched.
                                        jenisSearchValue.value =
                                            jenisSearchValue.value.copy(
                                                selection = TextRange(0, jenisSearchValue.value.text.length),
                                            )
                                    }
                                },
                    )
                }
            }

            // Modal Bottom Sheet for Cari Barang
            if (showCariDialog.value) {
                // Dismissing by swipe or scrim only clears the flag. The form is left as it was.
                ModalBottomSheet(
                    onDismissRequest = { showCariDialog.value = false },
                    sheetState = sheetState,
                ) {
                    Column(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .padding(AppValueObject.Sizes.PaddingMedium),
                        verticalArrangement = Arrangement.spacedBy(AppValueObject.Sizes.PaddingMedium),
                    ) {
                        Text("Cari Barang", style = MaterialTheme.typography.headlineSmall)

                        // Search bar
                        SearchBarComponent(
                            value = searchBarangText.value,
                            onChange = { searchBarangText.value = it },
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(AppValueObject.Sizes.PaddingMedium),
                            focusRequester = focusCari,
                            placeholder = "Cari nama, kode, atau barcode...",
                            shape = RoundedCornerShape(AppValueObject.Sizes.PaddingLarge),
                            onSubmit = {
                                scope.launch {

                                    if (filteredBarang.value.isEmpty() && AppState.isHardwareKeyboardAvailable() && searchBarangText.value.isNotEmpty()) {

                                    } else if (filteredBarang.value.isEmpty()) {
                                        // Reached when nothing matches and either the query is
                                        // empty or no hardware keyboard is present.
                                        focusJenis.requestFocus()
                                    } else {
                                        // Submit picks the first match. The query is cleared so
                                        // the next search starts empty.
                                        val item = filteredBarang.value.first()
                                        onSelectBarang(item)
                                        searchBarangText.value = ""
                                    }
                                }
                            },
                        )

                        // List of filtered items
                        LazyColumn(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .weight(
                                        1f,
                                    ),
                        ) {
                            // Items with no stock record, or shown before the stock load finishes,
                            // display 0.0.
                            itemsIndexed(filteredBarang.value) { index, item ->
                                BarangListItem(item = item,
                                    stok = stockMap.value[item.kodeBarang]?: 0.0, onClick = {
                                        onSelectBarang(item)
                                    })
                            }
                        }
                    }
                }
            }

            // Dialogs
            if (showCalcHarga.value) {
                // A null harga opens the calculator at 0.0. The second callback value is ignored,
                // and only hargaJualUtama is written.
                CalcHargaDialog(
                    initialResult = barang.value.hargaJualUtama ?: 0.0,
                    onResult = { result, _ ->
                        barang.value =
                            barang.value.copy(
                                hargaJualUtama = result,
                            )
                        showCalcHarga.value = false
                        // Auto-focus harga field after dialog closes
                        if (AppState.isHardwareKeyboardAvailable()) {
                            focusHarga.requestFocus()
                        }
                    },
                    onDismiss = { showCalcHarga.value = false },
                )
            }

            if (showCalcPPN.value) {
                // Same flow as CalcHargaDialog. Its result also overwrites hargaJualUtama.
                CalcPPNDialog(
                    initialResult = barang.value.hargaJualUtama ?: 0.0,
                    onResult = { result, _ ->
                        barang.value =
                            barang.value.copy(
                                hargaJualUtama = result,
                            )
                        showCalcPPN.value = false
                        // Auto-focus harga field after dialog closes
                        if (AppState.isHardwareKeyboardAvailable()) {
                            focusHarga.requestFocus()
                        }
                    },
                    onDismiss = { showCalcPPN.value = false },
                )
            }

            // Upgrade Dialog
            if (showUpgradeDialog.value) {
                // onLater and onSubscribe differ only in autoScrollToSubscription. The pending
                // flags are set even when Settings is already the current tab, in which case
                // nothing is pushed.
                UpgradeDialog(
                    featureName = "Barang",
                    onLater = {
                        showUpgradeDialog.value = false

                        // Navigate back to Settings with subscription tab selected
                        PendingSettingsState.openSubscriptionSection = true

                        val tabSetting = PosScreen.Settings
                        if (SnrApp.TabSetting != tabSetting) {
                            SnrApp.TabSetting = tabSetting
                            // The ScreenComponent is built from the current selectedTab before the
                            // apply block switches it. The stack therefore records the screen
                            // being left, not Settings.
                            SnrApp.stackTab
                                .add(
                                    ScreenComponent(
                                        screen = SnrApp.selectedTab,
                                        title = tabSetting.title ?: "",
                                    ),
                                ).apply {
                                    SnrApp.selectedTab = tabSetting
                                }
                        }
                    },
                    onSubscribe = {
                        showUpgradeDialog.value = false
                        // Navigate back to Settings with subscription section open and scrolled
                        PendingSettingsState.openSubscriptionSection = true
                        PendingSettingsState.autoScrollToSubscription = true
                        val tabSetting = PosScreen.Settings
                        if (SnrApp.TabSetting != tabSetting) {
                            SnrApp.TabSetting = tabSetting
                            // The ScreenComponent is built from the current selectedTab before the
                            // apply block switches it. The stack therefore records the screen
                            // being left, not Settings.
                            SnrApp.stackTab
                                .add(
                                    ScreenComponent(
                                        screen = SnrApp.selectedTab,
                                        title = tabSetting.title ?: "",
                                    ),
                                ).apply {
                                    SnrApp.selectedTab = tabSetting
                                }
                        }
                    },
                    onDismiss = {
                        showUpgradeDialog.value = false
                        // Show subtle reminder after dismissing
                        scope.launch {
                            snackbarHostState.showSnackbar(
                                message = "You can subscribe anytime from Settings → Subscription",
                                actionLabel = "OK",
                                duration = SnackbarDuration.Long,
                            )
                        }
                    },
                )
            }

            // Add Jenis Dialog
            if (showAddJenisDialog.value) {
                AddJenisDialog(
                    onDismiss = {
                        showAddJenisDialog.value = false
                        // Re-focus jenis field after dialog closes
                        if (AppState.isHardwareKeyboardAvailable()) {
                            focusJenis.requestFocus()
                        }
                    },
                    onJenisAdded = { newJenis ->
                        // Refresh jenis list
                        scope.launch {
                            // kodeJenis is set only after loadMasters returns, and the dialog is
                            // closed last.
                            loadMasters()
                            // Select the newly added jenis
                            barang.value = barang.value.copy(kodeJenis = newJenis.kode)
                            closeAddJenis()
                        }
                    },
                )
            }
        }
    }
}
