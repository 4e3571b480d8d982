// STAND-IN: a small local replacement for the report server reached at BaseUrl.BASE_URL + buildReportRoute(name).
// It answers GET /laporan/jurnal-list?Type=HTML|PDF|EXCEL&UID=… with the X-Filter-* headers, building the
// journal list from the program's own database and rendering it with the program's report renderer.
// Start it on this machine's loopback (port of the `baseUrl` setting, default 8787):
//   mvn -B -q compile exec:java -Dexec.mainClass=stubs.ReportServerKt
package stubs

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.AppDatabase
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.ListReportData
import snr.keikopos.feature.laporan.ReportFilter
import snr.keikopos.feature.laporan.Where
import snr.keikopos.feature.laporan.endOfDay
import snr.keikopos.feature.laporan.grouped
import snr.keikopos.feature.laporan.toExcel
import snr.keikopos.feature.laporan.toHtml
import snr.keikopos.feature.laporan.toPdf
import java.net.InetSocketAddress
import java.net.URI

/** The journal list: one group per journal with its lines. */
fun buildJurnalList(db: AppDatabase, f: ReportFilter): ListReportData {
    val w = Where("h.isDeleted = 0").range("h.tanggal", f.dari, f.sampai).eq("h.userId", f.userId)
    return db.grouped("DAFTAR JURNAL", "Periode ${f.dari} s/d ${endOfDay(f.sampai)}", listOf("Akun", "Nama Akun", "Keterangan", "Debit", "Kredit"),
        "SELECT h.noJurnal || ' | ' || h.tanggal || ' | ' || COALESCE(h.keterangan, '') || ' | ' || COALESCE(h.sumber, '') || ' ' || COALESCE(h.noRef, ''), " +
            "d.kodeAkun, a.nama, d.keterangan, d.debit, d.kredit FROM jurnal_head h JOIN jurnal_detail d ON d.noJurnal = h.noJurnal " +
            "LEFT JOIN akun a ON a.kodeAkun = d.kodeAkun WHERE $w ORDER BY h.tanggal, h.noJurnal", w.args, setOf(3, 4))
}

fun startReportServer(port: Int, db: () -> AppDatabase = { DatabaseHelper.getDatabase() }): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/laporan/jurnal-list") { ex ->
            val h = ex.requestHeaders
            val f = ReportFilter(dari = h.getFirst("X-Filter-Dari") ?: "", sampai = h.getFirst("X-Filter-Sampai") ?: "", userId = h.getFirst("X-Filter-userId") ?: "")
            val type = Regex("Type=([A-Z]+)").find(ex.requestURI.rawQuery ?: "")?.groupValues?.get(1) ?: "HTML"
            val p = runBlocking { buildJurnalList(db(), f) }.let { d -> sessionCompany(d) }
            val body = when (type) { "PDF" -> p.toPdf(); "EXCEL" -> p.toExcel(); else -> p.toHtml().toByteArray() }
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

private fun sessionCompany(d: ListReportData) = SessionManager.getInstance().currentPerusahaan
    ?.let { d.copy(naPer = it.naPer ?: "", alamat = it.alamat ?: "", tlp = it.tlp ?: "") } ?: d

fun main() {
    val port = URI(SessionManager.getInstance().getBaseUrl()).port.takeIf { it > 0 } ?: 8787
    startReportServer(port)
    println("Report server stand-in on http://127.0.0.1:$port/")
}
