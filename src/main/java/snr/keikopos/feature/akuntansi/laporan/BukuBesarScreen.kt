/*
 * Builds a general ledger for one account over a date range. Accounts are loaded once for the
 * suggestion dropdown. `load` takes the code from the field's text, checks that it names a known
 * account and that both dates parse, then fetches a `BukuBesar` and keeps it in `hasil`. The
 * result is drawn as a table of `LedgerRow`s: a header, the opening balance, one row per movement,
 * and a closing row with the period's debit and kredit sums.
 */
package snr.keikopos.feature.akuntansi.laporan

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.feature.akuntansi.AkuntansiScaffold
import snr.keikopos.feature.akuntansi.TanggalRangeRow
import snr.keikopos.feature.akuntansi.firstOfMonthString
import snr.keikopos.feature.akuntansi.parseTanggal
import snr.keikopos.feature.akuntansi.todayString
import snr.keikopos.global.CommonSuggestAppendDropdown
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.BukuBesar

/** Buku Besar: for one account and a date range, the opening balance, each movement with its running balance, the closing balance. */
@Composable
fun BukuBesarScreen(onBack: () -> Unit) {
    val repo = LocalRepositorySwitcher.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    var akunList by remember { mutableStateOf(emptyList<AkunEntity>()) }
    // Kept as a `TextFieldValue` because the suggest dropdown works with that type rather than a
    // plain string.
    var akun by remember { mutableStateOf(TextFieldValue("")) }
    var dari by remember { mutableStateOf(firstOfMonthString()) }
    var sampai by remember { mutableStateOf(todayString()) }
    // `null` until the first successful load, so no table is shown before it. A later failure
    // keeps the last table.
    var hasil by remember { mutableStateOf<BukuBesar?>(null) }

    // Read once, so the dropdown and the account check in `load` both use this snapshot.
    LaunchedEffect(Unit) { akunList = repo.coARepository.allAkun.first() }

    fun load() {
        val from = parseTanggal(dari)
        val to = parseTanggal(sampai)
        // Takes the part before " - ", so "1101 - Kas" and a typed "1101" both give "1101".
        val kode = akun.text.substringBefore(" - ").trim()
        scope.launch {
            // The account is checked first, so an unknown account is reported even when the dates
            // are also malformed.
            val warning = when {
                akunList.none { it.kodeAkun == kode } -> "Pilih akun terlebih dahulu"
                from == null || to == null -> "Format tanggal yyyy-MM-dd"
                else -> null
            }
            if (warning != null) {
                toastLevel = ToastLevel.Warning
                snackbar.showSnackbar(warning)
                return@launch
            }
            // The `!!` assertions hold here because a `null` date produced a warning above and
            // returned.
            runCatching { repo.jurnalRepository.getBukuBesar(kode, from!!, to!!) }
                .onSuccess { hasil = it }
                .onFailure { toastLevel = ToastLevel.Danger; snackbar.showSnackbar("Error: ${it.message}") }
        }
    }

    AkuntansiScaffold("Buku Besar", "Mutasi dan saldo per akun", onBack, snackbar, toastLevel) {
        CommonSuggestAppendDropdown(
            value = akun,
            onValueChange = { akun = it },
            label = "Akun",
            items = akunList.map { "${it.kodeAkun} - ${it.nama}" },
            modifier = Modifier.width(560.dp),
            onSuggestionClick = ::load
        )
        TanggalRangeRow(dari, sampai, { dari = it }, { sampai = it }, "TAMPILKAN", ::load)
        hasil?.let { bb ->
            CommonSurfaceCard(Modifier.fillMaxWidth()) {
                LedgerRow("Tanggal", "No Jurnal", "Keterangan", "Debit", "Kredit", "Saldo", bold = true)
                HorizontalDivider()
                LedgerRow("", "", "Saldo Awal", "", "", formatThousandSeparator(bb.saldoAwal), bold = true)
                bb.rows.forEach {
                    LedgerRow(
                        it.tanggal.take(10), it.noJurnal, it.keterangan ?: "",
                        if (it.debit != 0.0) formatThousandSeparator(it.debit) else "",
                        if (it.kredit != 0.0) formatThousandSeparator(it.kredit) else "",
                        formatThousandSeparator(it.saldo)
                    )
                }
                if (bb.rows.isEmpty()) Text("Tidak ada mutasi pada periode ini", color = CommonUiDimens.MutedText)
                HorizontalDivider()
                // The Debit and Kredit cells hold the period's totals, summed from the rows. The
                // balance comes from `saldoAkhir` in the result and is not recomputed here.
                LedgerRow(
                    "", "", "Saldo Akhir", formatThousandSeparator(bb.rows.sumOf { it.debit }),
                    formatThousandSeparator(bb.rows.sumOf { it.kredit }), formatThousandSeparator(bb.saldoAkhir), bold = true
                )
            }
        }
    }
}

/**
 * Every row of the ledger, header included, uses these six fixed weights so the columns line up. A
 * `null` weight leaves the text at its default weight.
 */
@Composable
private fun LedgerRow(tanggal: String, no: String, ket: String, debit: String, kredit: String, saldo: String, bold: Boolean = false) {
    val weight = if (bold) FontWeight.Bold else null
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(tanggal, Modifier.weight(1f), fontWeight = weight)
        Text(no, Modifier.weight(1.5f), fontWeight = weight)
        Text(ket, Modifier.weight(2.5f), fontWeight = weight)
        Text(debit, Modifier.weight(1.2f), textAlign = TextAlign.End, fontWeight = weight)
        Text(kredit, Modifier.weight(1.2f), textAlign = TextAlign.End, fontWeight = weight)
        Text(saldo, Modifier.weight(1.2f), textAlign = TextAlign.End, fontWeight = weight)
    }
}
