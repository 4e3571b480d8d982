package snr.keikopos.feature.laporan

import org.jetbrains.compose.resources.DrawableResource
import java.net.URLEncoder
import java.util.Locale

/** Which fields the report filter dialog shows. */
data class FilterConfig(
    val date: Boolean = true, val jenis: Boolean = false, val lokasi: Boolean = false,
    val supplier: Boolean = false, val customer: Boolean = false, val barang: Boolean = false,
    val sort: Boolean = false, val user: Boolean = false, val status: Boolean = false,
    val compareMode: Boolean = false, val akun: Boolean = false, val tipeProduksi: Boolean = false,
    val mutasi: Boolean = false, val tipeCustomer: Boolean = false,
)

/** The filters each report asks for, by its menu name. */
fun getFilterConfig(name: String): FilterConfig = when (name) {
    "Daftar Produk" -> FilterConfig(date = false, jenis = true, supplier = true, barang = true)
    "Sales Sumaries", "Sales Sumaries NoDetail", "Sales Sumaries With Detail", "Sales Sumaries BKP/NonBKP",
    "Sales Sumaries WIth More Detail" -> FilterConfig(customer = true, user = true, barang = true)
    "Group By Barang", "Group By Customer", "Cara Bayar", "Top Sales", "Sales Users", "Sales & Stock" ->
        FilterConfig(customer = true, user = true, barang = true, sort = true)
    "Penjualan per Tipe Customer" -> FilterConfig(tipeCustomer = true)
    "Group By Nota", "Group By User" -> FilterConfig(customer = true, user = true, lokasi = true)
    "By Barang", "By Nota", "By Supplier" -> FilterConfig(supplier = true, barang = true, lokasi = true)
    "Stock", "Perhitungan Stok", "Nilai Stock", "Stok per Varian" -> FilterConfig(date = false, jenis = true, lokasi = true, barang = true)
    "Opname" -> FilterConfig(lokasi = true, barang = true)
    "Mutasi Stock", "Mutasi Stock Detail" -> FilterConfig(lokasi = true, barang = true, jenis = true, mutasi = true)
    "Kartu Stock" -> FilterConfig(lokasi = true, barang = true)
    "BOM" -> FilterConfig(date = false, barang = true)
    "SPK", "Biaya Produksi" -> FilterConfig(status = true, barang = true, lokasi = true, tipeProduksi = true)
    "Daftar Customer", "Daftar Piutang" -> FilterConfig(date = false, customer = true)
    "Piutang Jatuh Tempo" -> FilterConfig(customer = true)
    "Penerimaan Piutang" -> FilterConfig(customer = true, user = true)
    "Daftar Supplier", "Daftar Hutang" -> FilterConfig(date = false, supplier = true)
    "Hutang Jatuh Tempo" -> FilterConfig(supplier = true)
    "Pembayaran Hutang" -> FilterConfig(supplier = true, user = true)
    "Biaya Operasional" -> FilterConfig(akun = true, user = true)
    "Retur Jual" -> FilterConfig(customer = true, user = true)
    "Retur Beli" -> FilterConfig(supplier = true, user = true)
    "Neraca - Skontro", "Neraca - Staffel", "Laba Rugi HTML" -> FilterConfig(compareMode = true)
    "Buku Besar HTML" -> FilterConfig(akun = true)
    "Jurnal List" -> FilterConfig(user = true)
    else -> FilterConfig()
}

/** One item of a report section in the menu. */
data class ReportItem(val title: String, val description: String, val icon: DrawableResource, val visible: Boolean)

/** A report: header, column groups and a grand-total row; the company fields are filled from the session. */
data class ListReportData(
    val section: String,
    val subtitle: String = "",
    val footerRow: List<String> = emptyList(),
    val groups: List<ReportGroup> = emptyList(),
    val naPer: String = "",
    val alamat: String = "",
    val tlp: String = "",
)

/** A block of a report: its head lines, column names, rows and subtotal row (empty = none). */
data class ReportGroup(
    val headItems: List<String>,
    val subheaderRow: List<String>,
    val detailRows: List<List<String>>,
    val subtotalRow: List<String> = emptyList(),
)

/** Groups thousands with "," and keeps up to two decimals after ".", e.g. 1234.5 -> "1,234.5". */
fun formatReportNumber(value: Double): String {
    val s = String.format(Locale.US, "%,.2f", value)
    return s.trimEnd('0').trimEnd('.')
}

/** The report server's route of a report, or null when the report is built here. */
fun buildReportRoute(name: String): String? = when (name) {
    "Jurnal List" -> "laporan/jurnal-list"
    else -> null
}

fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)
