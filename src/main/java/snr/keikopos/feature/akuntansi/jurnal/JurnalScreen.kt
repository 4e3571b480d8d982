/*
 * Lists the journals of a date range with their lines and shows totals over all of them. On first
 * composition the account names are loaded once, then `load` runs. `load` parses the two date
 * strings, reports a bad format in the snackbar, and otherwise replaces `jurnalList` with the
 * repository result. That list drives both the totals line and the cards. The range strings are
 * edited through `TanggalRangeRow`, and the list reloads only when its button calls `load` again.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.akuntansi.AkuntansiScaffold
import snr.keikopos.feature.akuntansi.JurnalCard
import snr.keikopos.feature.akuntansi.TanggalRangeRow
import snr.keikopos.feature.akuntansi.firstOfMonthString
import snr.keikopos.feature.akuntansi.parseTanggal
import snr.keikopos.feature.akuntansi.todayString
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.JurnalWithDetail

/** Jurnal List: every active journal (manual and from transactions) in a date range, with its lines. */
@Composable
fun JurnalScreen(onBack: () -> Unit) {
    val repo = LocalRepositorySwitcher.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    // The range is held as text and is parsed only when `load` runs. By default it runs from the
    // first of the month to today.
    var dari by remember { mutableStateOf(firstOfMonthString()) }
    var sampai by remember { mutableStateOf(todayString()) }
    // Maps `kodeAkun` to `nama` so `JurnalCard` can name each line's account. It stays empty until
    // the effect below fills it.
    var namaAkun by remember { mutableStateOf(emptyMap<String, String>()) }
    var jurnalList by remember { mutableStateOf(emptyList<JurnalWithDetail>()) }

    // The dates are parsed from the current strings at call time, outside the coroutine. The
    // `null` check happens inside it, because `showSnackbar` suspends.
    fun load() {
        val from = parseTanggal(dari)
        val to = parseTanggal(sampai)
        scope.launch {
            if (from == null || to == null) {
                toastLevel = ToastLevel.Warning
                snackbar.showSnackbar("Format tanggal yyyy-MM-dd")
                return@launch
            }
            // On failure `jurnalList` is left as it was, so the previous result stays on screen
            // under the error.
            runCatching { repo.jurnalRepository.getJurnalList(from, to) }
                .onSuccess { jurnalList = it }
                .onFailure { toastLevel = ToastLevel.Danger; snackbar.showSnackbar("Error: ${it.message}") }
        }
    }

    LaunchedEffect(Unit) {
        // `first()` reads the accounts once and stops observing, so accounts added later get no
        // name here until the screen is composed again. Names load before `load` so the first
        // cards already have them.
        namaAkun = repo.coARepository.allAkun.first().associate { it.kodeAkun to it.nama }
        load()
    }

    AkuntansiScaffold("Jurnal List", "Daftar semua jurnal", onBack, snackbar, toastLevel) {
        TanggalRangeRow(dari, sampai, { dari = it }, { sampai = it }, "TAMPILKAN", ::load)
        // All lines of all journals are flattened before summing. For example, two journals each
        // with debit 100,000 and kredit 100,000 give totals of 200,000 and 200,000.
        val details = jurnalList.flatMap { it.details }
        Text(
            "${jurnalList.size} jurnal   Total debit ${formatThousandSeparator(details.sumOf { it.debit })}   " +
                "Total kredit ${formatThousandSeparator(details.sumOf { it.kredit })}",
            fontWeight = FontWeight.Bold
        )
        // With an empty list the header above still shows "0 jurnal" and zero totals.
        if (jurnalList.isEmpty()) Text("Tidak ada jurnal pada periode ini", color = CommonUiDimens.MutedText)
        jurnalList.forEach { JurnalCard(it, namaAkun) }
    }
}
