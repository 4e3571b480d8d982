package snr.keikopos.feature.laporan

import snr.keikopos.services.FileDownloader

private fun ext(type: String) = if (type == "EXCEL") "xls" else type.lowercase()

/** Renders [data]: returns its HTML for "HTML"; saves a PDF or EXCEL file through [downloader] and returns a note naming it. */
fun exportReport(data: ListReportData, type: String, fileName: String, downloader: FileDownloader): String {
    if (type == "HTML") return data.toHtml()
    return "<p>File disimpan: ${downloader.save("$fileName.${ext(type)}", if (type == "PDF") data.toPdf() else data.toExcel()).path}</p>"
}
