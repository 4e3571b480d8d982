package snr.keikopos.feature.laporan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.AppDatabase
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.services.BaseUrl
import snr.keikopos.services.FileDownloader
import snr.keikopos.services.fetch
import java.time.LocalDate

// The export of the report menu: local builders first, the report server (BaseUrl + buildReportRoute) for the rest.

/** Builds report [name] here (B1 products, B2 summaries, B3 groupings, B4 tabular), or null when it has no local builder. */
suspend fun buildReport(db: AppDatabase, name: String, f: ReportFilter): ListReportData? {
    if (name == "Daftar Produk") return buildDaftarProduk(db, f.jenis, f.supplier, f.barang)
    val levelReport = name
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
    if (salesReportLevel != null) return buildSalesSummary(db, salesReportLevel, f)
    val groupReport = name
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
    if (groupByType != null) return buildSalesGrouped(db, groupByType, f)
    return if (name in tabularReports) buildTabularReport(db, name, f) else null
}

/** "<Name>_<dari>_<sampai>" (Daftar Produk: "<Name>_<today>") with ":" -> "-" and " " -> "_", no extension. */
fun reportFileName(name: String, f: ReportFilter): String =
    (if (name == "Daftar Produk") "${name}_${LocalDate.now()}" else "${name}_${f.dari}_${f.sampai}").replace(":", "-").replace(" ", "_")

private fun ext(type: String) = if (type == "EXCEL") "xls" else type.lowercase()

/** Renders [data]: returns its HTML for "HTML"; saves a PDF or EXCEL file through [downloader] and returns a note naming it. */
fun exportReport(data: ListReportData, type: String, fileName: String, downloader: FileDownloader): String {
    if (type == "HTML") return data.toHtml()
    return "<p>File disimpan: ${downloader.save("$fileName.${ext(type)}", if (type == "PDF") data.toPdf() else data.toExcel()).path}</p>"
}

/** The filters as the report server's headers; empty ones are left out. */
fun reportHeaders(f: ReportFilter): Map<String, String> = listOf(
    "X-Filter-Dari" to f.dari, "X-Filter-Sampai" to f.sampai, "X-Filter-Jenis" to f.jenis, "X-Filter-Lokasi" to f.lokasi,
    "X-Filter-Supplier" to f.supplier, "X-Filter-Customer" to f.customer, "X-Filter-Barang" to f.barang,
    "X-Filter-Sort" to f.sort, "X-Filter-userId" to f.userId,
).filter { it.second.isNotEmpty() }.toMap()

/** Requests a server report: HTML is fetched and returned; PDF / EXCEL are downloaded as files and a note is returned. */
suspend fun exportFromServer(route: String, name: String, type: String, f: ReportFilter, sessionManager: SessionManager, downloader: FileDownloader): String {
    val url = "${BaseUrl.BASE_URL}/$route?Type=$type&UID=${enc(sessionManager.id ?: "")}"
    if (type == "HTML") return withContext(Dispatchers.IO) { String(fetch(url, reportHeaders(f))) }
    downloader.downloadFile(url, "${reportFileName(name, f)}.${ext(type)}", reportHeaders(f))
    return "<p>Diunduh ke: ${downloader.dir.path}/${reportFileName(name, f)}.${ext(type)}</p>"
}
