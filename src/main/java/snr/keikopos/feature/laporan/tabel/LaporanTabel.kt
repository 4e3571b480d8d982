package snr.keikopos.feature.laporan.tabel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.feature.akuntansi.AkuntansiScaffold
import snr.keikopos.feature.akuntansi.TanggalRangeRow
import snr.keikopos.feature.akuntansi.firstOfMonthString
import snr.keikopos.feature.akuntansi.parseTanggal
import snr.keikopos.feature.akuntansi.todayString
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator

/**
 * One table of a report: [header], [rows] and a bold [footer]; the first column is text, the others are
 * right-aligned. With [grafik], each row also draws a bar as long as its [grafik] value against the largest.
 */
data class Tabel(
    val judul: String,
    val header: List<String>,
    val rows: List<List<String>>,
    val footer: List<String>? = null,
    val grafik: List<Double>? = null
)

fun rp(value: Double): String = formatThousandSeparator(value)

/**
 * Frame of the native reports: a date range (or, with [satuTanggal], one date), TAMPILKAN, and the tables that
 * [load] computes for it. The report loads once when opened.
 */
@Composable
fun LaporanPeriodeScreen(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    satuTanggal: String? = null,
    load: suspend (dari: String, sampai: String) -> List<Tabel>
) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    var dari by remember { mutableStateOf(if (satuTanggal != null) todayString() else firstOfMonthString()) }
    var sampai by remember { mutableStateOf(todayString()) }
    var tabel by remember { mutableStateOf<List<Tabel>?>(null) }

    suspend fun muat() {
        val from = parseTanggal(dari)
        val to = if (satuTanggal != null) from else parseTanggal(sampai)
        if (from == null || to == null) {
            toastLevel = ToastLevel.Warning
            snackbar.showSnackbar("Format tanggal yyyy-MM-dd")
            return
        }
        runCatching { load(from, to) }
            .onSuccess { tabel = it }
            .onFailure { toastLevel = ToastLevel.Danger; snackbar.showSnackbar("Error: ${it.message}") }
    }
    fun tampilkan() { scope.launch { muat() } }
    LaunchedEffect(Unit) { muat() }

    AkuntansiScaffold(title, subtitle, onBack, snackbar, toastLevel) {
        if (satuTanggal != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            CommonCompactOutlinedInput(value = dari, onValueChange = { dari = it }, label = "$satuTanggal (yyyy-MM-dd)", modifier = Modifier.width(200.dp))
            CommonCompactButton(text = "TAMPILKAN", onClick = ::tampilkan)
        } else TanggalRangeRow(dari, sampai, { dari = it }, { sampai = it }, "TAMPILKAN", ::tampilkan)
        tabel?.forEach { TabelCard(it) }
    }
}

@Composable
fun TabelCard(t: Tabel) {
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        Text(t.judul, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        TabelRow(t.header, bold = true, bar = t.grafik?.let { 0f })
        HorizontalDivider()
        val max = t.grafik?.maxOrNull()?.takeIf { it > 0 }
        t.rows.forEachIndexed { i, r -> TabelRow(r, bar = t.grafik?.let { g -> if (max == null) 0f else (g[i] / max).toFloat().coerceIn(0f, 1f) }) }
        if (t.rows.isEmpty()) Text("Tidak ada data pada periode ini", color = CommonUiDimens.MutedText)
        t.footer?.let { HorizontalDivider(); TabelRow(it, bold = true, bar = t.grafik?.let { 0f }) }
    }
}

@Composable
private fun TabelRow(cells: List<String>, bold: Boolean = false, bar: Float? = null) {
    val weight = if (bold) FontWeight.Bold else null
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        cells.forEachIndexed { i, c ->
            Text(c, Modifier.weight(if (i == 0) 2f else 1f).padding(start = if (i == 0) 0.dp else 6.dp), textAlign = if (i == 0) TextAlign.Start else TextAlign.End, fontWeight = weight)
        }
        if (bar != null) Box(Modifier.weight(1.5f).padding(start = 8.dp)) {
            if (bar > 0f) Box(Modifier.fillMaxWidth(bar).height(12.dp).background(MaterialTheme.colorScheme.primary))
        }
    }
}
