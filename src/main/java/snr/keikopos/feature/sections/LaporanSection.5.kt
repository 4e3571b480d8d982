package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.ReportViewer

private fun onSupplierPicked(
    selectedSupplier: MutableState<String>,
    selectedSupplierNama: MutableState<String>,
    s: SupplierModel
) {
    selectedSupplier.value = s.kode
    // The supplier name may be null, so the code is used as the label instead.
    selectedSupplierNama.value = s.nama ?: s.kode
}

private fun onCustomerPicked(
    selectedCustomer: MutableState<String>,
    selectedCustomerNama: MutableState<String>,
    c: CustomerModel
) {
    selectedCustomer.value = c.kode
    selectedCustomerNama.value = c.nama
}

private fun onBarangPicked(
    selectedBarang: MutableState<String>,
    selectedBarangNama: MutableState<String>,
    b: v_BarangModel
) {
    selectedBarang.value = b.kode
    selectedBarangNama.value = b.nama ?: b.kode
}

private fun onMenuItemClick(
    onNativeNavigate: (String) -> Unit,
    selectReport: (String) -> Unit,
    name: String
) {
    // Only these two names go to native screens; every other name is treated as a report title.
    when (name) {
        "Void Log" -> onNativeNavigate("Void Log")
        "Diskon Override" -> onNativeNavigate("Diskon Override")
        else -> selectReport(name)
    }
}

private fun onFilterMenuItemClick(
    onNativeNavigate: (String) -> Unit,
    selectReport: (String) -> Unit,
    name: String
) {
    // This when has no else branch, so any name not listed here is ignored rather than opened as a
    // report, unlike onMenuItemClick.
    when (name) {
        "Buku Besar HTML", "Laba Rugi HTML", "Neraca - Mutasi",
        "Neraca - Staffel", "Neraca - Skontro", "Arus Kas",
        "Perubahan Modal", "Laba Rugi Multi-Bulan" -> selectReport(name)

        "Jurnal List" -> onNativeNavigate("Jurnal List")
    }
}

private fun onNativeMenuItemClick(
    onNativeNavigate: (String) -> Unit,
    name: String
) {
    onNativeNavigate(name)
}

@Composable
private fun ColumnScope.ReportViewerContent(
    reportHtml: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>
) {
    // Both states are read here, so a change to either one recomposes this content.
    val html = reportHtml.value
    val url = reportUrl.value
    // Inline HTML takes precedence over the report URL
    val reportInput = if (html.isNotEmpty()) html else url
    ReportViewer(
        input = reportInput,
        onBack = remember {
            {
                showViewer.value = false
            }
        }
    )
}
