package snr.keikopos.feature.laporan

import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.FontFactory
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfWriter
import java.io.ByteArrayOutputStream

// Renders a ListReportData as HTML (for ReportViewer), PDF (OpenPDF) and a SpreadsheetML .xls (Excel 2003 XML).

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

private fun ListReportData.headerLines() = listOf(naPer, alamat, tlp, section, subtitle).filter { it.isNotBlank() }

fun ListReportData.toHtml(): String = buildString {
    append("<html><body>")
    headerLines().forEach { append(if (it == section) "<h3>${esc(it)}</h3>" else "<p>${esc(it)}</p>") }
    fun row(cells: List<String>, tag: String) = append("<tr>" + cells.joinToString("") { "<$tag>${esc(it)}</$tag>" } + "</tr>")
    append("<table border=\"1\">")
    groups.forEach { g ->
        g.headItems.forEach { append("<tr><td colspan=\"${g.subheaderRow.size.coerceAtLeast(1)}\"><b>${esc(it)}</b></td></tr>") }
        if (g.subheaderRow.isNotEmpty()) row(g.subheaderRow, "th")
        g.detailRows.forEach { row(it, "td") }
        if (g.subtotalRow.isNotEmpty()) row(g.subtotalRow, "th")
    }
    if (footerRow.isNotEmpty()) row(footerRow, "th")
    append("</table></body></html>")
}

private fun ListReportData.columns() = (groups.map { it.subheaderRow.size } + footerRow.size).maxOrNull()?.coerceAtLeast(1) ?: 1

fun ListReportData.toPdf(): ByteArray {
    val out = ByteArrayOutputStream()
    val doc = Document(PageSize.A4.rotate(), 24f, 24f, 24f, 24f)
    PdfWriter.getInstance(doc, out)
    doc.open()
    headerLines().forEach { doc.add(Paragraph(it, FontFactory.getFont(FontFactory.HELVETICA, if (it == section) 12f else 9f))) }
    val n = columns()
    val table = PdfPTable(n).apply { widthPercentage = 100f; setSpacingBefore(8f) }
    val font = FontFactory.getFont(FontFactory.HELVETICA, 7f)
    val bold = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 7f)
    fun row(cells: List<String>, f: com.lowagie.text.Font) = (0 until n).forEach { table.addCell(PdfPCell(Paragraph(cells.getOrElse(it) { "" }, f))) }
    groups.forEach { g ->
        g.headItems.forEach { table.addCell(PdfPCell(Paragraph(it, bold)).apply { colspan = n; horizontalAlignment = Element.ALIGN_LEFT }) }
        if (g.subheaderRow.isNotEmpty()) row(g.subheaderRow, bold)
        g.detailRows.forEach { row(it, font) }
        if (g.subtotalRow.isNotEmpty()) row(g.subtotalRow, bold)
    }
    if (footerRow.isNotEmpty()) row(footerRow, bold)
    if (groups.isEmpty() && footerRow.isEmpty()) row(listOf("Tidak ada data"), font)
    doc.add(table)
    doc.close()
    return out.toByteArray()
}

fun ListReportData.toExcel(): ByteArray = buildString {
    append("<?xml version=\"1.0\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n")
    append("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">")
    append("<Worksheet ss:Name=\"Laporan\"><Table>")
    fun row(cells: List<String>) = append("<Row>" + cells.joinToString("") { c ->
        val num = c.replace(",", "").toDoubleOrNull()?.takeIf { !(c.length > 1 && c.startsWith("0") && !c.startsWith("0.")) }
        if (num != null) "<Cell><Data ss:Type=\"Number\">$num</Data></Cell>" else "<Cell><Data ss:Type=\"String\">${esc(c)}</Data></Cell>"
    } + "</Row>")
    headerLines().forEach { row(listOf(it)) }
    groups.forEach { g -> g.headItems.forEach { row(listOf(it)) }; row(g.subheaderRow); g.detailRows.forEach { row(it) }; if (g.subtotalRow.isNotEmpty()) row(g.subtotalRow) }
    if (footerRow.isNotEmpty()) row(footerRow)
    append("</Table></Worksheet></Workbook>")
}.toByteArray()
