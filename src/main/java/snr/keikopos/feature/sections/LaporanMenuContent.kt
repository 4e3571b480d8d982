/*
 * Builds the report menu screen and turns a chosen report plus its filter values into something
 * the user can view or save. LaporanMenuContent holds every filter as remembered Compose state and
 * draws permission-gated menu cards and report sections. A tap either goes to a native screen
 * through onNativeNavigate or opens the filter dialog through openFilter. The dialog's export
 * callback hands the raw MutableState objects to exportLaporan, which picks one of five paths in
 * order: Daftar Produk, sales summary levels, sales groupings, the tabularReports set, and
 * otherwise a server route. Local paths build ListReportData in a coroutine and render it through
 * showReport, while the server path fetches HTML or downloads a file. Each path ends by setting
 * showViewer, which opens the bottom-sheet ReportViewer.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material3.ExperimentalMaterial3Api
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.ic_byop
import keikopos.composeapp.generated.resources.ic_credit_card
import keikopos.composeapp.generated.resources.ic_customer
import keikopos.composeapp.generated.resources.ic_dashboard
import keikopos.composeapp.generated.resources.ic_done
import keikopos.composeapp.generated.resources.ic_exclamation
import keikopos.composeapp.generated.resources.ic_favorite
import keikopos.composeapp.generated.resources.ic_group
import keikopos.composeapp.generated.resources.ic_history
import keikopos.composeapp.generated.resources.ic_list
import keikopos.composeapp.generated.resources.ic_money
import keikopos.composeapp.generated.resources.ic_product
import keikopos.composeapp.generated.resources.ic_purchase
import keikopos.composeapp.generated.resources.ic_report
import keikopos.composeapp.generated.resources.ic_return
import keikopos.composeapp.generated.resources.ic_return_
import keikopos.composeapp.generated.resources.ic_sales
import keikopos.composeapp.generated.resources.ic_stok
import keikopos.composeapp.generated.resources.ic_supplier
import keikopos.composeapp.generated.resources.ic_tools
import keikopos.composeapp.generated.resources.ic_user
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.FilterConfig
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.feature.laporan.buildDaftarProduk
import snr.keikopos.feature.laporan.buildSalesGrouped
import snr.keikopos.feature.laporan.buildSalesSummary
import snr.keikopos.feature.laporan.buildTabularReport
import snr.keikopos.feature.laporan.enc
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.feature.laporan.tabularReports
import snr.keikopos.services.BaseUrl
import snr.keikopos.services.FileDownloader
import snr.keikopos.services.fetch
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.feature.laporan.ListReportData
import snr.keikopos.feature.laporan.ReportFilter
import snr.keikopos.feature.laporan.buildReportRoute
import snr.keikopos.feature.laporan.endOfDay
import snr.keikopos.feature.laporan.exportReport
import snr.keikopos.feature.laporan.getFilterConfig
import snr.keikopos.feature.laporan.ReportFilterDialog
import snr.keikopos.feature.laporan.ReportItem
import snr.keikopos.feature.laporan.ReportSectionComponent
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.MenuCard
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.ReportViewer
import snr.keikopos.services.rememberFileDownloader
import snr.keikopos.util.logToFile
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.night700
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

/**
 * Shows the Laporan menu and owns every piece of dialog, filter and viewer state; the composable
 * itself never exports anything, only wires the dialog callback to exportLaporan.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LaporanMenuContent(
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit,
    onNativeNavigate: (String) -> Unit
) {
    // A null hak gives split results below: sections and cards gated with "hak != null" are
    // hidden, while items and cards gated with "hak == null ||" stay enabled.
    val hak = sessionManager.getCurrentHakAkses()
    val currentPerusahaan = sessionManager.getCurrentPerusahaan()
    // The labels drive the production section's wording and also reach the SPK builder; tipeUsaha
    // may be null when no company is selected, and ProductionLabels.get receives it as is.
    val labels = ProductionLabels.get(currentPerusahaan?.tipeUsaha)

    val scrollState = rememberScrollState()
    val isWide by AppState.isWideScreenState()
    // On a wide screen the menu column uses 60% of the available width; otherwise it uses the full
    // width.
    val contentMaxWidth = if (isWide) 0.6f else 1f
    val fileDownloader = rememberFileDownloader()
    val repositorySwitcher = LocalRepositorySwitcher.current
    // This scope is bound to the composition, so export coroutines launched on it are cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // State for dialog dan viewer
    val showDialogDelegate = remember { mutableStateOf(false) }
    // Each filter keeps both the MutableState object and a delegated var: the var serves the
    // dialog and lambdas here, and the object is what exportLaporan and its helpers read and
    // write, since they are plain functions outside composition.
    var showDialog by showDialogDelegate
    val showViewerDelegate = remember { mutableStateOf(false) }
    var showViewer by showViewerDelegate
    val reportUrlDelegate = remember { mutableStateOf("") }
    // reportUrl receives output from the Daftar Produk, sales summary and sales grouping paths,
    // while reportHtml receives output from the tabular and server paths; the viewer shows
    // reportHtml and falls back to reportUrl only when reportHtml is empty.
    var reportUrl by reportUrlDelegate
    val reportHtmlDelegate = remember { mutableStateOf("") }
    var reportHtml by reportHtmlDelegate
    val selectedReportDelegate = remember { mutableStateOf("") }
    var selectedReport by selectedReportDelegate
    // FilterConfig comes from getFilterConfig for the tapped report and tells the dialog which
    // filters to offer.
    var filterConfig by remember { mutableStateOf(FilterConfig()) }

    // State for filters
    val dariDelegate = remember {
        // LocalDate.toString gives the ISO form YYYY-MM-DD in the device's time zone, and this
        // date-only string is sent as is to builders and as the X-Filter-Dari header.
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
        mutableStateOf(today)
    }
    var dari by dariDelegate
    val sampaiDelegate = remember {
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
        // sampai starts as the same date with " 23:59:59" appended, so the default range covers
        // the whole of today.
        mutableStateOf("$today 23:59:59")
    }
    var sampai by sampaiDelegate
    val selectedJenisDelegate = remember { mutableStateOf("") }
    var selectedJenis by selectedJenisDelegate
    val selectedLokasiDelegate = remember { mutableStateOf("") }
    var selectedLokasi by selectedLokasiDelegate
    val selectedSupplierDelegate = remember { mutableStateOf("") }
    var selectedSupplier by selectedSupplierDelegate
    var selectedSupplierNama by remember { mutableStateOf("") }
    val selectedCustomerDelegate = remember { mutableStateOf("") }
    var selectedCustomer by selectedCustomerDelegate
    var selectedCustomerNama by remember { mutableStateOf("") }
    val selectedBarangDelegate = remember { mutableStateOf("") }
    var selectedBarang by selectedBarangDelegate
    var selectedBarangNama by remember { mutableStateOf("") }
    val selectedSortDelegate = remember { mutableStateOf("") }
    var selectedSort by selectedSortDelegate
    val selectedUserIdDelegate = remember { mutableStateOf("") }
    var selectedUserId by selectedUserIdDelegate
    val selectedStatusDelegate = remember { mutableStateOf("") }
    var selectedStatus by selectedStatusDelegate
    val selectedCompareModeDelegate = remember { mutableStateOf(false) }
    var selectedCompareMode by selectedCompareModeDelegate
    val selectedAkunDelegate = remember { mutableStateOf("") }
    var selectedAkun by selectedAkunDelegate
    val selectedTipeProduksiDelegate = remember { mutableStateOf("") }
    var selectedTipeProduksi by selectedTipeProduksiDelegate
    // The mutation filter defaults to "ADA_MUTASI", and openFilter restores that value each time a
    // report is opened.
    val selectedMutasiFilterDelegate = remember { mutableStateOf("ADA_MUTASI") }
    var selectedMutasiFilter by selectedMutasiFilterDelegate
    val selectedTipeCustomerDelegate = remember { mutableStateOf("") }
    var selectedTipeCustomer by selectedTipeCustomerDelegate

    // State for the pending file path
    var pendingFilePath by remember { mutableStateOf("") }

    // skipPartiallyExpanded makes the viewer sheet open fully rather than stopping at a
    // half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Buka dialog filter untuk laporan yang dipilih dan kosongkan pilihan sebelumnya
    val openFilter = remember {
        { reportName: String ->
            selectedReport = reportName
            // The remembered lambda captures the delegated vars, which are backed by remembered
            // state objects, so it keeps writing into the same state across recompositions without
            // needing keys.
            filterConfig = getFilterConfig(reportName)
            // Only the name and code selections are cleared here; dari, sampai, lokasi, sort,
            // status, compare mode and akun keep their last values from one report to the next.
            selectedSupplierNama = ""
            selectedCustomerNama = ""
            selectedBarangNama = ""
            selectedSupplier = ""
            selectedCustomer = ""
            selectedBarang = ""
            selectedUserId = ""
            selectedJenis = ""
            selectedTipeProduksi = ""
            selectedMutasiFilter = "ADA_MUTASI"
            selectedTipeCustomer = ""
            // Both result strings are cleared so an older reportHtml cannot hide a new reportUrl
            // result, because the viewer prefers reportHtml whenever it is non-empty.
            reportUrl = ""
            reportHtml = ""
            showViewer = false
            // Hiding the viewer first and then showing the dialog means only the filter dialog is
            // open after a tap.
            showDialog = true
        }
    }

    // The dialog takes its arguments by position, so inserting or reordering one shifts the
    // meaning of every later argument, including the three no-op lambdas and the trailing
    // supplier, customer and barang callbacks.
    if (showDialog) {
        // The sampai setter passes the picked value through endOfDay before storing it, while dari
        // is stored exactly as picked.
        ReportFilterDialog(
            selectedReport,
            filterConfig,
            sessionManager,
            dari,
            sampai,
            selectedJenis,
            selectedLokasi,
            selectedSupplierNama,
            selectedCustomerNama,
            selectedBarangNama,
            selectedSort,
            selectedUserId,
            selectedStatus,
            selectedCompareMode,
            { selectedCompareMode = it },
            selectedAkun,
            { selectedAkun = it },
            { dari = it },
            { sampai = endOfDay(it) },
            { selectedJenis = it },
            { selectedLokasi = it },
            {},
            {},
            {},
            { selectedSort = it },
            { selectedUserId = it },
            { selectedStatus = it },
            selectedTipeProduksi,
            { selectedTipeProduksi = it },
            selectedMutasiFilter,
            { selectedMutasiFilter = it },
            selectedTipeCustomer,
            { selectedTipeCustomer = it },
            { type: String ->
                exportLaporan(
                    scope, sessionManager, fileDownloader, selectedReportDelegate, dariDelegate, sampaiDelegate, repositorySwitcher,
                    selectedJenisDelegate, selectedSupplierDelegate, selectedBarangDelegate, reportUrlDelegate, showViewerDelegate, showDialogDelegate,
                    selectedCustomerDelegate, selectedUserIdDelegate, selectedSortDelegate, selectedTipeCustomerDelegate, labels, selectedLokasiDelegate,
                    selectedMutasiFilterDelegate, selectedStatusDelegate, selectedTipeProduksiDelegate, reportHtmlDelegate, selectedCompareModeDelegate,
                    selectedAkunDelegate, type,
                )
            },
            { showDialog = false },
            { supplier: SupplierModel ->
                selectedSupplier = supplier.kode
                // A supplier without a name shows its code in the dialog, whereas the customer and
                // barang callbacks copy nama directly.
                selectedSupplierNama = supplier.nama ?: supplier.kode
            },
            { customer: CustomerModel ->
                selectedCustomer = customer.kode
                selectedCustomerNama = customer.nama
            },
            { barang: v_BarangModel ->
                selectedBarang = barang.kode
                selectedBarangNama = barang.nama
            }
        )
    }

    // All menu content sits in one vertically scrolling column; the dialog above and the viewer
    // sheet below are drawn outside it.
    Column(
        modifier = Modifier
            .fillMaxWidth(contentMaxWidth)
            .verticalScroll(scrollState)
            .padding(CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // Quick Access Section
        if (hak != null && hasPermission(hak, "Dashboard")) {
            // Keyed on onNavigate so the click lambda is rebuilt only when the caller passes a
            // different navigation callback.
            val onDashboardClick = remember(onNavigate) { { onNavigate(NavigationItem.Dashboard) } }
            MenuCard(
                title = "Dashboard",
                description = "Ringkasan performa dan grafik bisnis.",
                icon = Res.drawable.ic_dashboard,
                tags = listOf("Rpt", "Stat"),
                onClick = onDashboardClick
            )
        }

        // Rekap Kasir — native Compose
        if (hak == null || hasPermission(hak, "LaporanRekapKasir")) {
            // Unlike Dashboard, this card is shown when hak is null, and it opens a native screen
            // instead of the filter dialog.
            val onRekapClick = remember(onNativeNavigate) { { onNativeNavigate("Rekap Kasir") } }
            MenuCard(
                title = "Rekap Kasir",
                description = "Laporan harian penjualan per kasir",
                icon = Res.drawable.ic_user,
                tags = listOf("Harian"),
                onClick = onRekapClick
            )
        }

        // HPP, Pendapatan Usaha, Analytics and Forecasting open from the Laporan Usaha menu.
        MenuCard(
            title = "Laporan Usaha",
            description = "HPP, pendapatan usaha, analytics dan forecasting",
            icon = Res.drawable.ic_report,
            tags = listOf("Periode"),
            onClick = { onNativeNavigate("Laporan Usaha") }
        )

        // The Produk section's visibility is gated by the "LStock" permission, the same key as the
        // Stock section, and its one item goes through openFilter to the Daftar Produk branch of
        // exportLaporan.
        ReportSectionComponent(
            title = "Produk",
            description = "Daftar dan pengelolaan produk (jenis, supplier, lokasi).",
            icon = Res.drawable.ic_product,
            color = successSoft,
            visible = hak != null && hasPermission(hak, "LStock"),
            reports = listOf(
                ReportItem("Daftar Produk", "Lihat daftar produk aktif dan informasi stok dasar.", Res.drawable.ic_product, hak == null || hasPermission(hak, "LSProdukDaftar"))
            ),
            onReportClick = openFilter
        )

        // Penjualan
        ReportSectionComponent(
            title = "Penjualan",
            description = "Laporan penjualan: ringkasan, detail, dan analitik produk.",
            icon = Res.drawable.ic_sales,
            color = primary,
            visible = hak != null && hasPermission(hak, "LPenjualan"),
            reports = listOf(
                ReportItem("Sales Sumaries", "Ringkasan penjualan berdasarkan kelompok produk", Res.drawable.ic_list, hak == null || hasPermission(hak, "LSJualSummary")),
                ReportItem("Sales Sumaries NoDetail", "Versi ringkas tanpa detail transaksi", Res.drawable.ic_done, hak == null || hasPermission(hak, "LSJualSummary")),
                ReportItem("Sales Sumaries With Detail", "Rincian lengkap tiap barang", Res.drawable.ic_report, hak == null || hasPermission(hak, "LSJualDetail")),
                ReportItem("Group By Barang", "Ringkasan per kode barang", Res.drawable.ic_product, hak == null || hasPermission(hak, "LSJualBarang")),
                ReportItem("Group By Nota", "Tampilkan per nomor nota", Res.drawable.ic_report, hak == null || hasPermission(hak, "LSJualNota")),
                ReportItem("Group By Customer", "Rekap per customer", Res.drawable.ic_customer, hak == null || hasPermission(hak, "LSJualCustomer")),
                ReportItem("Cara Bayar", "Analisa metode pembayaran", Res.drawable.ic_credit_card, hak == null || hasPermission(hak, "LSJualPayment")),
                ReportItem("Penjualan per Tipe Customer", "Rekap penjualan berdasarkan tipe customer", Res.drawable.ic_customer, true),
                ReportItem("Group By User", "Rekap per kasir", Res.drawable.ic_user, hak == null || hasPermission(hak, "LSJualUser")),
                ReportItem("Top Sales", "Produk terlaris", Res.drawable.ic_favorite, hak == null || hasPermission(hak, "LSJualTop")),
                ReportItem("Sales Users", "Aktivitas per user", Res.drawable.ic_group, hak == null || hasPermission(hak, "LSJualUser")),
                ReportItem("Sales & Stock", "Perbandingan penjualan vs stok", Res.drawable.ic_stok, hak == null || hasPermission(hak, "LSJualBarang"))
            ),
            onReportClick = openFilter
        )

        // Pembelian
        ReportSectionComponent(
            title = "Pembelian",
            description = "Laporan pembelian, pemasok, dan hutang dagang.",
            icon = Res.drawable.ic_purchase,
            color = successSoft,
            visible = hak != null && hasPermission(hak, "LPembelian"),
            reports = listOf(
                ReportItem("By Barang", "Detail pembelian per barang", Res.drawable.ic_product, hak == null || hasPermission(hak, "LSBeliBarang")),
                ReportItem("By Nota", "Detail pembelian per nota", Res.drawable.ic_report, hak == null || hasPermission(hak, "LSBeliNota")),
                ReportItem("By Supplier", "Rekap pembelian berdasarkan supplier", Res.drawable.ic_supplier, hak == null || hasPermission(hak, "LSBeliSupplier"))
            ),
            onReportClick = openFilter
        )

        // Stock
        ReportSectionComponent(
            title = "Stock",
            description = "Informasi stok, lokasi, and hasil stock opname.",
            icon = Res.drawable.ic_stok,
            color = neonAqua,
            visible = (hak != null && hasPermission(hak, "LStock")) || (hak != null && hasPermission(hak, "LPenyesuaian")),
            reports = listOf(
                ReportItem("Stock", "Laporan stok barang", Res.drawable.ic_stok, hak == null || hasPermission(hak, "LSStokStatus")),
                ReportItem("Nilai Stock", "Nilai total stok berdasarkan HPP", Res.drawable.ic_stok, true),
                ReportItem("Perhitungan Stok", "Form isian stok fisik (cetak & isi manual)", Res.drawable.ic_stok, hak == null || hasPermission(hak, "LSStokStatus")),
                ReportItem("Opname", "Hasil stock opname", Res.drawable.ic_stok, hak != null && hasPermission(hak, "LStock")),
                ReportItem("Mutasi Stock", "Riwayat mutasi masuk/keluar barang", Res.drawable.ic_stok, true),
                ReportItem("Mutasi Stock Detail", "Riwayat mutasi detail per komponen", Res.drawable.ic_stok, true),
                ReportItem("Kartu Stock", "Kartu stok per barang (riwayat transaksi detail)", Res.drawable.ic_stok, true),
                ReportItem("Stok per Varian", "Stok dan HPP per varian barang", Res.drawable.ic_stok, true)
            ),
            onReportClick = openFilter
        )

        // Produksi & Jasa (adaptif per tipe usaha)
        ReportSectionComponent(
            title = labels.menuProduksi,
            description = "Laporan ${labels.menuProduksi.lowercase()}: ${labels.bom}, ${labels.spk}, dan ${labels.biayaProduksi.lowercase()}.",
            icon = Res.drawable.ic_stok,
            color = orangeMaterial,
            // Selalu tampil
            visible = true,
            reports = listOf(
                ReportItem("BOM", "${labels.bom} / komposisi produk", Res.drawable.ic_list, true),
                ReportItem("SPK", "${labels.topBarTitle}", Res.drawable.ic_report, true),
                ReportItem("Biaya Produksi", "Overhead & ${labels.biayaProduksi.lowercase()}", Res.drawable.ic_money, true)
            ),
            onReportClick = openFilter
        )

        // Customer
        ReportSectionComponent(
            title = "Customer",
            description = "Laporan pelanggan, piutang, dan penerimaan pembayaran.",
            icon = Res.drawable.ic_customer,
            color = neonAqua,
            visible = (hak != null && hasPermission(hak, "LCustomer")) || (hak != null && hasPermission(hak, "LPiutang")),
            reports = listOf(
                ReportItem("Daftar Customer", "Informasi profil pelanggan", Res.drawable.ic_user, true),
                ReportItem("Daftar Piutang", "Seluruh piutang aktif", Res.drawable.ic_money, hak == null || hasPermission(hak, "LSPiutangDaftar")),
                ReportItem("Penerimaan Piutang", "Riwayat pembayaran dari pelanggan", Res.drawable.ic_money, true),
                ReportItem("Piutang Jatuh Tempo", "Daftar piutang mendekati/jatuh tempo", Res.drawable.ic_exclamation, hak == null || hasPermission(hak, "LSPiutangDaftar"))
            ),
            onReportClick = openFilter
        )

        // Supplier
        ReportSectionComponent(
            title = "Supplier",
            description = "Laporan pemasok, hutang, dan pembayaran.",
            icon = Res.drawable.ic_supplier,
            color = violet,
            visible = (hak != null && hasPermission(hak, "LSupplier")) || (hak != null && hasPermission(hak, "LHutang")),
            reports = listOf(
                ReportItem("Daftar Supplier", "Informasi profil pemasok", Res.drawable.ic_user, true),
                ReportItem("Daftar Hutang", "Seluruh hutang aktif", Res.drawable.ic_money, hak == null || hasPermission(hak, "LSHutangDaftar")),
                ReportItem("Pembayaran Hutang", "Riwayat pembayaran hutang", Res.drawable.ic_money, true),
                ReportItem("Hutang Jatuh Tempo", "Hutang mendekati/jatuh tempo", Res.drawable.ic_history, hak == null || hasPermission(hak, "LSHutangDaftar"))
            ),
            onReportClick = openFilter
        )

        // Additional Reports
        // Void Log dan Diskon Override dibuka lewat navigasi native.
        val onLainnyaClick = remember(onNativeNavigate) {
            { reportName: String ->
                when (reportName) {
                    "Void Log", "Diskon Override" -> onNativeNavigate(reportName)
                    else -> openFilter(reportName)
                }
            }
        }

        // This section is always visible; its own items still carry per-item permission flags,
        // except the two native-navigation entries, which are always enabled.
        ReportSectionComponent(
            title = "Lainnya",
            description = "Laporan tambahan: biaya operasional dan retur.",
            icon = Res.drawable.ic_tools,
            color = night700,
            visible = true,
            reports = listOf(
                ReportItem("Biaya Operasional", "Rekap pengeluaran operasional", Res.drawable.ic_byop, hak == null || hasPermission(hak, "ByOperasional")),
                ReportItem("Retur Jual", "Transaksi retur dari pelanggan", Res.drawable.ic_return, hak == null || hasPermission(hak, "LReturJual")),
                ReportItem("Retur Beli", "Transaksi retur ke supplier", Res.drawable.ic_return_, hak == null || hasPermission(hak, "LReturBeli")),
                ReportItem("Void Log", "Riwayat pembatalan & abandoned cart", Res.drawable.ic_exclamation, true),
                ReportItem("Diskon Override", "Riwayat perubahan harga/disk", Res.drawable.ic_exclamation, true)
            ),
            onReportClick = onLainnyaClick
        )

        // Akuntansi (Neraca, Labarugi, Buku Besar, Jurnal, Arus Kas, Laba Rugi, Perubahan Modal)
        // "Neraca & Keuangan" dibuka lewat navigasi native.
        val onAkuntansiClick = remember(onNativeNavigate) {
            { reportName: String ->
                when (reportName) {
                    "Neraca & Keuangan" -> onNativeNavigate(reportName)
                    else -> openFilter(reportName)
                }
            }
        }

        // The section is shown when either "CoA" or "Neraca" is granted; items open the filter
        // dialog, except a name equal to "Neraca & Keuangan", which goes native.
        ReportSectionComponent(
            title = "Akuntansi",
            description = "Laporan akuntansi: Neraca, Laba Rugi, Buku Besar, Jurnal.",
            icon = Res.drawable.ic_report,
            color = violet,
            visible = (hak != null && hasPermission(hak, "CoA")) || (hak != null && hasPermission(hak, "Neraca")),
            reports = listOf(
                ReportItem("Neraca - Skontro", "Neraca Skontro A4 Landscape (HTML)", Res.drawable.ic_report, hak == null || hasPermission(hak, "Neraca")),
                ReportItem("Neraca - Staffel", "Neraca Staffel A4 Portrait (HTML)", Res.drawable.ic_report, hak == null || hasPermission(hak, "Neraca")),
                ReportItem("Neraca - Mutasi", "Neraca Lajur / Mutasi (HTML)", Res.drawable.ic_report, hak == null || hasPermission(hak, "Neraca")),
                ReportItem("Laba Rugi HTML", "Laba Rugi A4 Portrait (HTML)", Res.drawable.ic_report, hak == null || hasPermission(hak, "LabaRugi")),
                ReportItem("Buku Besar HTML", "Buku Besar (HTML)", Res.drawable.ic_report, hak == null || hasPermission(hak, "BukuBesar")),
                ReportItem("Arus Kas", "Laporan Arus Kas (HTML)", Res.drawable.ic_report, true),
                ReportItem("Laba Rugi Multi-Bulan", "Laba Rugi 12 Bulan (HTML)", Res.drawable.ic_report, true),
                ReportItem("Perubahan Modal", "Perubahan Modal (HTML)", Res.drawable.ic_report, true),
                ReportItem("Jurnal List", "Daftar semua jurnal", Res.drawable.ic_report, hak == null || hasPermission(hak, "JurnalList"))
            ),
            onReportClick = onAkuntansiClick
        )

        // PPN (Output & Input), dibuka lewat navigasi native
        val onPpnClick = remember(onNativeNavigate) {
            { reportName: String ->
                // Petakan nama laporan ke nama rute native
                val nativeName = when (reportName) {
                    "Pajak Keluaran", "Output VAT" -> "Output VAT Report"
                    "Pajak Masukan", "Input VAT" -> "Input VAT Report"
                    else -> reportName
                }
                // Names that match no alias reach onNativeNavigate unchanged, so a section item's
                // text must itself be a known native route unless it appears in the alias list
                // above.
                onNativeNavigate(nativeName)
            }
        }

        ReportSectionComponent(
            title = "PPN",
            description = "Laporan PPN Keluaran dan Masukan.",
            icon = Res.drawable.ic_report,
            color = primary,
            visible = true,
            reports = listOf(
                ReportItem("PPN Keluaran", "Laporan PPN dari penjualan (Output VAT)", Res.drawable.ic_sales, true),
                ReportItem("PPN Masukan", "Laporan PPN dari pembelian (Input VAT)", Res.drawable.ic_purchase, true)
            ),
            onReportClick = onPpnClick
        )
    }

    // BottomSheet viewer laporan
    if (showViewer) {
        // Closing only hides the sheet; reportHtml and reportUrl keep their content until
        // openFilter clears them on the next report.
        val onViewerClose = remember { { showViewer = false } }
        // On wide screens the sheet fills the height and is capped at 60% width, matching the menu
        // column's width ratio.
        CommonResponsiveSheet(
            isVisible = true,
            onDismiss = onViewerClose,
            sheetState = sheetState,
            fillHeight = isWide,
            maxWidth = 0.6f
        ) {
            // Inline HTML takes precedence over the report URL
            ReportViewer(input = reportHtml.ifEmpty { reportUrl }, onBack = onViewerClose)
        }
    }
}

// Exports the selected report: locally built reports are generated in a coroutine,
// the rest are requested from the server route with the filters sent as headers.
private fun exportLaporan(
    scope: CoroutineScope,
    sessionManager: SessionManager,
    fileDownloader: FileDownloader,
    selectedReportDelegate: MutableState<String>,
    dariDelegate: MutableState<String>,
    sampaiDelegate: MutableState<String>,
    repositorySwitcher: RepositorySwitcher,
    selectedJenisDelegate: MutableState<String>,
    selectedSupplierDelegate: MutableState<String>,
    selectedBarangDelegate: MutableState<String>,
    reportUrlDelegate: MutableState<String>,
    showViewerDelegate: MutableState<Boolean>,
    showDialogDelegate: MutableState<Boolean>,
    selectedCustomerDelegate: MutableState<String>,
    selectedUserIdDelegate: MutableState<String>,
    selectedSortDelegate: MutableState<String>,
    selectedTipeCustomerDelegate: MutableState<String>,
    labels: ProductionLabels,
    selectedLokasiDelegate: MutableState<String>,
    selectedMutasiFilterDelegate: MutableState<String>,
    selectedStatusDelegate: MutableState<String>,
    selectedTipeProduksiDelegate: MutableState<String>,
    reportHtmlDelegate: MutableState<String>,
    selectedCompareModeDelegate: MutableState<Boolean>,
    selectedAkunDelegate: MutableState<String>,
    type: String,
): Unit {

    // Every export request is logged with the report name as the tag, before any branch is chosen,
    // including requests that later find no route.
    logToFile(
        tag = selectedReportDelegate.value,
        message = "Export=${type} dari=${dariDelegate.value} sampai=${sampaiDelegate.value}"
    )

    // The branches are checked in a fixed order and the first match wins; each local branch
    // launches its work, closes the dialog and returns, so later branches never see that report.
    if (
        selectedReportDelegate.value == "Daftar Produk"
    ) {
        // Spaces become underscores, so "Daftar Produk" gives "Daftar_Produk".
        val safeName = selectedReportDelegate.value.replace(" ", "_")

        val now = Clock.System.now()
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
            .toString()

        // This file name uses today's date rather than the dari and sampai range, for example
        // "Daftar_Produk_YYYY-MM-DD".
        val fileName = "${safeName}_$now"
            .replace(":", "-")
            .replace(" ", "_")

        // exportDaftarProduk returns a suspend lambda that reads the delegate values only when the
        // coroutine runs, not at launch time.
        scope.launch(
            block = exportDaftarProduk(
                repositorySwitcher = repositorySwitcher,
                type = type,
                fileName = fileName,
                fileDownloader = fileDownloader,
                selectedJenisDelegate = selectedJenisDelegate,
                selectedSupplierDelegate = selectedSupplierDelegate,
                selectedBarangDelegate = selectedBarangDelegate,
                selectedReportDelegate = selectedReportDelegate,
                reportUrlDelegate = reportUrlDelegate,
                showViewerDelegate = showViewerDelegate,
            )
        )

        // The dialog closes right after launch, without waiting; the result appears later when the
        // coroutine sets showViewer.
        showDialogDelegate.value = false
        return
    }

    val levelReport = selectedReportDelegate.value
    // Any name outside these five exact strings gives null and falls through to the grouping
    // check, so spelling and casing must match the menu and dialog names exactly.
    val salesReportLevel = when(levelReport) {
        "Sales Sumaries" -> SalesSummaryLevel.SUMMARY
        "Sales Sumaries BKP/NonBKP" -> SalesSummaryLevel.BKP_NON_BKP
        "Sales Sumaries NoDetail" -> SalesSummaryLevel.NO_DETAIL
        "Sales Sumaries With Detail" -> SalesSummaryLevel.WITH_DETAIL
        "Sales Sumaries WIth More Detail" -> SalesSummaryLevel.MORE_DETAIL
        else -> null
    }

    if (salesReportLevel != null) {
        val safeName = selectedReportDelegate.value.replace(" ", "_")
        // With dari "YYYY-MM-DD" and sampai "YYYY-MM-DD 23:59:59", "Sales Sumaries" becomes
        // "Sales_Sumaries_YYYY-MM-DD_YYYY-MM-DD_23-59-59": colons turn into dashes first, then
        // spaces into underscores.
        val fileName = "${safeName}_${dariDelegate.value}_${sampaiDelegate.value}"
            .replace(":", "-").replace(" ", "_")

        scope.launch(
            block = exportSalesSummary(
                salesReportLevel = salesReportLevel,
                type = type,
                fileName = fileName,
                fileDownloader = fileDownloader,
                dariDelegate = dariDelegate,
                sampaiDelegate = sampaiDelegate,
                selectedCustomerDelegate = selectedCustomerDelegate,
                selectedUserIdDelegate = selectedUserIdDelegate,
                selectedBarangDelegate = selectedBarangDelegate,
                selectedReportDelegate = selectedReportDelegate,
                reportUrlDelegate = reportUrlDelegate,
                showViewerDelegate = showViewerDelegate,
            )
        )

        showDialogDelegate.value = false
        return
    }

    val groupReport = selectedReportDelegate.value
    // These names are mapped to a SalesGroupBy value for local grouping; any other name, including
    // "Group By Nota" and "Group By User", gives null and continues to the later checks.
    val groupByType = when(groupReport) {
        "Cara Bayar" -> SalesGroupBy.CARA_BAYAR
        "Group By Barang" -> SalesGroupBy.BARANG
        "Group By Customer" -> SalesGroupBy.CUSTOMER
        "Penjualan per Tipe Customer" -> SalesGroupBy.TIPE_CUSTOMER
        "Sales & Stock" -> SalesGroupBy.SALES_STOCK
        "Sales Users" -> SalesGroupBy.SALES_USERS
        "Top Sales" -> SalesGroupBy.TOP_SALES
        else -> null
    }

    // Besides the summary filters, the grouping path also passes sort and tipeCustomer, which the
    // summary path leaves out.
    if (groupByType != null) {
        val safeName = selectedReportDelegate.value.replace(" ", "_")
        val fileName = "${safeName}_${dariDelegate.value}_${sampaiDelegate.value}"
            .replace(":", "-").replace(" ", "_")

        scope.launch(
            block = exportSalesGrouped(
                groupByType = groupByType,
                type = type,
                fileName = fileName,
                fileDownloader = fileDownloader,
                dariDelegate = dariDelegate,
                sampaiDelegate = sampaiDelegate,
                selectedCustomerDelegate = selectedCustomerDelegate,
                selectedUserIdDelegate = selectedUserIdDelegate,
                selectedBarangDelegate = selectedBarangDelegate,
                selectedSortDelegate = selectedSortDelegate,
                selectedTipeCustomerDelegate = selectedTipeCustomerDelegate,
                selectedReportDelegate = selectedReportDelegate,
                reportUrlDelegate = reportUrlDelegate,
                showViewerDelegate = showViewerDelegate,
            )
        )

        showDialogDelegate.value = false
        return
    }

    // Reports in this set are generated locally for every type; a name missing from it
    // goes to the server route instead.
    if (
        selectedReportDelegate.value in tabularReports
    ) {
        val safeName = selectedReportDelegate.value.replace(" ", "_")

        // The same naming scheme as the sales paths is used, so two exports of one report over the
        // same range produce the same file name.
        val fileName = "${safeName}_${dariDelegate.value}_${sampaiDelegate.value}"
            .replace(":", "-")
            .replace(" ", "_")

        // This is the only local path that writes into reportHtml instead of reportUrl, and the
        // only one that receives the lokasi, status, mutasi, compare mode and akun filters.
        scope.launch(
            block = exportTabularReport(
                labels = labels,
                type = type,
                sessionManager = sessionManager,
                repositorySwitcher = repositorySwitcher,
                fileName = fileName,
                fileDownloader = fileDownloader,
                selectedReportDelegate = selectedReportDelegate,
                selectedBarangDelegate = selectedBarangDelegate,
                selectedJenisDelegate = selectedJenisDelegate,
                dariDelegate = dariDelegate,
                sampaiDelegate = sampaiDelegate,
                selectedLokasiDelegate = selectedLokasiDelegate,
                selectedMutasiFilterDelegate = selectedMutasiFilterDelegate,
                selectedCustomerDelegate = selectedCustomerDelegate,
                selectedSupplierDelegate = selectedSupplierDelegate,
                selectedUserIdDelegate = selectedUserIdDelegate,
                selectedStatusDelegate = selectedStatusDelegate,
                selectedTipeProduksiDelegate = selectedTipeProduksiDelegate,
                reportHtmlDelegate = reportHtmlDelegate,
                selectedCompareModeDelegate = selectedCompareModeDelegate,
                selectedAkunDelegate = selectedAkunDelegate,
                reportUrlDelegate = reportUrlDelegate,
                showViewerDelegate = showViewerDelegate,
            )
        )

        showDialogDelegate.value = false
        return
    }

    // When buildReportRoute finds no route, the function returns here: nothing is fetched and the
    // dialog stays open, since the close at the end is never reached.
    val route = buildReportRoute(selectedReportDelegate.value) ?: return

    // The value sent as Type equals type itself for PDF, EXCEL and every other input.
    val typeForServer = when (type) {
        "PDF" -> "PDF"
        "EXCEL" -> "EXCEL"
        else -> type
    }

    // The URL has the form BASE_URL/route?Type=...&UID=...; filters are not put in the query
    // string but sent as request headers.
    val urlBuilder = StringBuilder("${BaseUrl.BASE_URL}/$route")

    urlBuilder.append("?Type=$typeForServer")
    // The session id is passed through enc, and an empty string is used when the id is null.
    urlBuilder.append("&UID=${enc(sessionManager.id ?: "")}")

    // A header is added only for a non-empty filter, so an empty selection means that filter is
    // not sent at all.
    val headers = mutableMapOf<String, String>()

    if (dariDelegate.value.isNotEmpty()) {
        headers["X-Filter-Dari"] = dariDelegate.value
    }

    if (sampaiDelegate.value.isNotEmpty()) {
        headers["X-Filter-Sampai"] = sampaiDelegate.value
    }

    if (selectedJenisDelegate.value.isNotEmpty()) {
        headers["X-Filter-Jenis"] = selectedJenisDelegate.value
    }

    if (selectedLokasiDelegate.value.isNotEmpty()) {
        headers["X-Filter-Lokasi"] = selectedLokasiDelegate.value
    }

    if (selectedSupplierDelegate.value.isNotEmpty()) {
        headers["X-Filter-Supplier"] = selectedSupplierDelegate.value
    }

    if (selectedCustomerDelegate.value.isNotEmpty()) {
        headers["X-Filter-Customer"] = selectedCustomerDelegate.value
    }

    if (selectedBarangDelegate.value.isNotEmpty()) {
        headers["X-Filter-Barang"] = selectedBarangDelegate.value
    }

    if (selectedSortDelegate.value.isNotEmpty()) {
        headers["X-Filter-Sort"] = selectedSortDelegate.value
    }

    if (selectedUserIdDelegate.value.isNotEmpty()) {
        // The key casing here is "X-Filter-userId", unlike the capitalised names of the other
        // filters. Status, mutasi, tipeProduksi, tipeCustomer, compare mode and akun are never
        // sent on this server path.
        headers["X-Filter-userId"] = selectedUserIdDelegate.value
    }

    val finalUrl = urlBuilder.toString()

    // HTML is fetched with the filters and shown in the viewer.
    if (type == "HTML") scope.launch {
        // The network call runs on Dispatchers.IO, and the returned content is wrapped in a
        // String. Any exception, from either the request or the conversion, becomes an error
        // paragraph, so the viewer always opens with some content.
        reportHtmlDelegate.value = runCatching { withContext(Dispatchers.IO) { String(fetch(finalUrl, headers)) } }
            .getOrElse { "<p>Gagal membuat laporan: ${it.message}</p>" }
        // The viewer is shown only after the fetch finishes, whether it succeeded or failed.
        showViewerDelegate.value = true
    }

    // PDF and EXCEL are fetched and saved as the local reports' exports are, and the viewer says where.
    if (type == "EXCEL" || type == "PDF") scope.launch {
        // Unlike the local paths, the report name is used here before spaces are replaced, and the
        // same replace chain is applied, so "Arus Kas" gives "Arus_Kas_" followed by the range.
        val fileName = "${selectedReportDelegate.value}_${dariDelegate.value}_${sampaiDelegate.value}".replace(":", "-").replace(" ", "_")
        // The download result becomes an HTML note with the saved path, put into reportHtml so the
        // viewer can show it.
        reportHtmlDelegate.value = runCatching {
            // PDF gets ".pdf" and EXCEL gets ".xls"; the same filter headers are sent with the
            // download as with the HTML fetch.
            val file = fileDownloader.downloadFile(
                finalUrl,
                fileName + if (type == "PDF") ".pdf" else ".xls",
                headers,
            )
            "<p>File disimpan: ${file.path}</p>"
        }.getOrElse { "<p>Gagal membuat laporan: ${it.message}</p>" }
        // A type other than HTML, EXCEL or PDF launches neither coroutine, so only the dialog
        // close below takes effect.
        showViewerDelegate.value = true
    }

    // This close runs right away on the server path, before either launched coroutine completes.
    showDialogDelegate.value = false
}

/** Renders the built report as [type] into [target] (HTML is shown, PDF / EXCEL are saved and the viewer says where) and opens the viewer. */
private suspend fun showReport(
    name: String, type: String, fileName: String, fileDownloader: FileDownloader,
    target: MutableState<String>, showViewerDelegate: MutableState<Boolean>, build: suspend () -> ListReportData?,
) {
    // Three outcomes end in the target: the rendered result when build returns data, a "belum
    // tersedia" paragraph when it returns null, and a "Gagal membuat laporan" paragraph with the
    // exception message when any step throws.
    target.value = runCatching {
        // Company details come from SessionManager.getInstance() rather than from a passed-in
        // session, and they are attached before exportReport turns the data into the requested
        // type.
        build()?.laporanMenuContentWithPerusahaan(SessionManager.getInstance())?.let { exportReport(it, type, fileName, fileDownloader) }
            ?: "<p>Laporan $name belum tersedia</p>"
    }.getOrElse { "<p>Gagal membuat laporan: ${it.message}</p>" }
    // The viewer is opened even after an error, so the user always sees the outcome message.
    showViewerDelegate.value = true
}

/** Daftar Produk, filtered by jenis, supplier and barang. */
private fun exportDaftarProduk(
    repositorySwitcher: RepositorySwitcher, type: String, fileName: String, fileDownloader: FileDownloader,
    selectedJenisDelegate: MutableState<String>, selectedSupplierDelegate: MutableState<String>, selectedBarangDelegate: MutableState<String>,
    selectedReportDelegate: MutableState<String>, reportUrlDelegate: MutableState<String>, showViewerDelegate: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    showReport(selectedReportDelegate.value, type, fileName, fileDownloader, reportUrlDelegate, showViewerDelegate) {
        // Empty jenis, supplier or barang strings are passed straight to buildDaftarProduk; what
        // an empty value means is decided there.
        buildDaftarProduk(DatabaseHelper.getDatabase(), selectedJenisDelegate.value, selectedSupplierDelegate.value, selectedBarangDelegate.value)
    }
}

/** The sales summaries at [salesReportLevel]. */
private fun exportSalesSummary(
    salesReportLevel: SalesSummaryLevel, type: String, fileName: String, fileDownloader: FileDownloader,
    dariDelegate: MutableState<String>, sampaiDelegate: MutableState<String>, selectedCustomerDelegate: MutableState<String>,
    selectedUserIdDelegate: MutableState<String>, selectedBarangDelegate: MutableState<String>,
    selectedReportDelegate: MutableState<String>, reportUrlDelegate: MutableState<String>, showViewerDelegate: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    val f = ReportFilter(dari = dariDelegate.value, sampai = sampaiDelegate.value, customer = selectedCustomerDelegate.value,
        userId = selectedUserIdDelegate.value, barang = selectedBarangDelegate.value)
    showReport(selectedReportDelegate.value, type, fileName, fileDownloader, reportUrlDelegate, showViewerDelegate) {
        // The ReportFilter above is built inside the lambda, so it captures the filter values
        // current when the coroutine starts.
        buildSalesSummary(DatabaseHelper.getDatabase(), salesReportLevel, f)
    }
}

/** Sales grouped by [groupByType]. */
private fun exportSalesGrouped(
    groupByType: SalesGroupBy, type: String, fileName: String, fileDownloader: FileDownloader,
    dariDelegate: MutableState<String>, sampaiDelegate: MutableState<String>, selectedCustomerDelegate: MutableState<String>,
    selectedUserIdDelegate: MutableState<String>, selectedBarangDelegate: MutableState<String>, selectedSortDelegate: MutableState<String>,
    selectedTipeCustomerDelegate: MutableState<String>,
    selectedReportDelegate: MutableState<String>, reportUrlDelegate: MutableState<String>, showViewerDelegate: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    val f = ReportFilter(dari = dariDelegate.value, sampai = sampaiDelegate.value, customer = selectedCustomerDelegate.value,
        userId = selectedUserIdDelegate.value, barang = selectedBarangDelegate.value, sort = selectedSortDelegate.value,
        tipeCustomer = selectedTipeCustomerDelegate.value)
    showReport(selectedReportDelegate.value, type, fileName, fileDownloader, reportUrlDelegate, showViewerDelegate) {
        // Grouping uses the same database access as the summaries, differing only in the
        // SalesGroupBy value and the extra sort and tipeCustomer fields.
        buildSalesGrouped(DatabaseHelper.getDatabase(), groupByType, f)
    }
}

/** The tabular reports (stock, customers, suppliers, production with [labels], accounting), shown through reportHtml. */
private fun exportTabularReport(
    labels: ProductionLabels, type: String, sessionManager: SessionManager, repositorySwitcher: RepositorySwitcher,
    fileName: String, fileDownloader: FileDownloader, selectedReportDelegate: MutableState<String>,
    selectedBarangDelegate: MutableState<String>, selectedJenisDelegate: MutableState<String>,
    dariDelegate: MutableState<String>, sampaiDelegate: MutableState<String>, selectedLokasiDelegate: MutableState<String>,
    selectedMutasiFilterDelegate: MutableState<String>, selectedCustomerDelegate: MutableState<String>,
    selectedSupplierDelegate: MutableState<String>, selectedUserIdDelegate: MutableState<String>,
    selectedStatusDelegate: MutableState<String>, selectedTipeProduksiDelegate: MutableState<String>,
    reportHtmlDelegate: MutableState<String>, selectedCompareModeDelegate: MutableState<Boolean>,
    selectedAkunDelegate: MutableState<String>, reportUrlDelegate: MutableState<String>, showViewerDelegate: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    val name = selectedReportDelegate.value
    val f = ReportFilter(dariDelegate.value, sampaiDelegate.value, selectedJenisDelegate.value, selectedLokasiDelegate.value,
        selectedSupplierDelegate.value, selectedCustomerDelegate.value, selectedBarangDelegate.value, userId = selectedUserIdDelegate.value,
        status = selectedStatusDelegate.value, tipeProduksi = selectedTipeProduksiDelegate.value, mutasi = selectedMutasiFilterDelegate.value,
        compareMode = selectedCompareModeDelegate.value, akun = selectedAkunDelegate.value)
    showReport(name, type, fileName, fileDownloader, reportHtmlDelegate, showViewerDelegate) {
        // "SPK" is the one tabular name built by buildLaporanSpk on Dispatchers.IO, with the
        // production labels and six filter fields; every other name goes to buildTabularReport
        // with the full filter.
        if (name == "SPK") withContext(Dispatchers.IO) { buildLaporanSpk(f.status, f.barang, f.lokasi, f.tipeProduksi, f.dari, f.sampai, labels) }
        else buildTabularReport(DatabaseHelper.getDatabase(), name, f)
    }
}

/**
 * Returns a copy of the report data with the current company's name, address and phone filled in;
 * each field becomes an empty string when there is no company or the field is null.
 */
private fun ListReportData.laporanMenuContentWithPerusahaan(sessionManager: SessionManager): ListReportData {
    val naPer = sessionManager.currentPerusahaan?.naPer ?: ""
    val alamat = sessionManager.currentPerusahaan?.alamat ?: ""
    val tlp = sessionManager.currentPerusahaan?.tlp ?: ""
    return copy(naPer = naPer, alamat = alamat, tlp = tlp)
}

/**
 * Parses an ISO date and returns midnight UTC as epoch milliseconds. A string that LocalDate.parse
 * rejects, such as sampai's "YYYY-MM-DD 23:59:59" form, throws and falls back to the current
 * instant.
 */
private fun toEpochMillis(dateStr: String): Long {
    return try {
        val localDate = LocalDate.parse(dateStr)
        // UTC is used here, whereas the dates themselves are produced in the device's default time
        // zone.
        val instant = localDate.atStartOfDayIn(TimeZone.UTC)
        instant.toEpochMilliseconds()
    } catch (e: Exception) {
        Clock.System.now().toEpochMilliseconds()
    }
}

/**
 * Returns today's date as YYYY-MM-DD in the device's time zone, with the same form as dari's
 * initial value; it returns an empty string if that lookup throws.
 */
private fun todayStr(): String {
    return try {
        val instant = Clock.System.now()
        val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
        localDateTime.date.toString()
    } catch (e: Exception) {
        ""
    }
}
