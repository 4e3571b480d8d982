package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi

@Composable
fun ScreenBarang(
    viewModel: AuthViewModel,
    navigator: Navigator,
    initialKode: String? = null,
    mode: String,
    isFromCache: Boolean = false
) {
    // This wrapper always requires a mode and builds the database module from the view model,
    // while BarangScreen accepts a null mode.
    BarangScreen(
        viewModel = viewModel,
        dbModule = authedDbModule(viewModel),
        navigator = navigator,
        initialKode = initialKode,
        mode = mode,
        isFromCache = isFromCache
    )
}

@Composable
fun BarangScreen(
    viewModel: AuthViewModel,
    dbModule: iAuthedDbModule,
    navigator: Navigator,
    initialKode: String? = null,
    mode: String? = null,
    isFromCache: Boolean = false,
    modifier: Modifier = Modifier
) {
    val authVm = viewModel

    // Layar lebar hanya dibaca, tidak pernah diubah dari layar ini
    val isWideScreen by remember {
        derivedStateOf {
            // True on a tablet, or whenever BYPASS_MODE is enabled regardless of the device.
            iPOS() == iPlatforms.Cjs.TABLET || BYPASS_MODE.enabled
        }
    }

    // State Toast
    var toastLevel by remember { mutableStateOf(ToastLevel.INFO) }

    // State Data List
    var listJenis by remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    var listLokasi by remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    var listSupplier by remember { mutableStateOf<List<SupplierModel>>(emptyList()) }
    var listBarang by remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    var filteredBarang by remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    var stockMap by remember { mutableStateOf<Map<String, List<StockPerLokasi>>>(emptyMap()) }

    // State Search
    var searchBarangText by remember { mutableStateOf("") }

    // State Utama
    var barang by remember { mutableStateOf(BarangModel()) }
    var lokasi by remember { mutableStateOf("") }
    var jenisSearchValue by remember { mutableStateOf(TextFieldValue("")) }
    var supplierSearchValue by remember { mutableStateOf(TextFieldValue("")) }
    var stokAwal by remember { mutableDoubleStateOf(0.0) }
    var isEdit by remember { mutableStateOf(false) }
    var isLoadingNum by remember { mutableStateOf(false) }

    // State Modal & Dropdown
    var showCariDialog by remember { mutableStateOf(false) }
    var showAddJenisModal by remember { mutableStateOf(false) }
    var showMultiPrice by remember { mutableStateOf(false) }
    var showCalcHarga by remember { mutableStateOf(false) }
    var showCalcPPN by remember { mutableStateOf(false) }
    var showVarian by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    var showBarcodeDialog by remember { mutableStateOf(false) }
    var lokasiExpanded by remember { mutableStateOf(false) }
    var tipeExpanded by remember { mutableStateOf(false) }

    // State Limit & Blocking
    var showUpgradeDialog by remember { mutableStateOf(false) }
    var upgradeMessage by remember { mutableStateOf("") }

    var showAdditionalPrices by remember { mutableStateOf(false) }

    // Coroutines launched from this scope are cancelled when BarangScreen leaves composition.
    val scope = rememberCoroutineScope()

    // Deteksi error kuota dari AppState
    val currentAppState by viewModel.stateApps.collectAsState()

    // Keyed on the collected state, so this reruns only when a new value arrives. StateFlow skips
    // equal values, so an identical OutOfLimit reply does not reopen a dismissed dialog.
    LaunchedEffect(currentAppState) {
        // Jika balikan dari server adalah error batas kuota
        if (currentAppState is AppState.OutOfLimit) {
            // The cast is required because currentAppState is a delegated property, so Kotlin
            // cannot smart-cast it after the is check.
            upgradeMessage = (currentAppState as AppState.OutOfLimit).message
            // Munculkan popup dialog
            showUpgradeDialog = true

            toastLevel = ToastLevel.ALERT
        }
    }
    // RENDER UI
    Column(modifier = modifier) {
        // Names differ across this call: isFromCache goes in as isListBarangkodii, initialKode as
        // fromCache, and the filtered list as listBarang. viewModel and authVm are the same
        // object.
        LayoutContent(
            dbModule = dbModule,
            viewModel = viewModel,
            onBarcodePrefixChanged = { showBarcodeDialog = true },
            authVm = authVm,
            listJenis = listJenis,
            listLokasi = listLokasi,
            listSupplier = listSupplier,
            isListBarangkodii = isFromCache,
            fromCache = initialKode,
            listBarang = filteredBarang,
            mode = mode,
            scope = scope
        )
    }
}
