/*
 * Enters a manual double-entry journal and lists the manual journals of a range, each with a
 * delete action. The lines being typed are an immutable list of `BarisJurnal`. Each edit replaces
 * the whole list through `update`, matching rows by `id`, and `nextId` hands out ids that are
 * never reused. Totals and the difference are recomputed from the typed strings on every
 * recomposition. Saving builds detail rows from the lines, resolves each account text to a code,
 * joins the chosen date with the current time, calls `saveJurnal`, and on success resets the form
 * and reloads the list. Deleting a card calls `deleteJurnal` and reloads the list.
 */
package snr.keikopos.feature.akuntansi.jurnal_umum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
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
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.feature.akuntansi.AkuntansiScaffold
import snr.keikopos.feature.akuntansi.JurnalCard
import snr.keikopos.feature.akuntansi.TanggalRangeRow
import snr.keikopos.feature.akuntansi.firstOfMonthString
import snr.keikopos.feature.akuntansi.parseTanggal
import snr.keikopos.feature.akuntansi.todayString
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonSuggestAppendDropdown
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.JurnalWithDetail
import snr.keikopos.util.DateTimeUtils

/** One line being entered: the account text ("kode - nama" or a kode), debit and credit as typed. */
private data class BarisJurnal(val id: Int, val akun: TextFieldValue = TextFieldValue(""), val debit: String = "", val kredit: String = "")

/**
 * Keeps only digits and dots. For example, "12a3" becomes "123", and minus signs and commas are
 * dropped, so a line cannot be given a negative amount by typing.
 */
private fun String.angka() = filter { it.isDigit() || it == '.' }

/** Jurnal Umum: a manual double-entry journal (date, note, lines), saved only when balanced; the manual journals of a range, with delete. */
@Composable
fun JurnalUmumScreen(onBack: () -> Unit) {
    val repo = LocalRepositorySwitcher.current
    val session = LocalSessionManager.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    // Sets the level at once and launches the snackbar separately. Callers in click handlers or
    // coroutines therefore return without waiting for the message to close.
    fun toast(level: ToastLevel, msg: String) {
        toastLevel = level
        scope.launch { snackbar.showSnackbar(msg) }
    }

    var akunList by remember { mutableStateOf(emptyList<AkunEntity>()) }
    var tanggal by remember { mutableStateOf(todayString()) }
    var keterangan by remember { mutableStateOf("") }
    // Starts at 2 because the first two rows use ids 0 and 1. Ids must stay unique, since `update`
    // and row removal both match by id.
    var nextId by remember { mutableStateOf(2) }
    // The form opens with two blank lines, the fewest a double entry needs.
    var lines by remember { mutableStateOf(listOf(BarisJurnal(0), BarisJurnal(1))) }
    var dari by remember { mutableStateOf(firstOfMonthString()) }
    var sampai by remember { mutableStateOf(todayString()) }
    var jurnalList by remember { mutableStateOf(emptyList<JurnalWithDetail>()) }
    var saving by remember { mutableStateOf(false) }

    // Takes the text before " - " and trims it, then returns it only if it matches an existing
    // account, and "" otherwise. For example, "1101 - Kas" and "1101" both give "1101", while
    // "Kas" gives "".
    fun kodeOf(text: String) = text.substringBefore(" - ").trim().let { k -> akunList.firstOrNull { it.kodeAkun == k }?.kodeAkun ?: "" }
    // Builds a new list rather than changing a row in place, so the state change is seen and the
    // rows recompose.
    fun update(id: Int, change: (BarisJurnal) -> BarisJurnal) { lines = lines.map { if (it.id == id) change(it) else it } }
    fun loadList() {
        val from = parseTanggal(dari)
        val to = parseTanggal(sampai)
        // `return toast(...)` leaves before any coroutine starts, and the current list stays
        // shown.
        if (from == null || to == null) return toast(ToastLevel.Warning, "Format tanggal yyyy-MM-dd")
        scope.launch {
            // `manualOnly = true` keeps journals made from transactions out of this list.
            runCatching { repo.jurnalRepository.getJurnalList(from, to, manualOnly = true) }
                .onSuccess { jurnalList = it }
                .onFailure { toast(ToastLevel.Danger, "Error: ${it.message}") }
        }
    }

    // Accounts are read once, before the first list load, so both the suggestions and the card
    // names are ready together.
    LaunchedEffect(Unit) {
        akunList = repo.coARepository.allAkun.first()
        loadList()
    }

    // Both totals are recomputed from the typed strings on each recomposition, so they follow
    // every keystroke.
    val totalDebit = lines.sumOf { toDoubleLocale(it.debit) }
    val totalKredit = lines.sumOf { toDoubleLocale(it.kredit) }
    val namaAkun = akunList.associate { it.kodeAkun to it.nama }

    AkuntansiScaffold("Jurnal Umum", "Pencatatan jurnal manual (double-entry)", onBack, snackbar, toastLevel) {
        CommonSurfaceCard(Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CommonCompactOutlinedInput(value = tanggal, onValueChange = { tanggal = it }, label = "Tanggal (yyyy-MM-dd)", modifier = Modifier.width(180.dp))
                CommonCompactOutlinedInput(value = keterangan, onValueChange = { keterangan = it }, label = "Keterangan", modifier = Modifier.weight(1f))
            }
            lines.forEach { line ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    CommonSuggestAppendDropdown(
                        value = line.akun,
                        onValueChange = { v -> update(line.id) { it.copy(akun = v) } },
                        label = "Akun",
                        items = akunList.map { "${it.kodeAkun} - ${it.nama}" },
                        modifier = Modifier.weight(2f)
                    )
                    CommonCompactOutlinedInput(
                        value = line.debit, onValueChange = { v -> update(line.id) { it.copy(debit = v.angka()) } }, label = "Debit",
                        modifier = Modifier.weight(1f), visualTransformation = ThousandSeparatorTransformation()
                    )
                    CommonCompactOutlinedInput(
                        value = line.kredit, onValueChange = { v -> update(line.id) { it.copy(kredit = v.angka()) } }, label = "Kredit",
                        modifier = Modifier.weight(1f), visualTransformation = ThousandSeparatorTransformation()
                    )
                    // Removes the row with this id. Rows can be removed down to none.
                    CommonIconButton(icon = Icons.Default.Close, onClick = { lines = lines.filter { it.id != line.id } }, contentDescription = "Hapus baris")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                // The new row takes the current `nextId`, then the counter moves on, so a removed
                // row's id is never given out again.
                CommonCompactOutlinedButton("TAMBAH BARIS", onClick = { lines = lines + BarisJurnal(nextId); nextId++ })
                Text(
                    "Debit ${formatThousandSeparator(totalDebit)}   Kredit ${formatThousandSeparator(totalKredit)}   " +
                        "Selisih ${formatThousandSeparator(totalDebit - totalKredit)}",
                    Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    color = if (totalDebit == totalKredit) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error
                )
                CommonCompactButton(
                    text = "SIMPAN", icon = Icons.Default.Save, isLoading = saving, enabled = !saving,
                    onClick = {
                        val tgl = parseTanggal(tanggal) ?: return@CommonCompactButton toast(ToastLevel.Warning, "Format tanggal yyyy-MM-dd")
                        val detail = lines.map { JurnalDetailEntity("", "", kodeOf(it.akun.text), toDoubleLocale(it.debit), toDoubleLocale(it.kredit)) }
                        saving = true
                        scope.launch {
                            // `substring(11)` keeps what follows the first 11 characters of the
                            // current date-time string. For a value shaped "yyyy-MM-dd HH:mm:ss"
                            // that is "HH:mm:ss", so the chosen date gets the current clock time.
                            val waktu = "$tgl ${DateTimeUtils.getCurrentDateTimeString().substring(11)}"
                            // The lines are sent whatever the totals show here. Any rejection
                            // arrives as a failure, and its message is shown as a Danger toast.
                            runCatching { repo.jurnalRepository.saveJurnal(waktu, keterangan, detail, session.getUserId()) }
                                .onSuccess {
                                    toast(ToastLevel.Success, "Jurnal ${it.head.noJurnal} tersimpan")
                                    keterangan = ""
                                    // The form resets to two blank lines with fresh ids. The date
                                    // is kept for entering the next journal.
                                    lines = listOf(BarisJurnal(nextId), BarisJurnal(nextId + 1))
                                    nextId += 2
                                    loadList()
                                }
                                .onFailure { toast(ToastLevel.Danger, it.message ?: "Gagal menyimpan jurnal") }
                            // Runs after either outcome, and never waits on the snackbar because
                            // `toast` launches it in its own coroutine.
                            saving = false
                        }
                    }
                )
            }
        }
        Text("Daftar Jurnal Umum", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        TanggalRangeRow(dari, sampai, { dari = it }, { sampai = it }, "TAMPILKAN", ::loadList)
        if (jurnalList.isEmpty()) Text("Belum ada jurnal umum pada periode ini", color = CommonUiDimens.MutedText)
        jurnalList.forEach { j ->
            JurnalCard(j, namaAkun, onDelete = {
                scope.launch {
                    // Deletes by journal number. Only a success reloads the list, so a failed
                    // delete leaves the card shown.
                    runCatching { repo.jurnalRepository.deleteJurnal(j.head.noJurnal) }
                        .onSuccess { toast(ToastLevel.Success, "Jurnal ${j.head.noJurnal} dihapus"); loadList() }
                        .onFailure { toast(ToastLevel.Danger, "Error: ${it.message}") }
                }
            })
        }
    }
}

/**
 * A navigator destination that wraps the screen in the scaled, gradient layout. Back pops it off
 * the Voyager stack.
 */
class JurnalUmumFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                JurnalUmumScreen(onBack = { navigator.pop() })
            }
        }
    }
}
