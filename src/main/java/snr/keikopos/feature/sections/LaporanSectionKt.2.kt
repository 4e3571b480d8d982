package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.buildReportRoute
import snr.keikopos.feature.laporan.enc
import snr.keikopos.feature.laporan.getFilterConfig
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.services.BaseUrl
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.logToFile

// Selecting a report loads its filter config, clears the previous filters and opens the filter dialog.
private fun laporanMenuContentLambda76(
    selectedReportDelegate: MutableState<String>,
    filterConfigDelegate: MutableState<FilterConfig>,
    selectedSupplierNamaDelegate: MutableState<String>,
    selectedCustomerNamaDelegate: MutableState<String>,
    selectedBarangNamaDelegate: MutableState<String>,
    selectedSupplierDelegate: MutableState<String>,
    selectedCustomerDelegate: MutableState<String>,
    selectedBarangDelegate: MutableState<String>,
    selectedUserIdDelegate: MutableState<String>,
    selectedJenisDelegate: MutableState<String>,
    selectedTipeProduksiDelegate: MutableState<String>,
    selectedMutasiFilterDelegate: MutableState<String>,
    selectedTipeCustomerDelegate: MutableState<String>,
    reportUrlDelegate: MutableState<String>,
    reportHtmlDelegate: MutableState<String>,
    showViewerDelegate: MutableState<Boolean>,
    showDialogDelegate: MutableState<Boolean>,
    it: String,
): Unit {

    // The report name and filter config are set before the filters are cleared, and the dialog is
    // shown last, so it opens on a fully reset state.
    laporanMenuContentLambda15(selectedReportDelegate, it)
    laporanMenuContentLambda18(filterConfigDelegate, getFilterConfig(it))
    laporanMenuContentLambda36(selectedSupplierNamaDelegate, "")
    laporanMenuContentLambda42(selectedCustomerNamaDelegate, "")
    laporanMenuContentLambda48(selectedBarangNamaDelegate, "")
    laporanMenuContentLambda33(selectedSupplierDelegate, "")
    laporanMenuContentLambda39(selectedCustomerDelegate, "")
    laporanMenuContentLambda45(selectedBarangDelegate, "")
    laporanMenuContentLambda54(selectedUserIdDelegate, "")
    laporanMenuContentLambda27(selectedJenisDelegate, "")
    laporanMenuContentLambda66(selectedTipeProduksiDelegate, "")
    // The mutation filter resets to "ADA_MUTASI", not empty, so a new report starts with that
    // filter applied.
    laporanMenuContentLambda69(selectedMutasiFilterDelegate, "ADA_MUTASI")
    laporanMenuContentLambda72(selectedTipeCustomerDelegate, "")
    // Clearing the previous URL and HTML and hiding the viewer keeps an earlier report's output
    // from showing under the new selection.
    laporanMenuContentLambda9(reportUrlDelegate, "")
    laporanMenuContentLambda12(reportHtmlDelegate, "")
    laporanMenuContentLambda6(showViewerDelegate, false)
    laporanMenuContentLambda3(showDialogDelegate, true)
}

private fun laporanMenuContentLambda77(
    selectedCompareModeDelegate: MutableState<Boolean>,
    it: Boolean,
): Unit = laporanMenuContentLambda60(selectedCompareModeDelegate, it)

private fun laporanMenuContentLambda78(
    selectedAkunDelegate: MutableState<String>,
    it: String,
): Unit = laporanMenuContentLambda63(selectedAkunDelegate, it)

private fun laporanMenuContentLambda79(
    dariDelegate: MutableState<String>,
    it: String,
): Unit = laporanMenuContentLambda21(dariDelegate, it)

// An end date without a time covers the whole day.
private fun laporanMenuContentLambda80(
    sampaiDelegate: MutableState<String>,
    it: String,
): Unit = laporanMenuContentLambda24(
    sampaiDelegate,
    if (it.contains(" ")) it else "$it 23:59:59",
)

private fun laporanMenuContentLambda81(
    selectedJenisDelegate: MutableState<String>,
    it: String,
): Unit = laporanMenuContentLambda27(selectedJenisDelegate, it)

private fun laporanMenuContentLambda82(
    selectedLokasiDelegate: MutableState<String>,
    it: String,
): Unit = laporanMenuContentLambda30(selectedLokasiDelegate, it)

private fun laporanMenuContentLambda86(
    selectedSortDelegate: MutableState<String>,
    it: String,
): Unit = laporanMenuContentLambda51(selectedSortDelegate, it)

private fun laporanMenuContentLambda87(
    selectedUserIdDelegate: MutableState<String>,
    it: String,
): Unit = laporanMenuContentLambda54(selectedUserIdDelegate, it)

private fun laporanMenuContentLambda88(
    selectedStatusDelegate: MutableState<String>,
    it: String,
): Unit = laporanMenuContentLambda57(selectedStatusDelegate, it)

private fun laporanMenuContentLambda89(
    selectedTipeProduksiDelegate: MutableState<String>,
    it: String,
): Unit = laporanMenuContentLambda66(selectedTipeProduksiDelegate, it)

private fun laporanMenuContentLambda90(
    selectedMutasiFilterDelegate: MutableState<String>,
    it: String,
): Unit = laporanMenuContentLambda69(selectedMutasiFilterDelegate, it)

private fun laporanMenuContentLambda91(
    selectedTipeCustomerDelegate: MutableState<String>,
    it: String,
): Unit = laporanMenuContentLambda72(selectedTipeCustomerDelegate, it)

// Exports the selected report: locally built reports are generated in a coroutine,
// the rest are requested from the server route with the filters sent as headers.
private fun laporanMenuContentLambda92(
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

    logToFile(
        tag = laporanMenuContentLambda14(selectedReportDelegate),
        message = "Export=${type} dari=${laporanMenuContentLambda20(dariDelegate)} sampai=${laporanMenuContentLambda23(sampaiDelegate)}"
    )

    // HTML exports skip every local branch and fall through to the server route, even for reports
    // that are built locally.
    if (
        laporanMenuContentLambda14(selectedReportDelegate) == "Daftar Produk" &&
        type != "HTML"
    ) {
        val safeName = laporanMenuContentLambda14(selectedReportDelegate).replace(" ", "_")

        // The product list is not date-ranged, so its file name uses today's date in the device
        // time zone, for example "Daftar_Produk_2024-03-05".
        val now = Clock.System.now()
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
            .toString()

        // Colons and spaces are replaced so the name stays valid as a file name.
        val fileName = "${safeName}_$now"
            .replace(":", "-")
            .replace(" ", "_")

        // The export runs in the coroutine while the dialog closes at once; the function returns
        // before the coroutine's work completes.
        scope.launch(
            block = laporanMenuContent16Block1(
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

        // Each local branch closes the dialog and returns so that later branches and the server
        // request are not also run.
        laporanMenuContentLambda3(showDialogDelegate, false)
        return
    }

    val levelReport = laporanMenuContentLambda14(selectedReportDelegate)
    // Report names must match the menu strings character for character, including their spelling
    // and case; a name that differs falls through to the group-by and tabular checks and then to
    // the server route.
    val salesReportLevel = when(levelReport) {
        "Sales Sumaries" -> SalesSummaryLevel.SUMMARY
        "Sales Sumaries BKP/NonBKP" -> SalesSummaryLevel.BKP_NON_BKP
        "Sales Sumaries NoDetail" -> SalesSummaryLevel.NO_DETAIL
        "Sales Sumaries With Detail" -> SalesSummaryLevel.WITH_DETAIL
        "Sales Sumaries WIth More Detail" -> SalesSummaryLevel.MORE_DETAIL
        else -> null
    }

    if (salesReportLevel != null && type != "HTML") {
        val safeName = laporanMenuContentLambda14(selectedReportDelegate).replace(" ", "_")
        // The file name carries the raw range, so "2024-01-01" to "2024-01-31 23:59:59" gives
        // "Sales_Sumaries_2024-01-01_2024-01-31_23-59-59".
        val fileName = "${safeName}_${laporanMenuContentLambda20(dariDelegate)}_${laporanMenuContentLambda23(sampaiDelegate)}"
            .replace(":", "-").replace(" ", "_")

        scope.launch(
            block = laporanMenuContent16Block2(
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

        laporanMenuContentLambda3(showDialogDelegate, false)
        return
    }

    // This is checked only when no summary level matched, so a report name belongs to at most one
    // local branch.
    val groupReport = laporanMenuContentLambda14(selectedReportDelegate)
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

    if (groupByType != null && type != "HTML") {
        val safeName = laporanMenuContentLambda14(selectedReportDelegate).replace(" ", "_")
        val fileName = "${safeName}_${laporanMenuContentLambda20(dariDelegate)}_${laporanMenuContentLambda23(sampaiDelegate)}"
            .replace(":", "-").replace(" ", "_")

        scope.launch(
            block = laporanMenuContent16Block3(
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

        laporanMenuContentLambda3(showDialogDelegate, false)
        return
    }

    // Reports in this set are generated locally for every non-HTML type; a name missing from it
    // goes to the server route instead.
    val tabularReports = setOf(
        "Stock",
        "Perhitungan Stok",
        "Opname",
        "Daftar Customer",
        "Daftar Piutang",
        "Penerimaan Piutang",
        "Piutang Jatuh Tempo",
        "Daftar Supplier",
        "Daftar Hutang",
        "Pembayaran Hutang",
        "Hutang Jatuh Tempo",
        "Biaya Operasional",
        "Retur Jual",
        "Retur Beli",
        "Group By Nota",
        "Group By User",
        "By Barang",
        "By Nota",
        "By Supplier",
        "Nilai Stock",
        "BOM",
        "SPK",
        "Biaya Produksi",
        "Neraca - Skontro",
        "Neraca - Staffel",
        "Neraca - Mutasi",
        "Laba Rugi HTML",
        "Buku Besar HTML",
        "Arus Kas",
        "Laba Rugi Multi-Bulan",
        "Perubahan Modal",
        "Mutasi Stock",
        "Mutasi Stock Detail",
        "Kartu Stock",
        "Stok per Varian",
    )

    if (
        laporanMenuContentLambda14(selectedReportDelegate) in tabularReports &&
        type != "HTML"
    ) {
        val safeName = laporanMenuContentLambda14(selectedReportDelegate).replace(" ", "_")

        val fileName = "${safeName}_${laporanMenuContentLambda20(dariDelegate)}_${laporanMenuContentLambda23(sampaiDelegate)}"
            .replace(":", "-")
            .replace(" ", "_")

        scope.launch(
            block = laporanMenuContent16Block4(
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

        laporanMenuContentLambda3(showDialogDelegate, false)
        return
    }

    // Reports with no server route stop here, so the dialog stays open and nothing is exported.
    val route = buildReportRoute(laporanMenuContentLambda14(selectedReportDelegate)) ?: return

    // PDF and EXCEL pass through unchanged, and so does any other type.
    val typeForServer = when (type) {
        "PDF" -> "PDF"
        "EXCEL" -> "EXCEL"
        else -> type
    }

    // Only the type and user id go in the query string; the filters are sent as headers.
    val urlBuilder = StringBuilder("${BaseUrl.BASE_URL}/$route")

    urlBuilder.append("?Type=$typeForServer")
    // A missing session id is sent as an empty UID.
    urlBuilder.append("&UID=${enc(sessionManager.id ?: "")}")

    // Empty filters are left out of the headers entirely rather than sent as empty values.
    val headers = mutableMapOf<String, String>()

    // The end date may already carry the 23:59:59 suffix added when it was set, so the server
    // receives that time with it.
    if (laporanMenuContentLambda20(dariDelegate).isNotEmpty()) {
        val dariHeader = laporanMenuContentLambda20(dariDelegate)
        headers["X-Filter-Dari"] = dariHeader
    }

    if (laporanMenuContentLambda23(sampaiDelegate).isNotEmpty()) {
        val sampaiHeader = laporanMenuContentLambda23(sampaiDelegate)
        headers["X-Filter-Sampai"] = sampaiHeader
    }

    if (laporanMenuContentLambda26(selectedJenisDelegate).isNotEmpty()) {
        headers["X-Filter-Jenis"] = laporanMenuContentLambda26(selectedJenisDelegate)
    }

    if (laporanMenuContentLambda29(selectedLokasiDelegate).isNotEmpty()) {
        headers["X-Filter-Lokasi"] = laporanMenuContentLambda29(selectedLokasiDelegate)
    }

    if (laporanMenuContentLambda32(selectedSupplierDelegate).isNotEmpty()) {
        headers["X-Filter-Supplier"] = laporanMenuContentLambda32(selectedSupplierDelegate)
    }

    if (laporanMenuContentLambda38(selectedCustomerDelegate).isNotEmpty()) {
        headers["X-Filter-Customer"] = laporanMenuContentLambda38(selectedCustomerDelegate)
    }

    if (laporanMenuContentLambda44(selectedBarangDelegate).isNotEmpty()) {
        headers["X-Filter-Barang"] = laporanMenuContentLambda44(selectedBarangDelegate)
    }

    if (laporanMenuContentLambda50(selectedSortDelegate).isNotEmpty()) {
        headers["X-Filter-Sort"] = laporanMenuContentLambda50(selectedSortDelegate)
    }

    // The header name is "X-Filter-userId", unlike the capitalised forms of the other filter
    // headers.
    if (laporanMenuContentLambda53(selectedUserIdDelegate).isNotEmpty()) {
        headers["X-Filter-userId"] = laporanMenuContentLambda53(selectedUserIdDelegate)
    }

    val finalUrl = urlBuilder.toString()

    // Only EXCEL is downloaded here; PDF or any other type on a server route just closes the
    // dialog without fetching anything.
    if (type == "EXCEL") {
        fileDownloader.downloadFile(
            finalUrl,
            "${laporanMenuContentLambda14(selectedReportDelegate).replace(" ", "_",)}_" +
                    "${laporanMenuContentLambda20(dariDelegate)}_" +
                    "${laporanMenuContentLambda23(sampaiDelegate)}.xls",
            headers,
        )
    }

    // The dialog closes whether or not a download was started.
    laporanMenuContentLambda3(showDialogDelegate, false)
}
