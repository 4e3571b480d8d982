package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.feature.barang.BarangAddJenisModal
import snr.keikopos.feature.barang.BarangCalcHargaDialog
import snr.keikopos.feature.barang.BarangCalcPPNDialog
import snr.keikopos.feature.barang.BarangMultiPriceDialog
import snr.keikopos.feature.barang.BarangSearchSheet
import snr.keikopos.feature.barang.BarangUpgradeDialog
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDecimal
import snr.keikopos.hardware.BarcodeLabelPrintDialog
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.BackHandler

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangScreen(
    onBack: () -> Unit,
    onResult: ((v_BarangModel) -> Unit)? = null,
    initialKode: String? = null
) {
    val scope = rememberCoroutineScope()
    val isWideScreen by AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current

    BackHandler { onBack() }

    val barangRepository = repositorySwitcher.getBarangRepository()
    val jenisRepository = repositorySwitcher.getJenisRepository()
    val lokasiRepository = repositorySwitcher.getLokasiRepository()
    val supplierRepository = repositorySwitcher.getSupplierRepository()
    val focusManager = LocalFocusManager.current

    var listJenis by remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    var listLokasi by remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    var listSupplier by remember { mutableStateOf<List<SupplierModel>>(emptyList()) }
    var listBarang by remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    var filteredBarang by remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    var stockMap by remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    var searchBarangText by remember { mutableStateOf("") }
    // Keyed on initialKode, so opening with a different code starts a fresh form.
    var barang by remember(initialKode) {
        mutableStateOf(BarangModel("", initialKode ?: "", null, null, "PCS", null, null, 0.0, null, 1, 1, 1))
    }
    var lokasi by remember { mutableStateOf("TK") }
    var jenisSearchValue by remember { mutableStateOf(TextFieldValue("")) }
    var supplierSearchValue by remember { mutableStateOf(TextFieldValue("")) }
    var stokAwal by remember { mutableDoubleStateOf(0.0) }
    var isEdit by remember { mutableStateOf(false) }
    var isLoadingNum by remember { mutableStateOf(false) }

    var showCariDialog by remember { mutableStateOf(false) }
    var showAddJenisModal by remember { mutableStateOf(false) }
    var showMultiPrice by remember { mutableStateOf(false) }
    var showCalcHarga by remember { mutableStateOf(false) }
    var showCalcPPN by remember { mutableStateOf(false) }
    var showVarian by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    var showBarcodeDialog by remember { mutableStateOf(false) }
    var showUpgradeDialog by remember { mutableStateOf(false) }
    var upgradeMessage by remember { mutableStateOf("") }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val closeAddJenis = { showAddJenisModal = false }

    val focusJenis = remember { FocusRequester() }
    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    val focusDisc = remember { FocusRequester() }
    val focusHPP = remember { FocusRequester() }
    val focusHarga = remember { FocusRequester() }
    val focusHargaGrosir = remember { FocusRequester() }
    val focusHargaSpecial = remember { FocusRequester() }
    val focusStok = remember { FocusRequester() }
    val focusSatuan = remember { FocusRequester() }
    val focusSimpan = remember { FocusRequester() }

    var showAdditionalPrices by remember { mutableStateOf(false) }
    var customerTypes by remember { mutableStateOf<List<CustomerTypeEntity>>(emptyList()) }
    var additionalPrices by remember { mutableStateOf<Map<String, Double>>(emptyMap()) }

    val onSelectBarang: (v_BarangModel) -> Unit = { selected ->
        barang = selected.toModel()
        isEdit = true
        if (!isWideScreen) {
            // The flag is cleared only after the hide animation finishes, so the sheet animates
            // out instead of vanishing.
            scope.launch { sheetState.hide() }.invokeOnCompletion { showCariDialog = false }
        } else {
            showCariDialog = false
        }
        scope.launch {
            // The short delay lets the sheet or dialog finish closing before focus moves to Nama.
            delay(100)
            focusNama.requestFocus()
        }
    }

    // Reset falls back to the first jenis and first lokasi, and to "TK" when no lokasi list is
    // loaded.
    val resetBarang: () -> Unit = {
        isEdit = false
        barang = BarangModel("", "", null, listJenis.firstOrNull()?.kode, "PCS", null, null, 0.0, null, 1, 1, 1)
        lokasi = listLokasi.firstOrNull()?.kode ?: "TK"
        stokAwal = 0.0
        focusJenis.requestFocus()
    }

    val loadMasters: suspend () -> Unit = {
        try {
            listJenis = jenisRepository.getJenisList()
                .map { JenisModel(it.id, it.kode, it.nama) }
                .sortedBy { it.nama }
            listLokasi = lokasiRepository.getLokasiList()
                .map { LokasiModel(it.id, it.kode, it.nama) }
            listSupplier = supplierRepository.getSupplierList()
                .map { SupplierModel(it.id, it.kode, it.nama) }
            // Only an empty lokasi is replaced; the "TK" default and any chosen value are kept.
            if (listLokasi.isNotEmpty() && lokasi.isEmpty()) {
                lokasi = listLokasi.first().kode
            }
            if (listJenis.isNotEmpty()) {
                // An already chosen jenis survives a reload; only an empty one gets the first
                // jenis.
                if (barang.jenis.isNullOrEmpty()) {
                    barang = barang.copy(jenis = listJenis.first().kode)
                }
            }
        } catch (e: Exception) {
            // Errors are only printed; the lists keep their previous contents.
            println("Error loading masters: ${e.message}")
        }
    }

    // Unlike the other loaders, failures here are not caught and reach the caller.
    val loadBarangList: suspend () -> Unit = {
        val fullList = barangRepository.getVBarangList()
        listBarang = fullList
        stockMap = fullList.associate { it.kode to it.stok }
    }

    // Next code: jenis prefix followed by the highest numeric suffix + 1, zero-padded to 4 digits
    val getNum: suspend () -> Unit = {
        if (barang.jenis.isNullOrEmpty()) {
            toastLevel = ToastLevel.Warning
            snackbarHostState.showSnackbar("Pilih Jenis terlebih dahulu")
        } else {
            isLoadingNum = true
            try {
                val prefix = barang.jenis!!
                val rawList = barangRepository.getVBarangList()
                val filtered = rawList.filter { it.kode.startsWith(prefix) }
                var maxId = 0
                if (filtered.isNotEmpty()) {
                    // Suffixes that don't parse as an integer are skipped, so codes like "MNX" or
                    // another jenis whose code starts with this prefix don't block numbering.
                    // Example: prefix "MN" with "MN0007", "MN0012" and "MNX" gives a max of 12 and
                    // the new code "MN0013".
                    val numericParts = filtered.mapNotNull { it.kode.substring(prefix.length).toIntOrNull() }
                    if (numericParts.isNotEmpty()) {
                        maxId = numericParts.max()
                    }
                }
                maxId++
                val newKode = prefix + maxId.toString().padStart(4, '0')
                barang = barang.copy(kode = newKode)
                // If the generated code already exists, it is loaded as an edit so a save can't
                // silently overwrite it as a new record.
                val data = barangRepository.getVBarangByKode(newKode)
                if (data != null) {
                    onSelectBarang(data)
                    isEdit = true
                } else {
                    isEdit = false
                }
            } catch (e: Exception) {
                toastLevel = ToastLevel.Danger
                snackbarHostState.showSnackbar("Error GetNum: ${e.message}")
            } finally {
                // Re-enables the Auto button whether or not generation succeeded.
                isLoadingNum = false
            }
        }
    }

    // An empty kode skips the lookup; a match switches the form to edit mode with the stored data.
    val checkBarang: suspend () -> Unit = {
        if (barang.kode.isNotEmpty()) {
            try {
                val data = barangRepository.getVBarangByKode(barang.kode)
                if (data != null) {
                    barang = data.toModel()
                    isEdit = true
                } else {
                    isEdit = false
                }
            } catch (e: Exception) {
                println("Error checking barang: ${e.message}")
            }
        }
    }

    val saveBarang: suspend () -> Unit = {
        try {
            // The item limit applies only to new items; edits of existing ones are always allowed.
            if (!isEdit && !sessionManager.canAddBarang()) {
                upgradeMessage = "Batas jumlah barang telah tercapai"
                showUpgradeDialog = true
            } else {
                barangRepository.saveBarang(barang, additionalPrices, stokAwal, lokasi, isEdit)
                toastLevel = ToastLevel.Success
                // showSnackbar suspends until the snackbar is dismissed, so it runs in its own
                // coroutine and the save flow continues right away.
                scope.launch { snackbarHostState.showSnackbar("Data barang berhasil disimpan") }
                // The row is re-read after saving so onResult receives the view model rather than
                // the edited BarangModel.
                val saved = barangRepository.getVBarangByKode(barang.kode)
                // Once saved, later saves of the same form update the record instead of inserting
                // it again.
                isEdit = true
                // The list reload runs in the background so the save result is not delayed by it.
                scope.launch { loadBarangList() }
                if (saved != null) {
                    onResult?.invoke(saved)
                }
            }
        } catch (e: Exception) {
            toastLevel = ToastLevel.Danger
            scope.launch { snackbarHostState.showSnackbar("Error: ${e.message}") }
        }
    }

    val deleteBarang: suspend () -> Unit = {
        if (isEdit) {
            try {
                barangRepository.deleteBarang(barang.id)
                toastLevel = ToastLevel.Success
                scope.launch { snackbarHostState.showSnackbar("Data barang berhasil dihapus") }
                // After deletion the form is cleared so a later save can't resurrect the deleted
                // item under edit mode.
                resetBarang()
                scope.launch { loadBarangList() }
            } catch (e: Exception) {
                toastLevel = ToastLevel.Danger
                scope.launch { snackbarHostState.showSnackbar("Error: ${e.message}") }
            }
        }
    }

    LaunchedEffect(Unit) {
        loadMasters()
        loadBarangList()
        delay(100)
        // An initial code is looked up first so an existing item opens in edit mode with focus on
        // Nama.
        if (initialKode != null && initialKode.isNotEmpty()) {
            scope.launch {
                checkBarang()
                focusNama.requestFocus()
            }
        } else if (AppState.isHardwareKeyboardAvailable()) {
            focusJenis.requestFocus()
        }
    }

    LaunchedEffect(barang.kode, isEdit) {
        // Extra prices and customer types are loaded only for stored items, whenever the code or
        // edit state changes.
        if (isEdit && barang.kode.isNotEmpty()) {
            scope.launch {
                customerTypes = loadCustomerTypes()
                additionalPrices = loadAdditionalPrices(barang.kode)
            }
        }
    }

    // Keep the jenis/supplier search fields showing the name of the selected code
    LaunchedEffect(barang.jenis, listJenis) {
        listJenis.find { it.kode == barang.jenis }?.let {
            val nama = it.nama ?: ""
            // Assigning only on a real change avoids replacing the TextFieldValue and resetting
            // the cursor while the user types.
            if (jenisSearchValue.text != nama) {
                jenisSearchValue = TextFieldValue(nama)
            }
        }
    }

    LaunchedEffect(barang.supplier, listSupplier) {
        listSupplier.find { it.kode == barang.supplier }?.let {
            val nama = it.nama ?: ""
            if (supplierSearchValue.text != nama) {
                supplierSearchValue = TextFieldValue(nama)
            }
        }
    }

    LaunchedEffect(searchBarangText, listBarang) {
        // Filtering runs off the main thread; a new key change cancels the running pass and starts
        // over.
        withContext(Dispatchers.Default) {
            // A blank search shows the whole list.
            filteredBarang = if (searchBarangText.isBlank()) {
                listBarang
            } else {
                listBarang.filter {
                    it.kode.contains(searchBarangText, ignoreCase = true) ||
                        it.nama?.contains(searchBarangText, ignoreCase = true) == true
                }
            }
        }
    }

    BarangSearchSheet(showCariDialog && !isWideScreen, { showCariDialog = false }, sheetState) {
        BarangSearchList(
            searchText = searchBarangText,
            onSearchTextChange = { searchBarangText = it },
            items = filteredBarang,
            stockMap = stockMap,
            isWideScreen = isWideScreen,
            onSelect = onSelectBarang
        )
    }

    BarangAddJenisModal(showAddJenisModal, { closeAddJenis() }) { newJenis ->
        scope.launch {
            // Masters are reloaded before the new jenis is selected, so listJenis already holds it
            // and the search field can show its name.
            loadMasters()
            barang = barang.copy(jenis = newJenis.kode)
            closeAddJenis()
        }
    }

    BarangMultiPriceDialog(
        showMultiPrice,
        isWideScreen,
        sheetState,
        barang.kode,
        barang.harga ?: 0.0,
        { showMultiPrice = false }
    )

    // The calculated selling price replaces harga and focus returns to the price field.
    BarangCalcHargaDialog(showCalcHarga, isWideScreen, sheetState, { showCalcHarga = false }) { _, hargaJual ->
        barang = barang.copy(harga = hargaJual)
        showCalcHarga = false
        focusHarga.requestFocus()
    }

    BarangCalcPPNDialog(showCalcPPN, isWideScreen, sheetState, { showCalcPPN = false }) { _, hargaJual ->
        barang = barang.copy(harga = hargaJual)
        showCalcPPN = false
        focusHarga.requestFocus()
    }

    BarangUpgradeDialog(
        showUpgradeDialog,
        isWideScreen,
        sheetState,
        upgradeMessage,
        {
            showUpgradeDialog = false
            scope.launch { snackbarHostState.showSnackbar("Silakan hubungi admin untuk upgrade") }
        },
        { showUpgradeDialog = false }
    )

    Column(
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { keyEvent ->
                if (!showCalcHarga && !showCalcPPN && !showCariDialog && !showMultiPrice) {
                    // Only KeyDown is handled, so each press fires once; returning true consumes
                    // the event.
                    if (keyEvent.type == KeyEventType.KeyDown) {
                        if (keyEvent.key == Key.Escape || keyEvent.key == Key.Back) {
                            onBack()
                            true
                        } else if (keyEvent.isCtrlPressed && keyEvent.key == Key.H) {
                            // Focus is cleared first so the text field doesn't keep taking keys
                            // while the calculator is open.
                            focusManager.clearFocus()
                            showCalcHarga = true
                            true
                        } else if (keyEvent.isCtrlPressed && keyEvent.key == Key.P) {
                            focusManager.clearFocus()
                            showCalcPPN = true
                            true
                        } else if (keyEvent.isCtrlPressed && keyEvent.key == Key.N) {
                            resetBarang()
                            true
                        } else false
                    } else false
                } else false
            }
    ) {
        CommonTopAppBar(title = "Data Barang", subtitle = "Kelola data barang/produk", onBack = onBack)
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center) {
            // Form entry: fixed fraction on wide screens, full width otherwise
            Column(
                modifier = Modifier
                    .weight(if (isWideScreen) 0.45f else 1f)
                    .fillMaxHeight()
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(if (isWideScreen) 1f else CommonUiDimens.screenContentWidthFraction)
                        .align(Alignment.CenterHorizontally),
                    horizontalArrangement = Arrangement.Center
                ) {
                    CommonSurfaceCard {
                        Column(Modifier.fillMaxWidth()) {
                            OutlinedTextField(
                                value = barang.kode,
                                onValueChange = { barang = barang.copy(kode = it) },
                                label = { Text("Kode") },
                                modifier = Modifier.fillMaxWidth().focusRequester(focusKode)
                            )
                            OutlinedTextField(
                                value = barang.nama ?: "",
                                onValueChange = { barang = barang.copy(nama = it) },
                                label = { Text("Nama") },
                                modifier = Modifier.fillMaxWidth().focusRequester(focusNama)
                            )
                            Row {
                                Button(onClick = { showCariDialog = true }) { Text("Cari") }
                                Button(
                                    onClick = { scope.launch { getNum() } },
                                    enabled = !isLoadingNum
                                ) { Text("Auto") }
                                Button(
                                    onClick = { scope.launch { saveBarang() } },
                                    modifier = Modifier.focusRequester(focusSimpan)
                                ) { Text("Simpan") }
                                if (isEdit) {
                                    Button(onClick = { scope.launch { deleteBarang() } }) { Text("Hapus") }
                                }
                                Button(onClick = resetBarang) { Text("Baru") }
                            }
                            SnackbarHost(snackbarHostState)
                        }
                    }
                }
            }
        }

        if (showScanner) {
            ScannerDialog({ showScanner = false }) { code ->
                showScanner = false
                // A scanned code replaces kode and is then looked up like a typed one.
                barang = barang.copy(kode = code)
                scope.launch {
                    checkBarang()
                    focusNama.requestFocus()
                }
            }
        }

        BarcodeLabelPrintDialog(
            showBarcodeDialog,
            { showBarcodeDialog = false },
            { success, _ ->
                scope.launch {
                    snackbarHostState.showSnackbar(
                        if (success) "Label ${barang.kode} dicetak" else "Gagal mencetak label"
                    )
                }
            },
            1,
            barang.nama ?: barang.kode,
            barcode = barang.kode,
            price = if ((barang.harga ?: 0.0) > 0.0) "Rp" + formatDecimal(barang.harga ?: 0.0, 0) else "",
            isWideScreen = isWideScreen
        )

        BarangVarianSheet(showVarian, { showVarian = false }, barang.kode, snackbarHostState)
    }
}
