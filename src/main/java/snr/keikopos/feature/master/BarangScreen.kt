/*
 * Lets users create, look up, edit and delete barang records in a Compose form beside a searchable
 * item list. BarangScreen owns all state as remembered MutableStates and defines suspend actions
 * that call repositories from LocalRepositorySwitcher. BarangScreenContent draws the form from
 * those states and writes edits straight back into them. Choosing a row, in the wide-screen list
 * or the narrow-screen search sheet, goes through onSelectBarang and fills the form in edit mode.
 * Launched effects load master data and the list once, refetch extra prices when kode or edit mode
 * changes, and refilter the list as the search text changes. Snackbars take their colour from the
 * shared toastLevel, so callers set it first.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.PosScreen
import snr.keikopos.SnrApp
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.feature.barang.BarangAddJenisModal
import snr.keikopos.feature.barang.BarangCalcHargaDialog
import snr.keikopos.feature.barang.BarangCalcPPNDialog
import snr.keikopos.feature.barang.BarangMultiPriceDialog
import snr.keikopos.feature.barang.BarangSearchSheet
import snr.keikopos.feature.barang.BarangUpgradeDialog
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.tools.PendingSettingsState
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonSuggestAppendDropdown
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toProperCase
import snr.keikopos.hardware.BarcodeLabelPrintDialog
import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.StockPerLokasi
import snr.keikopos.util.BackHandler

/**
 * Entry composable for the screen. onBack runs on system back, on the Escape or Back keys when no
 * calculator, search or multi-price view is open, and after the upgrade choice. onResult receives
 * the stored view row after each successful save, so a caller can use the screen as a picker. A
 * non-empty initialKode pre-fills the kode field and is looked up once the master lists and the
 * item list have loaded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangScreen(
    onBack: () -> Unit,
    onResult: ((v_BarangModel) -> Unit)? = null,
    initialKode: String? = null
) {
    // Coroutine scope bound to this composition; the saves, loads, snackbars and delayed focus
    // requests launched from it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Kept as a State object as well as a delegated value, because BarangScreenContent receives
    // the State itself and reads it during its own composition.
    val isWideScreenState = AppState.isWideScreenState()
    val isWideScreen by isWideScreenState
    // A single host serves every message on the screen; the SnackbarHost drawn in
    // BarangScreenContent shows them one at a time.
    val snackbarHostState = remember { SnackbarHostState() }
    // Shared colour level for the snackbar host. Each caller sets it just before showing a
    // message, and the host reads it when drawing. A message shown without setting it, such as the
    // label print result or the admin notice, reuses whatever level was set last.
    val toastLevelState = remember { mutableStateOf(ToastLevel.Info) }
    var toastLevel by toastLevelState
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current

    BackHandler { onBack() }

    // These repositories are read from the switcher on each recomposition, and the suspend lambdas
    // below call whichever instances were current when the lambdas were created.
    val barangRepository = repositorySwitcher.getBarangRepository()
    val jenisRepository = repositorySwitcher.getJenisRepository()
    val lokasiRepository = repositorySwitcher.getLokasiRepository()
    val supplierRepository = repositorySwitcher.getSupplierRepository()
    val focusManager = LocalFocusManager.current

    // Master lists for the jenis, lokasi and supplier pickers, filled by loadMasters. They start
    // empty, so pickers and name lookups find nothing until the first load finishes.
    val listJenisState = remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    var listJenis by listJenisState
    val listLokasiState = remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    var listLokasi by listLokasiState
    val listSupplierState = remember { mutableStateOf<List<SupplierModel>>(emptyList()) }
    var listSupplier by listSupplierState
    // Full item list from the view. filteredBarang is derived from it by the search effect, and
    // stockMap holds each kode's stock for the list rows.
    var listBarang by remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    val filteredBarangState = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    var filteredBarang by filteredBarangState
    val stockMapState = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    var stockMap by stockMapState
    // One search text feeds both the wide list section and the narrow search sheet, so a query
    // typed in one is still applied when the other is shown.
    val searchBarangTextState = remember { mutableStateOf("") }
    var searchBarangText by searchBarangTextState
    // Keyed on initialKode, so a different initialKode recreates the blank item with that kode.
    // resetBarang builds the same shape of empty model but also fills in the first loaded jenis.
    val barangState = remember(initialKode) {
        mutableStateOf(BarangModel("", initialKode ?: "", null, null, "PCS", null, null, 0.0, null, 1, 1, 1))
    }
    var barang by barangState
    // Starts non-empty, so the fallback in loadMasters, which applies only to an empty code,
    // leaves it as it is. resetBarang is what switches it to the first loaded location.
    val lokasiState = remember { mutableStateOf("TK") }
    var lokasi by lokasiState
    // Text shown in the jenis and supplier fields. Typing writes here and into barang. The effects
    // below rewrite these values with the stored name whenever the selected code matches a loaded
    // entry.
    val jenisSearchValueState = remember { mutableStateOf(TextFieldValue("")) }
    var jenisSearchValue by jenisSearchValueState
    val supplierSearchValueState = remember { mutableStateOf(TextFieldValue("")) }
    var supplierSearchValue by supplierSearchValueState
    // Opening stock quantity, sent to saveBarang together with lokasi. Selecting or looking up an
    // item does not touch it; only resetBarang returns it to zero.
    val stokAwalState = remember { mutableDoubleStateOf(0.0) }
    var stokAwal by stokAwalState
    // True while the form holds a stored item. It decides whether saveBarang inserts or updates
    // and whether the item limit is checked. It also shows the delete, multi-price, variant and
    // barcode actions and enables the extra price rows.
    val isEditState = remember { mutableStateOf(false) }
    var isEdit by isEditState
    // Stays set for the whole run of getNum, including any error snackbar it waits on, and
    // disables the AUTO button meanwhile.
    val isLoadingNumState = remember { mutableStateOf(false) }
    var isLoadingNum by isLoadingNumState

    // Visibility flags for the search sheet and the dialogs. showCariDialog, showCalcHarga,
    // showCalcPPN and showMultiPrice also suspend the screen-wide keyboard shortcuts while they
    // are set.
    val showCariDialogState = remember { mutableStateOf(false) }
    var showCariDialog by showCariDialogState
    val showAddJenisModalState = remember { mutableStateOf(false) }
    var showAddJenisModal by showAddJenisModalState
    val showMultiPriceState = remember { mutableStateOf(false) }
    var showMultiPrice by showMultiPriceState
    val showCalcHargaState = remember { mutableStateOf(false) }
    var showCalcHarga by showCalcHargaState
    val showCalcPPNState = remember { mutableStateOf(false) }
    var showCalcPPN by showCalcPPNState
    val showVarianState = remember { mutableStateOf(false) }
    var showVarian by showVarianState
    val showScannerState = remember { mutableStateOf(false) }
    var showScanner by showScannerState
    val showBarcodeDialogState = remember { mutableStateOf(false) }
    var showBarcodeDialog by showBarcodeDialogState
    // saveBarang sets the upgrade dialog text together with this flag when the item limit is
    // reached.
    var showUpgradeDialog by remember { mutableStateOf(false) }
    var upgradeMessage by remember { mutableStateOf("") }

    // One sheet state is passed to the search sheet and to the multi-price, calculator and upgrade
    // dialogs. Skipping the partially expanded state makes a sheet open fully or not at all.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val closeAddJenis = { showAddJenisModal = false }

    // Focus targets along the form's keyboard path: Jenis, Kode, Nama, HPP, Harga, Harga Grosir,
    // Harga Special, Discount, Stok Awal and Satuan. focusSimpan sits on the save button.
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

    // Extra prices per customer type. customerTypes and additionalPrices are filled by the effect
    // keyed on kode and edit mode. The map is keyed by customer-type name and passed whole to
    // saveBarang.
    val showAdditionalPricesState = remember { mutableStateOf(false) }
    var showAdditionalPrices by showAdditionalPricesState
    val customerTypesState = remember { mutableStateOf<List<CustomerTypeEntity>>(emptyList()) }
    var customerTypes by customerTypesState
    val additionalPricesState = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    var additionalPrices by additionalPricesState

    // Called when a row is picked in either list. It converts the view row to the editable model
    // and switches to edit mode, but leaves lokasi and stokAwal as they were. Extra prices follow
    // through the effect keyed on kode and edit mode, which reruns when either value changes.
    val onSelectBarang: (v_BarangModel) -> Unit = { selected ->
        barang = selected.toModel()
        isEdit = true
        if (!isWideScreen) {
            // On narrow screens the sheet is animated closed first. The flag is cleared only when
            // that job completes, so the sheet is not removed in the middle of its hide animation.
            scope.launch { sheetState.hide() }.invokeOnCompletion { showCariDialog = false }
        } else {
            showCariDialog = false
        }
        scope.launch {
            // The short delay lets the closing search UI and the refilled form recompose before
            // focus moves to the name field.
            delay(100)
            focusNama.requestFocus()
        }
    }

    // Returns the form to a blank new item: the first loaded jenis, the first loaded location or
    // the fixed fallback, zero opening stock and no extra prices. It is not suspend, so key
    // handlers call it directly. It does not clear the supplier text field, and the jenis text
    // changes only when a loaded jenis exists for the effect to mirror.
    val resetBarang: () -> Unit = {
        isEdit = false
        barang = BarangModel("", "", null, listJenis.firstOrNull()?.kode, "PCS", null, null, 0.0, null, 1, 1, 1)
        lokasi = listLokasi.firstOrNull()?.kode ?: "TK"
        stokAwal = 0.0
        additionalPrices = emptyMap()
        focusJenis.requestFocus()
    }

    // Fetches the jenis, lokasi and supplier lists one after another. If one call throws, the
    // lists assigned before it keep their new contents and the later ones keep their old contents.
    val loadMasters: suspend () -> Unit = {
        try {
            // Sorted by name for the jenis suggestions; sortedBy puts a null name before all
            // others.
            listJenis = jenisRepository.getJenisList()
                .map { JenisModel(it.id, it.kode, it.nama) }
                .sortedBy { it.nama }
            listLokasi = lokasiRepository.getLokasiList()
                .map { LokasiModel(it.id, it.kode, it.nama) }
            listSupplier = supplierRepository.getSupplierList()
                .map { SupplierModel(it.id, it.kode, it.nama) }
            // Fills lokasi only when it is empty. Its starting value is not empty, so this applies
            // only when lokasi has been blanked elsewhere.
            if (listLokasi.isNotEmpty() && lokasi.isEmpty()) {
                lokasi = listLokasi.first().kode
            }
            // A form that already has a jenis, such as an item loaded from initialKode or a jenis
            // just added, keeps it. Only an empty jenis takes the first entry of the sorted list.
            if (listJenis.isNotEmpty()) {
                if (barang.jenis.isNullOrEmpty()) {
                    barang = barang.copy(jenis = listJenis.first().kode)
                }
            }
        } catch (e: Exception) {
            // The lists keep their previous contents, and the error shows.
            println("Error loading masters: ${e.message}")
            toastLevel = ToastLevel.Danger
            // The snackbar runs in its own coroutine because showSnackbar suspends until the
            // message is dismissed; launching it lets this function return at once.
            // loadBarangList, checkBarang, saveBarang and deleteBarang follow the same pattern;
            // getNum does not.
            scope.launch { snackbarHostState.showSnackbar("Error: ${e.message}") }
        }
    }

    // Its callers launch it without a catch of their own, so a failure shows here as an error.
    val loadBarangList: suspend () -> Unit = {
        try {
            // The list and the stock map are replaced only after the fetch succeeds. On failure
            // both keep their last contents.
            val fullList = barangRepository.getVBarangList()
            listBarang = fullList
            // Stock per kode for the list rows; if two rows share a kode, associate keeps the last
            // one. Example: a row with kode B0001 and stok 12.0 gives the entry B0001 to 12.0,
            // which that row shows as its Qty.
            stockMap = fullList.associate { it.kode to it.stok }
        } catch (e: Exception) {
            toastLevel = ToastLevel.Danger
            scope.launch { snackbarHostState.showSnackbar("Error: ${e.message}") }
        }
    }

    // Next code: jenis prefix followed by the highest numeric suffix + 1, zero-padded to 4 digits
    val getNum: suspend () -> Unit = {
        if (barang.jenis.isNullOrEmpty()) {
            // Unlike the other actions, getNum awaits its snackbars. A caller that moves focus
            // after getNum therefore does so only once the message is dismissed.
            toastLevel = ToastLevel.Warning
            snackbarHostState.showSnackbar("Pilih Jenis terlebih dahulu")
        } else {
            isLoadingNum = true
            try {
                val prefix = barang.jenis!!
                // Reads the stored list again instead of using listBarang, so codes saved since
                // the last list reload are counted.
                val rawList = barangRepository.getVBarangList()
                // The prefix match is case-sensitive. It also picks up codes of a longer jenis
                // code that starts with this one; the next step drops those unless the rest of the
                // code parses as a number.
                val filtered = rawList.filter { it.kode.startsWith(prefix) }
                var maxId = 0
                if (filtered.isNotEmpty()) {
                    // The part after the prefix must parse as an Int, or the code is skipped.
                    // Example with prefix MK: MK0007 gives 7, MK0012 gives 12 and MKA01 is
                    // skipped, so maxId becomes 12.
                    val numericParts = filtered.mapNotNull { it.kode.substring(prefix.length).toIntOrNull() }
                    if (numericParts.isNotEmpty()) {
                        maxId = numericParts.max()
                    }
                }
                // Continuing the example, 12 becomes 13 and the new kode is MK0013. With no
                // numeric codes the result is MK0001. padStart does not cut longer numbers, so
                // 9999 is followed by MK10000.
                maxId++
                val newKode = prefix + maxId.toString().padStart(4, '0')
                barang = barang.copy(kode = newKode)
                // If the generated code already exists in the store, onSelectBarang loads it, sets
                // the search flag to false and moves focus to the name field.
                val data = barangRepository.getVBarangByKode(newKode)
                if (data != null) {
                    onSelectBarang(data)
                    isEdit = true
                } else {
                    isEdit = false
                }
            } catch (e: Exception) {
                toastLevel = ToastLevel.Danger
                // This snackbar is awaited inside the catch. The finally block below, and with it
                // the AUTO button's loading state, therefore waits until the message is dismissed.
                snackbarHostState.showSnackbar("Error GetNum: ${e.message}")
            } finally {
                isLoadingNum = false
            }
        }
    }

    // An empty kode skips the lookup; a match switches the form to edit mode with the stored data.
    // An unknown kode keeps the typed fields as a new item, without the id and extra prices of an
    // item edited before.
    val checkBarang: suspend () -> Unit = {
        if (barang.kode.isNotEmpty()) {
            try {
                // Looks up the code currently in the form, so callers set barang.kode before
                // calling this, as the scanner callback and the kode field's Search action do.
                val data = barangRepository.getVBarangByKode(barang.kode)
                if (data != null) {
                    // A match replaces every field of the form with the stored item and discards
                    // what was typed. lokasi and stokAwal are left alone.
                    barang = data.toModel()
                    isEdit = true
                } else {
                    // Clearing the id makes the typed fields a new item, even when another item
                    // was being edited before the code was changed.
                    barang = barang.copy(id = "")
                    additionalPrices = emptyMap()
                    isEdit = false
                }
            } catch (e: Exception) {
                println("Error checking barang: ${e.message}")
                toastLevel = ToastLevel.Danger
                scope.launch { snackbarHostState.showSnackbar("Error: ${e.message}") }
            }
        }
    }

    // Inserts or updates the form's item depending on isEdit. After success it reads the saved row
    // back, keeps the form in edit mode so the next save is an update, refreshes the list in the
    // background and hands the saved row to onResult. The form is not cleared.
    val saveBarang: suspend () -> Unit = {
        try {
            // Only new items are checked against the session's item limit; updates of stored items
            // go straight to the repository.
            if (!isEdit && !sessionManager.canAddBarang()) {
                upgradeMessage = "Batas jumlah barang telah tercapai"
                showUpgradeDialog = true
            } else {
                // Sends the item, the extra price map, the opening stock and the location in one
                // call; isEdit tells the repository whether this is an update.
                barangRepository.saveBarang(barang, additionalPrices, stokAwal, lokasi, isEdit)
                toastLevel = ToastLevel.Success
                scope.launch { snackbarHostState.showSnackbar("Data barang berhasil disimpan") }
                // Read back by kode after saving, so onResult gets the view row as stored rather
                // than the form's model.
                val saved = barangRepository.getVBarangByKode(barang.kode)
                // Switching to edit mode after a first save also triggers the effect keyed on kode
                // and edit mode, which loads the customer types and extra prices for the new item.
                isEdit = true
                // The list reload runs in its own coroutine, so onResult below is called without
                // waiting for it.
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

    // Deletes by the model's id, which only a stored item has; hence the edit-mode guard. The
    // HAPUS button that calls this is shown only in edit mode.
    val deleteBarang: suspend () -> Unit = {
        if (isEdit) {
            try {
                barangRepository.deleteBarang(barang.id)
                toastLevel = ToastLevel.Success
                scope.launch { snackbarHostState.showSnackbar("Data barang berhasil dihapus") }
                // After deletion the form is reset, which also moves focus to the jenis field, and
                // the list is reloaded in the background.
                resetBarang()
                scope.launch { loadBarangList() }
            } catch (e: Exception) {
                toastLevel = ToastLevel.Danger
                scope.launch { snackbarHostState.showSnackbar("Error: ${e.message}") }
            }
        }
    }

    // Runs once when the screen enters composition. Masters load before the list, and both load
    // before the initial lookup. The jenis default from loadMasters is therefore in place before
    // checkBarang replaces it with the stored item or keeps it for a new one.
    LaunchedEffect(Unit) {
        loadMasters()
        loadBarangList()
        // Gives the freshly loaded lists a moment to compose before focus is requested.
        delay(100)
        // The lookup is launched in the screen scope rather than run in this effect's own
        // coroutine.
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
        // The effect's own coroutine does the load, so a key change cancels a load still running
        // and an older item's prices can't arrive after a newer one's.
        if (isEdit && barang.kode.isNotEmpty()) {
            // When isEdit turns false this effect does nothing; resetBarang and checkBarang clear
            // additionalPrices themselves.
            customerTypes = loadCustomerTypes()
            additionalPrices = loadAdditionalPrices(barang.kode)
        }
    }

    // Keep the jenis/supplier search fields showing the name of the selected code
    LaunchedEffect(barang.jenis, listJenis) {
        // Only a jenis code found in the loaded list updates the text. Free text that matches no
        // jenis stays as typed.
        listJenis.find { it.kode == barang.jenis }?.let {
            val nama = it.nama ?: ""
            // The comparison avoids writing a new value while the text already shows the name.
            // When the typed text matches only by case, such as makanan for a jenis named Makanan,
            // it is replaced with the stored spelling, and the new TextFieldValue puts the cursor
            // at the start.
            if (jenisSearchValue.text != nama) {
                jenisSearchValue = TextFieldValue(nama)
            }
        }
    }

    // The same mirroring for the supplier field, keyed on the selected supplier code and the
    // loaded supplier list.
    LaunchedEffect(barang.supplier, listSupplier) {
        listSupplier.find { it.kode == barang.supplier }?.let {
            val nama = it.nama ?: ""
            if (supplierSearchValue.text != nama) {
                supplierSearchValue = TextFieldValue(nama)
            }
        }
    }

    // Restarts whenever the search text or the list changes and cancels a filter still running, so
    // the result belongs to the latest query.
    LaunchedEffect(searchBarangText, listBarang) {
        // Filtering runs off the main thread on the Default dispatcher, which keeps typing
        // responsive with a long list.
        withContext(Dispatchers.Default) {
            filteredBarang = if (searchBarangText.isBlank()) {
                listBarang
            } else {
                // Matches kode or name as a substring, ignoring case. Example: the query ab keeps
                // a row with kode XAB01 and a row named Tabung. A row with a null name can match
                // only by kode.
                listBarang.filter {
                    it.kode.contains(searchBarangText, ignoreCase = true) ||
                        it.nama?.contains(searchBarangText, ignoreCase = true) == true
                }
            }
        }
    }

    // The wide layout shows the item list beside the form, so a search request there needs no sheet
    // and must not leave the flag set (it blocks the shortcuts below).
    LaunchedEffect(showCariDialog, isWideScreen) {
        if (showCariDialog && isWideScreen) showCariDialog = false
    }

    // The sheet is shown only on narrow screens. Its list and search text are the same states the
    // wide list section uses.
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

    // After a jenis is added, the masters are reloaded first so that listJenis contains it, and
    // then the form takes its code. The jenis effect can then find the name and show it in the
    // field.
    BarangAddJenisModal(showAddJenisModal, { closeAddJenis() }) { newJenis ->
        scope.launch {
            loadMasters()
            barang = barang.copy(jenis = newJenis.kode)
            closeAddJenis()
        }
    }

    // The multi-price dialog gets the current kode and selling price, with 0.0 when no price is
    // set.
    BarangMultiPriceDialog(
        showMultiPrice,
        isWideScreen,
        sheetState,
        barang.kode,
        barang.harga ?: 0.0,
        { showMultiPrice = false }
    )

    // The calculator's first result value is ignored. Its selling price replaces Harga, and focus
    // returns to the Harga field. The PPN calculator below does the same.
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
            // Upgrade opens Settings with the subscription section open and scrolled to; this
            // screen closes so the Settings tab shows.
            PendingSettingsState.openSubscriptionSection = true
            PendingSettingsState.autoScrollToSubscription = true
            SnrApp.openTab(PosScreen.Settings)
            onBack()
        },
        {
            showUpgradeDialog = false
            // This message is shown without setting toastLevel, so it takes the last level used.
            scope.launch { snackbarHostState.showSnackbar("Silakan hubungi admin untuk upgrade") }
        }
    )

    // Screen-wide shortcuts. onPreviewKeyEvent sees a key before the focused text field does, so
    // Ctrl combinations are taken here first. Only KeyDown is handled, and returning true consumes
    // the event. The four flags checked first suspend all shortcuts while they are set; the
    // variant, barcode, scanner, add-jenis and upgrade flags are not checked.
    Column(
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { keyEvent ->
                if (!showCalcHarga && !showCalcPPN && !showCariDialog && !showMultiPrice) {
                    if (keyEvent.type == KeyEventType.KeyDown) {
                        // Escape or Back leaves the screen without saving.
                        if (keyEvent.key == Key.Escape || keyEvent.key == Key.Back) {
                            onBack()
                            true
                        } else if (keyEvent.isCtrlPressed && keyEvent.key == Key.H) {
                            // Focus is cleared before a calculator opens, so no form field keeps
                            // focus while the calculator is shown.
                            focusManager.clearFocus()
                            showCalcHarga = true
                            true
                        } else if (keyEvent.isCtrlPressed && keyEvent.key == Key.P) {
                            focusManager.clearFocus()
                            showCalcPPN = true
                            true
                        } else if (keyEvent.isCtrlPressed && keyEvent.key == Key.N) {
                            // Ctrl+N starts a blank item at once, and unsaved changes in the form
                            // are dropped.
                            resetBarang()
                            true
                        } else false
                    } else false
                } else false
            }
    ) {
        CommonTopAppBar(title = "Data Barang", subtitle = "Kelola data barang/produk", onBack = onBack)
        // The form and, on wide screens, the item list are drawn by BarangScreenContent from the
        // state above.
        BarangScreenContent(
            snackbarHostState = snackbarHostState,
            isWideScreen = isWideScreenState,
            focusNama = focusNama,
            barang = barangState,
            focusHarga = focusHarga,
            sessionManager = sessionManager,
            scope = scope,
            deleteBarang = deleteBarang,
            focusJenis = focusJenis,
            jenisSearchValue = jenisSearchValueState,
            listJenis = listJenisState,
            showCariDialog = showCariDialogState,
            focusKode = focusKode,
            showAddJenisModal = showAddJenisModalState,
            getNum = getNum,
            checkBarang = checkBarang,
            showScanner = showScannerState,
            isLoadingNum = isLoadingNumState,
            focusHPP = focusHPP,
            showCalcHarga = showCalcHargaState,
            showCalcPPN = showCalcPPNState,
            focusHargaGrosir = focusHargaGrosir,
            focusHargaSpecial = focusHargaSpecial,
            isEdit = isEditState,
            showAdditionalPrices = showAdditionalPricesState,
            customerTypes = customerTypesState,
            additionalPrices = additionalPricesState,
            focusDisc = focusDisc,
            focusStok = focusStok,
            focusSatuan = focusSatuan,
            saveBarang = saveBarang,
            listLokasi = listLokasiState,
            lokasi = lokasiState,
            stokAwal = stokAwalState,
            supplierSearchValue = supplierSearchValueState,
            listSupplier = listSupplierState,
            resetBarang = resetBarang,
            focusSimpan = focusSimpan,
            showMultiPrice = showMultiPriceState,
            showVarian = showVarianState,
            showBarcodeDialog = showBarcodeDialogState,
            onSelectBarang = onSelectBarang,
            searchBarangText = searchBarangTextState,
            filteredBarang = filteredBarangState,
            stockMap = stockMapState,
            toastLevel = toastLevelState
        )

        // The scanned code is written first, so checkBarang, which reads barang when it runs,
        // looks up that code. Focus moves to the name only after the lookup finishes.
        if (showScanner) {
            ScannerDialog({ showScanner = false }) { code ->
                showScanner = false
                barang = barang.copy(kode = code)
                scope.launch {
                    checkBarang()
                    focusNama.requestFocus()
                }
            }
        }

        // Label print dialog for one copy of the current item. The name falls back to the kode and
        // the barcode is the kode. The price text is Rp followed by formatDecimal of the price
        // with no decimals, or empty when the price is missing or not above zero. The result
        // snackbar reads the kode when printing finishes.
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

        // Variant sheet for the current kode; it shares the screen's snackbar host.
        BarangVarianSheet(showVarian, { showVarian = false }, barang.kode, snackbarHostState)
    }
}

/**
 * Draws the form, and on wide screens the item list, from states owned by BarangScreen, and writes
 * every edit straight back into them. Apart from the scroll position, its only own state is the
 * expansion of the lokasi and tipe dropdowns. Wide screens split the width 0.45 to 0.55 between
 * form and list; narrow screens give the form the full width and group the price fields
 * differently. Actions arrive as suspend lambdas and are launched in the passed scope.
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
    focusHargaSpecial: FocusRequester,
    isEdit: MutableState<Boolean>,
    showAdditionalPrices: MutableState<Boolean>,
    customerTypes: MutableState<List<CustomerTypeEntity>>,
    additionalPrices: MutableState<Map<String, Double>>,
    focusDisc: FocusRequester,
    focusStok: FocusRequester,
    focusSatuan: FocusRequester,
    saveBarang: suspend () -> Unit,
    listLokasi: MutableState<List<LokasiModel>>,
    lokasi: MutableState<String>,
    stokAwal: MutableDoubleState,
    supplierSearchValue: MutableState<TextFieldValue>,
    listSupplier: MutableState<List<SupplierModel>>,
    resetBarang: () -> Unit,
    focusSimpan: FocusRequester,
    showMultiPrice: MutableState<Boolean>,
    showVarian: MutableState<Boolean>,
    showBarcodeDialog: MutableState<Boolean>,
    onSelectBarang: (v_BarangModel) -> Unit,
    searchBarangText: MutableState<String>,
    filteredBarang: MutableState<List<v_BarangModel>>,
    stockMap: MutableState<Map<String, Double>>,
    toastLevel: MutableState<ToastLevel>
) {
    // The Box lets the snackbar host sit at the bottom, over the form and the list.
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
            // Only the form column scrolls. The item list lives in its own column, so its
            // LazyColumn is not nested inside this vertical scroll.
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
                    // If the typed text matches a jenis name, ignoring case, that jenis's kode is
                    // stored. Otherwise the raw text is stored, so a jenis not yet in listJenis
                    // can still be saved.
                    CommonSuggestAppendDropdown(
                        value = jenisSearchValue.value,
                        onValueChange = { newValue ->
                            jenisSearchValue.value = newValue
                            val jenis = listJenis.value.find { it.nama.equals(newValue.text, ignoreCase = true) }
                            barang.value = barang.value.copy(jenis = jenis?.kode ?: newValue.text)
                        },
                        label = "Jenis",
                        items = listJenis.value.map { it.nama ?: "" },
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { state ->
                                if (state.isFocused) {
                                    // Selecting the whole text on focus lets typing replace the
                                    // current jenis name instead of appending to it.
                                    val current = jenisSearchValue.value
                                    jenisSearchValue.value = current.copy(selection = TextRange(0, current.text.length))
                                }
                            }
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.F2) {
                                    showCariDialog.value = true
                                    true
                                } else {
                                    false
                                }
                            },
                        requester = focusJenis,
                        onSuggestionClick = {
                            if (AppState.isHardwareKeyboardAvailable()) {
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
                    // Kode field. Edits write the code only; the stored item is looked up when the
                    // Search action runs, not on each keystroke.
                    CommonCompactOutlinedInput(
                        value = barang.value.kode,
                        onValueChange = { barang.value = barang.value.copy(kode = it) },
                        label = "Kode Barang",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusKode)
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.F2) {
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
                                    // A blank code asks getNum for the next generated code; any
                                    // other code is looked up with checkBarang. Focus moves to the
                                    // name after either one finishes.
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
                                // The camera scanner is offered only on narrow screens.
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
                    // AUTO generates a code even when one is already typed, and overwrites it.
                    CommonCompactButton(
                        text = "AUTO",
                        onClick = {
                            scope.launch {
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

                // Every keystroke goes through onNamaChange, which stores the text after
                // toProperCase, so the field shows the converted text as it is typed.
                CommonCompactOutlinedInput(
                    value = barang.value.nama ?: "",
                    onValueChange = { onNamaChange(barang, it) },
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

                // The two layouts hold the same fields. Wide puts HPP, the calculator buttons and
                // Harga on one row; narrow gives Harga its own row. The Next order is the same in
                // both.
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
                    // Grosir and special prices share one row in both layouts, and Next from
                    // Special goes to Discount.
                    HargaGrosirSpecialRow(barang, focusHargaGrosir, focusHargaSpecial, focusDisc)

                    Spacer(Modifier.height(8.dp))

                    // Extra prices appear only for stored items, since they are fetched and kept
                    // per kode.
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

                        if (showAdditionalPrices.value && customerTypes.value.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            // Only customer types with isDefault equal to 0 get a price row; the
                            // default type gets none here.
                            val nonDefaultTypes = customerTypes.value.filter { it.isDefault == 0 }

                            for (ct in nonDefaultTypes) {
                                // A type with no map entry reads as 0.0. Below, 0.0 is shown as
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
                                    // Clearing the field or typing non-numeric text stores 0.0
                                    // under the type's name rather than removing the entry. The
                                    // map is replaced on each edit, and two types with the same
                                    // name share one entry.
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
                        // Margin over cost as a percentage: (harga - hpp) / hpp * 100. Example:
                        // hpp 8000 and harga 10000 give 25.0, shown through
                        // formatThousandSeparator. Harga below hpp gives a negative margin. A
                        // missing price, or a zero or missing cost, shows an empty field and
                        // avoids dividing by zero.
                        val marginPercent = barang.value.let {
                            if (it.harga != null && it.hpp != null && it.hpp != 0.0) {
                                val margin = ((it.harga!! - it.hpp!!) / it.hpp!!) * 100
                                margin.formatThousandSeparator()
                            } else ""
                        }

                        // Read-only, so its onValueChange never writes anything.
                        CommonCompactOutlinedInput(
                            value = marginPercent,
                            onValueChange = {},
                            label = "Margin (%)",
                            modifier = Modifier.weight(1f),
                            readOnly = true,
                            textAlign = TextAlign.End,
                        )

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

                        // The narrow layout uses larger calculator buttons next to HPP.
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

                    // In both layouts Next on Harga goes on to the wholesale and special prices.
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
                        keyboardActions = KeyboardActions(onNext = { focusHargaGrosir.requestFocus() }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End,
                        selectAllOnFocus = true
                    )

                    Spacer(Modifier.height(8.dp))
                    HargaGrosirSpecialRow(barang, focusHargaGrosir, focusHargaSpecial, focusDisc)

                    Spacer(Modifier.height(8.dp))

                    if (isEdit.value) {
                        val priceLabel = if (showAdditionalPrices.value) {
                            "Sembunyikan Harga Lainnya"
                        } else {
                            "Tampilkan Harga Lainnya"
                        }
                        // The narrow layout uses a filled button for the extra-price toggle and
                        // the wide layout an outlined one; both flip the same flag.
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
                        // The same margin formula and empty cases as in the wide layout.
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
                        // Expansion flag for the lokasi menu, remembered separately in each layout
                        // branch, so switching layout starts the menu closed.
                        var lokasiExpanded by remember { mutableStateOf(false) }
                        ExposedDropdownMenuBox(
                            expanded = lokasiExpanded,
                            onExpandedChange = { lokasiExpanded = it },
                            modifier = Modifier.weight(1f)
                        ) {
                            // Shows the selected location's name, or the raw code when no loaded
                            // location matches, as with the starting default before locations
                            // load.
                            OutlinedTextField(
                                value = listLokasi.value.find { it.kode == lokasi.value }?.nama ?: lokasi.value,
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Lokasi") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = lokasiExpanded) },
                                modifier = Modifier
                                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
                                    .fillMaxWidth()
                            )
                            ExposedDropdownMenu(
                                expanded = lokasiExpanded,
                                onDismissRequest = { lokasiExpanded = false }
                            ) {
                                listLokasi.value.forEach { item ->
                                    DropdownMenuItem(
                                        text = { Text(item.nama ?: item.kode) },
                                        onClick = {
                                            lokasi.value = item.kode
                                            lokasiExpanded = false
                                        }
                                    )
                                }
                            }
                        }

                        // The field shows a number at all times, 0 when nothing is set, and
                        // invalid input stores 0.0.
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

                        // Done on the unit field saves the item, which makes this field the end of
                        // the keyboard path.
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
                                value = listLokasi.value.find { it.kode == lokasi.value }?.nama ?: lokasi.value,
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Lokasi") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = lokasiExpanded) },
                                modifier = Modifier
                                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
                                    .fillMaxWidth()
                            )
                            ExposedDropdownMenu(
                                expanded = lokasiExpanded,
                                onDismissRequest = { lokasiExpanded = false }
                            ) {
                                listLokasi.value.forEach { item ->
                                    DropdownMenuItem(
                                        text = { Text(item.nama ?: item.kode) },
                                        onClick = {
                                            lokasi.value = item.kode
                                            lokasiExpanded = false
                                        }
                                    )
                                }
                            }
                        }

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

                // The product type options depend on the company's tipeUsaha. Any non-null type
                // other than MANUFAKTUR lists BARANG_SETENGAH_JADI first; MANUFAKTUR or no company
                // lists BAHAN_BAKU first. Labels come from ProductionLabels and fall back to the
                // code.
                var tipeExpanded by remember { mutableStateOf(false) }
                // Read from the session on every recomposition of this column.
                val currentPerusahaan = sessionManager.getCurrentPerusahaan()
                val currentTipeUsaha = currentPerusahaan?.tipeUsaha
                val prodLabels = ProductionLabels.get(currentTipeUsaha)
                val tipeOptions = if (currentTipeUsaha != "MANUFAKTUR" && currentTipeUsaha != null) {
                    listOf("BARANG_SETENGAH_JADI", "BARANG_JADI", "PERSEDIAAN")
                } else {
                    listOf("BAHAN_BAKU", "BARANG_JADI", "PERSEDIAAN")
                }
                val tipeLabels = tipeOptions.map { prodLabels.tipeProdukLabelMap[it] ?: it }

                ExposedDropdownMenuBox(
                    expanded = tipeExpanded,
                    onExpandedChange = { tipeExpanded = it },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // indexOf gives -1 when tipeProduk is null or not among the current options,
                    // for example BAHAN_BAKU stored under a non-manufacturing company. The field
                    // is then blank, but the stored value stays until another option is picked.
                    val selectedIndex = tipeOptions.indexOf(barang.value.tipeProduk)
                    OutlinedTextField(
                        value = if (selectedIndex >= 0) tipeLabels[selectedIndex] else "",
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Tipe Produk") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = tipeExpanded) },
                        modifier = Modifier
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
                            .fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        expanded = tipeExpanded,
                        onDismissRequest = { tipeExpanded = false }
                    ) {
                        // Picking an option stores its code, not its label.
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
                    // Uses the same matching as Jenis: a case-insensitive hit stores the supplier's
                    // kode, otherwise the typed text is kept. Picking a suggestion saves the
                    // item straight away instead of moving focus.
                    CommonSuggestAppendDropdown(
                        value = supplierSearchValue.value,
                        onValueChange = { newValue ->
                            supplierSearchValue.value = newValue
                            val supplier = listSupplier.value.find { it.nama.equals(newValue.text, ignoreCase = true) }
                            barang.value = barang.value.copy(supplier = supplier?.kode ?: newValue.text)
                        },
                        label = "Supplier",
                        items = listSupplier.value.map { it.nama ?: "" },
                        modifier = Modifier.weight(1f),
                        onSuggestionClick = { scope.launch { saveBarang() } },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
                    )
                    Spacer(Modifier.width(8.dp))
                    // The switches store their flags on the model as 1 or 0.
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

                Spacer(Modifier.height(8.dp))
                Spacer(Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // BARU and BATAL both reset to a blank item. The Ctrl+N hint follows
                    // CommonUiDimens.isWideScreen, not the isWideScreen state passed in.
                    CommonCompactButton(
                        text = "BARU" + if (CommonUiDimens.isWideScreen) " (ctrl+N)" else "",
                        onClick = { resetBarang() },
                        modifier = Modifier.weight(1.2f),
                        icon = Icons.Default.Add,
                        containerColor = MaterialTheme.colorScheme.tertiary
                    )
                    // The label shows whether saveBarang will insert or update. focusSimpan lets
                    // focus land on this button.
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

                // HAPUS appears only for stored items, matching the guard inside deleteBarang.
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

                // Multi price, variants and barcode printing need a stored kode, so they appear
                // only in edit mode.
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

            // The list column is shown only on wide screens; narrow screens reach the list through
            // the search sheet.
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
        // The color is picked from the toast level when each snackbar is drawn.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp)
        ) { data ->
            toastSnackbarContent(toastLevel, data)
        }
    }
}

// Wholesale (grosir) and special prices, entered as digits; Next walks Grosir → Special → Disc.
@Composable
private fun HargaGrosirSpecialRow(
    barang: MutableState<BarangModel>,
    focusHargaGrosir: FocusRequester,
    focusHargaSpecial: FocusRequester,
    focusDisc: FocusRequester
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // updateHargaGrosir keeps only digits, so 12.500 becomes 12500.0, and text with no digits
        // stores null.
        CommonCompactOutlinedInput(
            value = barang.value.hargaGrosir?.toLong()?.toString() ?: "",
            onValueChange = { updateHargaGrosir(barang, it) },
            label = "Harga Grosir",
            modifier = Modifier.weight(1f).focusRequester(focusHargaGrosir),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focusHargaSpecial.requestFocus() }),
            visualTransformation = ThousandSeparatorTransformation(),
            textAlign = TextAlign.End,
            selectAllOnFocus = true
        )
        // The same digit-only parsing for the special price.
        CommonCompactOutlinedInput(
            value = barang.value.hargaSpecial?.toLong()?.toString() ?: "",
            onValueChange = { v -> barang.value = barang.value.copy(hargaSpecial = v.filter { it.isDigit() }.toDoubleOrNull()) },
            label = "Harga Special",
            modifier = Modifier.weight(1f).focusRequester(focusHargaSpecial),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focusDisc.requestFocus() }),
            visualTransformation = ThousandSeparatorTransformation(),
            textAlign = TextAlign.End,
            selectAllOnFocus = true
        )
    }
}

// Trailing icon buttons of the barang form, shown only on narrow screens.
@Composable
private fun BarangScreenTrailingIcons(
    isWideScreen: State<Boolean>,
    showScanner: MutableState<Boolean>,
    showCariDialog: MutableState<Boolean>
) {
    if (!isWideScreen.value) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // ===== BUTTON QR SCAN =====
            IconButton(
                onClick = { showScanner.value = true }
            ) {
                Icon(Icons.Default.QrCodeScanner, contentDescription = null)
            }

            // ===== BUTTON CARI BARANG =====
            CommonIconButton(
                uiIcons = Icons.Default.Search,
                onClick = { showCariDialog.value = true },
                size = 48.dp,
                padding = 12.dp,
            )
        }
    }
}

/**
 * Requests focus on the HPP field.
 */
private fun moveFocusToHpp(focusHPP: FocusRequester, keyboardActionScope: KeyboardActionScope) {
    focusHPP.requestFocus()
}

/**
 * Stores the name after toProperCase, like onNamaChange.
 */
private fun updateBarangName(barang: MutableState<BarangModel>, newValue: String) {
    barang.value = barang.value.copy(
        nama = newValue.toProperCase()
    )
}

/**
 * Requests focus on the selling price field.
 */
private fun moveFocusToHarga(
    focusHarga: FocusRequester,
    keyboardActionScope: KeyboardActionScope
) {
    focusHarga.requestFocus()
}

// ===== VALIDASI HANYA ANGKA =====
private fun updateHpp(barang: MutableState<BarangModel>, newValue: String) {
    // Keeps digits only: 1.250 becomes 1250 and is stored as 1250.0. With no digits, HPP becomes
    // null.
    val filtered = newValue.filter { it.isDigit() }
    barang.value = barang.value.copy(
        hpp = filtered.toDoubleOrNull()
    )
}

/**
 * Requests focus on the wholesale price field.
 */
private fun moveFocusToHargaGrosir(
    focusHargaGrosir: FocusRequester,
    keyboardActionScope: KeyboardActionScope
) {
    focusHargaGrosir.requestFocus()
}

// ===== VALIDASI HANYA ANGKA =====
private fun updateHarga(barang: MutableState<BarangModel>, newValue: String) {
    // Digit-only parsing for the selling price, as for HPP.
    val filtered = newValue.filter { it.isDigit() }
    barang.value = barang.value.copy(
        harga = filtered.toDoubleOrNull()
    )
}

private fun updateAdditionalPrice(
    ct: CustomerTypeEntity,
    additionalPrices: MutableState<Map<String, Double>>,
    newValue: String
) {
    // No digits stores 0.0 for this customer type rather than removing the entry.
    val filtered = newValue.filter { it.isDigit() }
    val value = filtered.toDoubleOrNull() ?: 0.0
    additionalPrices.value = additionalPrices.value + (ct.nama to value)
}

// ===== VALIDASI HARGA GROSIR =====
private fun updateHargaGrosir(barang: MutableState<BarangModel>, newValue: String) {
    // Example: 7,500 becomes 7500 and is stored as 7500.0.
    val filtered = newValue.filter { it.isDigit() }
    barang.value = barang.value.copy(
        hargaGrosir = filtered.toDoubleOrNull()
    )
}

/**
 * Requests focus on the opening stock field.
 */
private fun moveFocusToStok(focusStok: FocusRequester, keyboardActionScope: KeyboardActionScope) {
    focusStok.requestFocus()
}

/**
 * This one-argument overload changes nothing; the two-argument onStokChanged writes the model's
 * stok.
 */
private fun onStokChanged(it: String) {
}

/**
 * Requests focus on the selling price field, like moveFocusToHarga.
 */
private fun moveFocusToHargaAlternate(
    focusHarga: FocusRequester,
    keyboardActionScope: KeyboardActionScope
) {
    focusHarga.requestFocus()
}

// ===== VALIDASI HANYA ANGKA =====
private fun updateHppAlternate(barang: MutableState<BarangModel>, newValue: String) {
    // The same digit-only HPP parsing as updateHpp.
    val filtered = newValue.filter { it.isDigit() }
    barang.value = barang.value.copy(
        hpp = filtered.toDoubleOrNull()
    )
}

// ── Dropdown helpers for Tipe ─────────────────────────────────────────────

@Composable
private fun ExposedDropdownMenuBoxScope.tipeDropdown(
    tipeOptions: List<String>,
    tipeLabels: List<String>,
    barang: MutableState<BarangModel>,
    tipeExpanded: MutableState<Boolean>
) {
    // Shows the label paired with the stored tipeProduk, or the default text when tipeProduk is
    // null or not among the options.
    val tipeDisplay = tipeOptions.zip(tipeLabels).firstOrNull { it.first == readBarang(barang).tipeProduk }?.second ?: "— Default"
    
    CommonCompactOutlinedInput(
        value = tipeDisplay,
        onValueChange = { onTipeTextChanged(it) },
        label =  "Tipe Produk",
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(readTipeExpanded(tipeExpanded)) }
    )
    
    // Unlike the inline tipe menu in BarangScreenContent, this menu begins with a default entry
    // that sets tipeProduk to null.
    ExposedDropdownMenu(
        expanded = readTipeExpanded(tipeExpanded),
        onDismissRequest = { writeTipeExpanded(tipeExpanded, false) }
    ) {
        // — Default
        DropdownMenuItem(
            text = { Text("— Default") },
            onClick = {
                writeBarang(barang, readBarang(barang).copy(tipeProduk = null))
                writeTipeExpanded(tipeExpanded, false)
            }
        )
        tipeOptions.zip(tipeLabels).forEach { (code, label) ->
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    writeBarang(barang, readBarang(barang).copy(tipeProduk = code))
                    writeTipeExpanded(tipeExpanded, false)
                }
            )
        }
    }
}

/**
 * Supplier text handler that commits a supplier only on an exact, case-sensitive name match. The
 * inline supplier field in BarangScreenContent ignores case and stores the raw text when nothing
 * matches.
 */
private fun onSupplierSearchChanged(
    supplierSearchValue: MutableState<TextFieldValue>,
    listSupplier: MutableState<List<SupplierModel>>,
    barang: MutableState<BarangModel>,
    newValue: androidx.compose.ui.text.input.TextFieldValue
) {
    // The text field takes the new value whether or not a supplier matches.
    writeSupplierSearchValue(supplierSearchValue, newValue)
    // Check if the typed text exactly matches one of the existing suppliers
    val match = readListSupplier(listSupplier).find { it.nama == newValue.text }
    // Without an exact match the previously chosen supplier is kept, so partial or unmatched
    // text never clears the supplier.
    if (match != null) {
        writeBarang(barang, readBarang(barang).copy(supplier = match.kode))
    }
}

// ── Checkbox flag updates (stored as 1/0) ──────────────────────────────────────────

private fun updateStockedFlag(barang: MutableState<BarangModel>, it: Boolean) { writeBarang(barang, readBarang(barang).copy(stocked = if (it) 1 else 0)) }

/**
 * Checked stores 1 and unchecked stores 0, as with the stocked and status flags.
 */
private fun updateBkpFlag(barang: MutableState<BarangModel>, it: Boolean) { writeBarang(barang, readBarang(barang).copy(bkp = if (it) 1 else 0)) }

private fun updateStatusFlag(barang: MutableState<BarangModel>, it: Boolean) { writeBarang(barang, readBarang(barang).copy(status = if (it) 1 else 0)) }

/**
 * Reads the level when the snackbar is drawn, so the snackbar follows the latest toastLevel.
 */
@Composable
private fun toastSnackbarContent(toastLevel: MutableState<ToastLevel>, data: SnackbarData) {
    CustomToastSnackbar(data = data, level = readToastLevel(toastLevel))
}

// This file is part of BarangScreenKt and shows its handlers for a scanned barcode,
// label printing, the search field and the barang list. The other parts of the file
// declare the members used here:
// private fun setSearchBarangText(searchBarangText: MutableState<String>, value: String)
// private fun setBarang(barang: MutableState<BarangModel>, model: BarangModel)
// private fun setShowScanner(showScanner: MutableState<Boolean>, value: Boolean)
internal fun onBarcodeScanned(
    scope: CoroutineScope,
    barcode: String, 
    barang: MutableState<BarangModel>, 
    checkBarang: suspend () -> Unit, 
    focusNama: FocusRequester,
    showScanner: MutableState<Boolean>
) {
    // The same steps as the ScannerDialog callback in BarangScreen: write the code, then look it
    // up and focus the name in a coroutine.
    setBarang(barang, barang.value.copy(kode = barcode))
    scope.launch {
        checkBarang()
        focusNama.requestFocus()
    }
    // The scanner flag is cleared right after the lookup is launched, without waiting for the
    // lookup.
    setShowScanner(showScanner, false)
}

/**
 * Prints labels for the form's item straight through BarcodeLabelPrinter, without the print
 * dialog. The name falls back to the kode, and a missing price is sent as 0.0. The snackbar is
 * launched once printLabelsFromBarang returns without throwing; no result from that call is read
 * here.
 */
internal fun onPrintLabel(
    scope: CoroutineScope,
    barang: MutableState<BarangModel>, 
    snackbarHostState: SnackbarHostState, 
    showPrice: Boolean,
    labelSize: LabelSize
) {
    // A new printer object is made on each call.
    val barcodePrinter = BarcodeLabelPrinter()
    barcodePrinter.printLabelsFromBarang(
        kode = barang.value.kode,
        nama = barang.value.nama ?: barang.value.kode,
        harga = barang.value.harga ?: 0.0,
        showPrice = showPrice,
        labelSize = labelSize
    )
    scope.launch { snackbarHostState.showSnackbar("Label barcode dicetak") }
}

/**
 * Writing the search text reruns the filter effect in BarangScreen.
 */
internal fun onSearchQueryChange(searchBarangText: MutableState<String>, query: String) {
    setSearchBarangText(searchBarangText, query)
}

/**
 * Rows for both lists. Each row shows the name, the kode and the stock from stockMap, and a tap
 * passes the row to onSelectBarang.
 */
private fun LazyListScope.barangListContent(
    filteredBarang: List<v_BarangModel>, 
    stockMap: Map<String, Double>,
    onSelectBarang: (v_BarangModel) -> Unit
) {
    items(filteredBarang) { item ->
        val cs = MaterialTheme.colorScheme
        val theme = MaterialTheme
        // Stock is looked up in stockMap by kode, so a row with no entry shows -. A present value
        // is shown through formatThousandSeparator.
        val qty = stockMap[item.kode]?.formatThousandSeparator() ?: "-"
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(cs.surface)
                .clickable { onSelectBarang(item) }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(0.45f)) {
                Text(item.nama, style = theme.typography.bodySmall, color = cs.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                HorizontalDivider(thickness = 1.dp, modifier = Modifier.padding(top = 2.dp))
            }
            Text(item.kode, color = cs.onSurface, style = theme.typography.bodySmall, modifier = Modifier.weight(0.25f))
            Text("Qty: $qty", color = cs.onSurface, style = theme.typography.bodySmall, modifier = Modifier.weight(0.3f))
        }
    }
    // With an empty list, a single message item is added after the zero rows.
    if (filteredBarang.isEmpty()) {
        item { EmptyText("Tidak ada barang ditemukan") }
    }
}

/**
 * Plain readers and writers for the customer-type and extra-price states follow.
 */
private fun readCustomerTypes(customerTypes: MutableState<List<CustomerTypeEntity>>): List<CustomerTypeEntity> {
    return customerTypes.value
}

fun setCustomerTypes(
    customerTypes: MutableState<List<CustomerTypeEntity>>,
    list: List<CustomerTypeEntity>
) {
    customerTypes.value = list
}

fun readAdditionalPrices(additionalPrices: MutableState<Map<String, Double>>): Map<String, Double> {
    return additionalPrices.value
}

fun setAdditionalPrices(
    additionalPrices: MutableState<Map<String, Double>>,
    map: Map<String, Double>
) {
    additionalPrices.value = map
}

/**
 * List section beside the form on wide screens: a search field bound to searchBarangText above the
 * filtered rows.
 */
@Composable
internal fun BarangListSection(
    onSelectBarang: (v_BarangModel) -> Unit,
    searchBarangText: MutableState<String>,
    isWideScreen: State<Boolean>,
    filteredBarang: MutableState<List<v_BarangModel>>,
    stockMap: MutableState<Map<String, Double>>,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title depends on CommonUiDimens.isWideScreen(), while the field width below
            // depends on the isWideScreen state.
            if (CommonUiDimens.isWideScreen()) {
                Text(
                    text = "Daftar Barang",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            CommonCompactOutlinedInput(
                value = readSearchBarangText(searchBarangText),
                onValueChange = { searchBarangText.value = it },
                label = "Cari",
                modifier = Modifier.width(if (readIsWideScreen(isWideScreen)) 250.dp else 180.dp),
                placeholder = "Kode atau nama...",
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = "Search",
                        tint = CommonUiDimens.MutedText,
                        modifier = Modifier.size(18.dp)
                    )
                }
            )
        }
        Spacer(Modifier.height(16.dp))
        HorizontalDivider()
        // The rows are emitted through barangListSectionRows, which takes this LazyListScope as an
        // argument.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            barangListSectionRows(
                filteredBarang,
                onSelectBarang,
                stockMap,
                this
            )
        }
    }
}

/**
 * Sets the search flag to false; the throwable is not examined.
 */
private fun closeCariDialogOnFailure(
    showCariDialog: MutableState<Boolean>,
    it: Throwable
): Unit {
    setShowCariDialog(showCariDialog, false)
    return Unit
}

// Keyboard "next" moves focus to the discount field.
internal fun focusDiscActions(focusDisc: FocusRequester) = KeyboardActions(onNext = { focusDisc.requestFocus() })

// Keyboard "next" moves focus to the stock field.
internal fun focusStokActions(focusStok: FocusRequester) = KeyboardActions(onNext = { focusStok.requestFocus() })

// Keyboard "next" moves focus to the unit field.
internal fun focusSatuanActions(focusSatuan: FocusRequester) = KeyboardActions(onNext = { focusSatuan.requestFocus() })

// Keeps only the digits of the input; an empty result leaves the field null.
internal fun onDiscountChanged(barang: MutableState<BarangModel>, newValue: String) {
    // Example: 10% keeps 10 and stores 10.0.
    barang.value = barang.value.copy(
        disc = newValue.filter { it.isDigit() }.toDoubleOrNull()
    )
}

// Keeps only the digits of the input; an empty result leaves the field null.
internal fun onStokChanged(barang: MutableState<BarangModel>, newValue: String) {
    // This writes the model's stok field, not stokAwal, which saveBarang sends separately.
    barang.value = barang.value.copy(
        stok = newValue.filter { it.isDigit() }.toDoubleOrNull()
    )
}

// Stores the price for one customer type, keyed by its name; no digits means 0.
internal fun onAdditionalPriceChanged(
    ct: CustomerTypeEntity,
    additionalPrices: MutableState<Map<String, Double>>,
    newValue: String
) {
    val h = newValue.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0
    additionalPrices.value = additionalPrices.value + (ct.nama to h)
}

/**
 * Standalone lokasi picker. The anchor shows Pilih Lokasi when no loaded location matches, and
 * each item shows its name or an empty text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun lokasiDropdown(
    listLokasi: MutableState<List<LokasiModel>>,
    lokasi: MutableState<String>,
    lokasiExpanded: MutableState<Boolean>
) {
    // onExpandedChange ignores the requested value and flips the flag.
    ExposedDropdownMenuBox(
        expanded = lokasiExpanded.value,
        onExpandedChange = { lokasiExpanded.value = !lokasiExpanded.value }
    ) {
        val selectedNama = listLokasi.value.firstOrNull { it.kode == lokasi.value }?.nama ?: "Pilih Lokasi"
        CommonCompactOutlinedInput(
            value = selectedNama,
            onValueChange = {},
            label = "Lokasi Stock",
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = lokasiExpanded.value) }
        )
        ExposedDropdownMenu(
            expanded = lokasiExpanded.value,
            onDismissRequest = { lokasiExpanded.value = false }
        ) {
            listLokasi.value.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.nama ?: "") },
                    onClick = {
                        lokasi.value = item.kode
                        lokasiExpanded.value = false
                    }
                )
            }
        }
    }
}

/**
 * No digits stores 0.0, so the opening stock is never null.
 */
private fun onStokAwalChange(stokAwal: MutableDoubleState, newValue: String) {
    setStokAwal(stokAwal, newValue.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0)
}

/**
 * Launches the save and returns at once.
 */
private fun KeyboardActionScope.onSaveKeyboardAction(
    scope: CoroutineScope,
    saveBarang: suspend () -> Unit
) {
    scope.launch { saveBarang() }
}

/**
 * Used by the Nama field.
 */
private fun onNamaChange(barang: MutableState<BarangModel>, newValue: String) {
    setBarang(barang, barang(barang).copy(nama = newValue.toProperCase()))
}

/**
 * Flips the flag whatever value is passed in.
 */
private fun onLokasiExpandedToggle(lokasiExpanded: MutableState<Boolean>, @Suppress("UNUSED_PARAMETER") newValue: Boolean) {
    setLokasiExpanded(lokasiExpanded, !isLokasiExpanded(lokasiExpanded))
}

/**
 * The same picker as lokasiDropdown, written through the accessor functions.
 */
@Composable
private fun androidx.compose.material3.ExposedDropdownMenuBoxScope.LokasiDropdown(
    listLokasi: MutableState<List<LokasiModel>>,
    lokasi: MutableState<String>,
    lokasiExpanded: MutableState<Boolean>
) {
    val selectedLokasi = listLokasi(listLokasi).find { it.kode == lokasi(lokasi) }?.nama ?: "Pilih Lokasi"
    CommonCompactOutlinedInput(
        value = selectedLokasi,
        onValueChange = {},
        readOnly = true,
        label = "Lokasi Stock",
        trailingIcon = { LokasiTrailingIcon(lokasiExpanded) },
        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
    )
    ExposedDropdownMenu(
        expanded = isLokasiExpanded(lokasiExpanded),
        onDismissRequest = { setLokasiExpanded(lokasiExpanded, false) }
    ) {
        listLokasi(listLokasi).forEach { lokasiItem ->
            DropdownMenuItem(
                text = { LokasiItemText(lokasiItem) },
                onClick = {
                    setLokasi(lokasi, lokasiItem.kode)
                    setLokasiExpanded(lokasiExpanded, false)
                }
            )
        }
    }
}

/**
 * Requests focus on the unit field.
 */
private fun KeyboardActionScope.requestSatuanFocus(focusSatuan: FocusRequester) {
    focusSatuan.requestFocus()
}

/**
 * The same parsing as onStokAwalChange.
 */
private fun onStokAwalChangeAlt(stokAwal: MutableDoubleState, newValue: String) {
    setStokAwal(stokAwal, newValue.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0)
}

/**
 * The same as onSaveKeyboardAction.
 */
private fun KeyboardActionScope.onSaveKeyboardActionAlt(
    scope: CoroutineScope,
    saveBarang: suspend () -> Unit
) {
    scope.launch { saveBarang() }
}

/**
 * The same as onNamaChange.
 */
private fun onNamaChangeAlt(barang: MutableState<BarangModel>, newValue: String) {
    setBarang(barang, barang(barang).copy(nama = newValue.toProperCase()))
}

/**
 * Flips the tipe menu flag whatever value is passed in.
 */
private fun onTipeExpandedToggle(tipeExpanded: MutableState<Boolean>, @Suppress("UNUSED_PARAMETER") newValue: Boolean) {
    setTipeExpanded(tipeExpanded, !isTipeExpanded(tipeExpanded))
}

private fun onTipeTextChange(@Suppress("UNUSED_PARAMETER") value: String) {
    // Read-only field: typed text is ignored.
}

@Composable
private fun LokasiTrailingIcon(lokasiExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isLokasiExpanded(lokasiExpanded))
}

@Composable
private fun LokasiItemText(lokasiItem: LokasiModel) {
    Text(lokasiItem.nama ?: "")
}

// ── State accessors used by the handlers above ──────────────────────────────

private fun readSearchBarangText(searchBarangText: MutableState<String>): String = searchBarangText.value

private fun readIsWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

private fun setShowCariDialog(showCariDialog: MutableState<Boolean>, value: Boolean) {
    showCariDialog.value = value
}

// Emits the rows of the item list section from the current filtered list and stock map.
private fun barangListSectionRows(
    filteredBarang: MutableState<List<v_BarangModel>>,
    onSelectBarang: (v_BarangModel) -> Unit,
    stockMap: MutableState<Map<String, Double>>,
    scope: LazyListScope
) {
    scope.barangListContent(filteredBarang.value, stockMap.value, onSelectBarang)
}

private fun setStokAwal(stokAwal: MutableDoubleState, value: Double) {
    stokAwal.doubleValue = value
}

/**
 * Each write replaces the whole BarangModel, so everything that reads barang.value recomposes.
 */
private fun setBarang(barang: MutableState<BarangModel>, model: BarangModel) {
    barang.value = model
}

private fun barang(barang: MutableState<BarangModel>): BarangModel = barang.value

private fun readBarang(barang: MutableState<BarangModel>): BarangModel = barang.value

private fun writeBarang(barang: MutableState<BarangModel>, model: BarangModel) = setBarang(barang, model)

private fun isLokasiExpanded(lokasiExpanded: MutableState<Boolean>): Boolean = lokasiExpanded.value

private fun setLokasiExpanded(lokasiExpanded: MutableState<Boolean>, value: Boolean) {
    lokasiExpanded.value = value
}

private fun listLokasi(listLokasi: MutableState<List<LokasiModel>>): List<LokasiModel> = listLokasi.value

private fun lokasi(lokasi: MutableState<String>): String = lokasi.value

private fun setLokasi(lokasi: MutableState<String>, kode: String) {
    lokasi.value = kode
}

private fun isTipeExpanded(tipeExpanded: MutableState<Boolean>): Boolean = tipeExpanded.value

private fun setTipeExpanded(tipeExpanded: MutableState<Boolean>, value: Boolean) {
    tipeExpanded.value = value
}

private fun readTipeExpanded(tipeExpanded: MutableState<Boolean>): Boolean = isTipeExpanded(tipeExpanded)

private fun writeTipeExpanded(tipeExpanded: MutableState<Boolean>, value: Boolean) = setTipeExpanded(tipeExpanded, value)

// The tipe field is read-only, so typed text never changes the stored tipeProduk.
private fun onTipeTextChanged(value: String) = onTipeTextChange(value)

private fun writeSupplierSearchValue(supplierSearchValue: MutableState<TextFieldValue>, value: TextFieldValue) {
    supplierSearchValue.value = value
}

private fun readListSupplier(listSupplier: MutableState<List<SupplierModel>>): List<SupplierModel> = listSupplier.value

private fun readToastLevel(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value

private fun setShowScanner(showScanner: MutableState<Boolean>, value: Boolean) {
    showScanner.value = value
}

private fun setSearchBarangText(searchBarangText: MutableState<String>, value: String) {
    searchBarangText.value = value
}

/**
 * Placeholder text for an empty list.
 */
@Composable
private fun EmptyText(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.bodySmall
    )
}

// Item list for the narrow layout's search sheet: a search field over the same rows as the wide
// list section.
@Composable
internal fun BarangSearchList(
    searchText: String,
    onSearchTextChange: (String) -> Unit,
    items: List<v_BarangModel>,
    stockMap: Map<String, Double>,
    isWideScreen: Boolean,
    onSelect: (v_BarangModel) -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        CommonCompactOutlinedInput(
            value = searchText,
            onValueChange = onSearchTextChange,
            label = "Cari",
            modifier = Modifier.fillMaxWidth(if (isWideScreen) 0.5f else 1f),
            placeholder = "Kode atau nama..."
        )
        Spacer(Modifier.height(8.dp))
        // A fixed height bounds the lazy list inside the sheet's column.
        LazyColumn(Modifier.fillMaxWidth().height(420.dp)) {
            barangListContent(items, stockMap, onSelect)
        }
    }
}

// Extra prices per customer type for the form's "Harga Lainnya" rows.
internal suspend fun loadCustomerTypes(): List<CustomerTypeEntity> = BarangRepository().getCustomerTypes()

/**
 * Like loadCustomerTypes, this builds its own BarangRepository instead of using the one from
 * LocalRepositorySwitcher. The form reads the returned map by customer-type name.
 */
internal suspend fun loadAdditionalPrices(kode: String): Map<String, Double> = BarangRepository().getAdditionalPrices(kode)
