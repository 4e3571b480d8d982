/*
 * Runs batch journalling for the transactions of a date range and lists the journals it created. A
 * Voyager `Screen` is also provided that hosts it full screen. The account names are read once for
 * the cards. `proses` validates the dates, sets `running` to disable the button, and passes the
 * range and the session's user id to `prosesJurnal`. The returned list goes into `dibuat`, which
 * the content shows below the form.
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
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.akuntansi.AkuntansiScaffold
import snr.keikopos.feature.akuntansi.JurnalCard
import snr.keikopos.feature.akuntansi.TanggalRangeRow
import snr.keikopos.feature.akuntansi.firstOfMonthString
import snr.keikopos.feature.akuntansi.parseTanggal
import snr.keikopos.feature.akuntansi.todayString
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JurnalWithDetail

/** Proses Jurnal: journals the transactions of a date range that have none yet, and shows the journals made. */
@Composable
fun ProsesJurnalScreen(onBack: () -> Unit) {
    val repo = LocalRepositorySwitcher.current
    val session = LocalSessionManager.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    var dari by remember { mutableStateOf(firstOfMonthString()) }
    var sampai by remember { mutableStateOf(todayString()) }
    var namaAkun by remember { mutableStateOf(emptyMap<String, String>()) }
    // `null` means no run has happened yet, so nothing is shown. An empty list means a run created
    // nothing, and shows "Jurnal dibuat: 0".
    var dibuat by remember { mutableStateOf<List<JurnalWithDetail>?>(null) }
    // While `true`, the range row's button is disabled, so a second batch cannot start before the
    // first returns.
    var running by remember { mutableStateOf(false) }

    // Loaded once and not observed further, so accounts added later show without a name until the
    // screen is composed again.
    LaunchedEffect(Unit) { namaAkun = repo.coARepository.allAkun.first().associate { it.kodeAkun to it.nama } }

    fun proses() {
        val from = parseTanggal(dari)
        val to = parseTanggal(sampai)
        // A bad date format returns before `running` is set, so the button is never left disabled
        // by a validation warning.
        scope.launch {
            if (from == null || to == null) {
                toastLevel = ToastLevel.Warning
                snackbar.showSnackbar("Format tanggal yyyy-MM-dd")
                return@launch
            }
            running = true
            // The user id is read from the session at the moment of the run and passed with the
            // range.
            runCatching { repo.jurnalRepository.prosesJurnal(from, to, session.getUserId()) }
                .onSuccess {
                    dibuat = it
                    // An empty result is reported at Info level with its own message, and a
                    // non-empty one at Success with the count. For example, 3 journals gives "3
                    // jurnal dibuat".
                    toastLevel = if (it.isEmpty()) ToastLevel.Info else ToastLevel.Success
                    // `running` is cleared before `showSnackbar`, because that call suspends until
                    // the snackbar goes away. Cleared after it, the button would stay disabled
                    // while the message is visible.
                    running = false
                    snackbar.showSnackbar(if (it.isEmpty()) "Tidak ada transaksi yang belum dijurnal" else "${it.size} jurnal dibuat")
                }
                .onFailure {
                    // Cleared before the snackbar for the same reason as on success. A failure
                    // leaves the previous `dibuat` on screen.
                    running = false
                    toastLevel = ToastLevel.Danger
                    snackbar.showSnackbar("Proses jurnal gagal: ${it.message}")
                }
        }
    }

    AkuntansiScaffold("Proses Jurnal", "Jalankan auto-jurnal batch processing", onBack, snackbar, toastLevel) {
        Text("Membuat jurnal untuk transaksi pada periode ini yang belum dijurnal, dari akun terhubung.", color = CommonUiDimens.MutedText)
        TanggalRangeRow(dari, sampai, { dari = it }, { sampai = it }, "PROSES", ::proses, enabled = !running)
        dibuat?.let { list ->
            Text("Jurnal dibuat: ${list.size}", fontWeight = FontWeight.Bold)
            list.forEach { JurnalCard(it, namaAkun) }
        }
    }
}

/**
 * A navigator destination that wraps the screen in the scaled, gradient layout. Back pops it off
 * the Voyager stack.
 */
class ProsesJurnalFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                ProsesJurnalScreen(onBack = { navigator.pop() })
            }
        }
    }
}
