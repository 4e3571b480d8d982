/*
 * Renders a fixed one-group report to HTML in the Compose viewer and exports it as PDF and Excel
 * files, checking the visible texts and the bytes written.
 */
package snr.keikopos.feature.laporan

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.createUiThreadComposeRule
import snr.keikopos.services.FileDownloader
import snr.keikopos.services.ReportViewer

class ReportViewerTest {
    @get:Rule val compose = createUiThreadComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The ampersand must appear as written, and the comma-grouped amount must reach Excel as a
     * number.
     */
    private val data = ListReportData("DAFTAR PRODUK", "", listOf("TOTAL", "", "1,234.5"),
        listOf(ReportGroup(listOf("Grup A"), listOf("Kode", "Nama", "Stok"), listOf(listOf("K1", "Kopi & Gula", "1,234.5")))), naPer = "Toko Keiko")

    @Test fun viewerShowsTheRenderedReport() {
        compose.setContent { ReportViewer(data.toHtml()) {} }
        listOf("Toko Keiko", "DAFTAR PRODUK", "Grup A", "Kopi & Gula", "TOTAL").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test fun pdfAndExcelAreSavedAsFiles() {
        val dl = FileDownloader(tmp.root)
        exportReport(data, "PDF", "Daftar_Produk_2024-01-31", dl)
        exportReport(data, "EXCEL", "Daftar_Produk_2024-01-31", dl)
        // A PDF file starts with the bytes %PDF, and the .pdf extension is added to the given
        // name.
        assertTrue(String(tmp.root.resolve("Daftar_Produk_2024-01-31.pdf").readBytes().take(4).toByteArray()) == "%PDF")
        // The display string 1,234.5 is written as a numeric cell holding 1234.5 in the
        // spreadsheet XML.
        assertTrue("<Data ss:Type=\"Number\">1234.5</Data>" in tmp.root.resolve("Daftar_Produk_2024-01-31.xls").readText())
    }
}
