/*
 * Provides report plumbing: fetch reads a URL body as bytes, FileDownloader writes bytes into a
 * laporan folder beside the settings file, and ReportViewer draws report HTML as Compose text. A
 * download goes from fetch into FileDownloader.save. ReportViewer takes inline HTML, a URL or a
 * file into its html state, two regex passes split it into text lines and table rows, and plain
 * strips markup from each piece.
 */
package snr.keikopos.services

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.util.logToFile
import java.io.File
import java.net.HttpURLConnection
import java.net.URI

/** The report server's base URL: the `baseUrl` setting, pointing at this machine (see stubs/ReportServer.kt). */
object BaseUrl {
    /**
     * A getter, so a changed setting is seen on the next read; trailing slashes are trimmed so a
     * caller can append "/x" without getting "//x".
     */
    val BASE_URL: String get() = SessionManager.getInstance().getBaseUrl().trimEnd('/')
}

/** Saves report files into the `laporan` folder next to the database. */
class FileDownloader(val dir: File = File(DatabaseHelper.settingsFile.parentFile, "laporan")) {
    /** Saves [bytes] as [fileName] and returns the file. */
    fun save(fileName: String, bytes: ByteArray): File =
        File(dir.apply { mkdirs() }, fileName).apply { writeBytes(bytes) }.also { logToFile("FileDownloader", "saved $it") }

    /** GETs [url] with [headers] off the UI thread and saves the body as [fileName]; returns the file. */
    suspend fun downloadFile(url: String, fileName: String, headers: Map<String, String>): File = withContext(Dispatchers.IO) {
        // A failure is logged with the URL, then rethrown by getOrThrow, so the caller still gets
        // the exception.
        runCatching { save(fileName, fetch(url, headers)) }.onFailure { logToFile("FileDownloader", "$url: $it") }.getOrThrow()
    }
}

/**
 * remember keeps one FileDownloader for this call site across recompositions.
 */
@Composable
fun rememberFileDownloader(): FileDownloader = remember { FileDownloader() }

fun fetch(url: String, headers: Map<String, String> = emptyMap()): ByteArray {
    val c = URI(url).toURL().openConnection() as HttpURLConnection
    // Headers must be set before inputStream is read, because reading opens the connection and
    // HttpURLConnection refuses header changes after that; use closes the stream even if readBytes
    // throws.
    headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
    return c.inputStream.use { it.readBytes() }
}

/**
 * Shows a report: [input] is inline HTML, or a URL / file path whose HTML is loaded. The HTML is drawn as
 * its headings, paragraphs and table rows (the form the report renderer writes).
 */
@Composable
fun ReportViewer(input: String, onBack: () -> Unit) {
    // Keyed by input, so a new input resets it; text whose first non-blank character is "<" is
    // shown as is, anything else starts empty and is loaded by the effect below.
    var html by remember(input) { mutableStateOf(if (input.trimStart().startsWith("<")) input else "") }
    LaunchedEffect(input) {
        if (html.isEmpty() && input.isNotBlank()) html = withContext(Dispatchers.IO) {
            // Only input starting with "http" is fetched, anything else is read as a file; any
            // failure becomes a paragraph carrying the error message.
            runCatching { String(if (input.startsWith("http")) fetch(input) else File(input).readBytes()) }
                .getOrElse { "<p>Gagal memuat laporan: ${it.message}</p>" }
        }
    }
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        TextButton(onClick = onBack) { Text("Kembali") }
        Column(Modifier.verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState())) {
            // Matches h1 to h9, p or tr elements up to the closing tag of the same name, via the
            // \1 backreference; markup outside these elements is not drawn.
            Regex("<(h\\d|p|tr)[^>]*>(.*?)</\\1>", RegexOption.DOT_MATCHES_ALL).findAll(html).forEach { m ->
                if (m.groupValues[1] != "tr") {
                    Text(plain(m.groupValues[2]), style = if (m.groupValues[1] == "p") MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleMedium)
                } else Row {
                    Regex("<t([hd])([^>]*)>(.*?)</t[hd]>", RegexOption.DOT_MATCHES_ALL).findAll(m.groupValues[2]).forEach { c ->
                        val span = Regex("colspan=\"(\\d+)\"").find(c.groupValues[2])?.groupValues?.get(1)?.toInt() ?: 1
                        val bold = c.groupValues[1] == "h" || "<b>" in c.groupValues[3]
                        Text(
                            plain(c.groupValues[3]), Modifier.width((120 * span).dp).padding(2.dp)
                                .then(if (c.groupValues[1] == "h") Modifier.background(MaterialTheme.colorScheme.surfaceVariant) else Modifier),
                            fontWeight = if (bold) FontWeight.Bold else null, style = MaterialTheme.typography.bodySmall, softWrap = span > 1 || c.groupValues[1] == "h"
                        )
                    }
                }
            }
        }
    }
}

/**
 * Tags go before entities are decoded, so "&lt;b&gt;" shows as text; &amp; is decoded last, so
 * "&amp;lt;" ends as "&lt;", not "<".
 */
private fun plain(s: String) = s.replace(Regex("<[^>]+>"), "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
