/*
 * Drives both cash forms and any other TransactionType handed to KasTransaksiScreen, such as the
 * operational-cost screen. The type picks the counter-account list, the rows shown and the type
 * passed to the repository; the labels only change text. The screen loads accounts and rows once
 * per type and keeps the form fields in local remembered state. After every save or delete it
 * re-reads the list from the repository instead of editing it in place. Feedback flows through one
 * snackbar whose colour comes from a shared level that toast sets just before showing.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.KasTransaksiEntity
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.TransactionType

@Composable
fun KasKeluarScreen(onBack: () -> Unit) =
    KasTransaksiScreen(TransactionType.KAS_KELUAR, "Kas Keluar", "Pencatatan pengeluaran kas.", "Akun Tujuan", "Dibayar dari", onBack)

@Composable
fun KasMasukScreen(onBack: () -> Unit) =
    KasTransaksiScreen(TransactionType.KAS_MASUK, "Kas Masuk", "Pencatatan penerimaan kas.", "Akun Sumber", "Diterima ke", onBack)

/** Entry form and list of one cash transaction type: date, counter account, cash/bank account, amount and note. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun KasTransaksiScreen(
    jenis: TransactionType, title: String, subtitle: String, akunLabel: String, kasLabel: String, onBack: () -> Unit
) {
    val repo = LocalRepositorySwitcher.current.kasRepository
    val sessionManager = LocalSessionManager.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    var akunList by remember { mutableStateOf(emptyList<AkunEntity>()) }
    var kasList by remember { mutableStateOf(emptyList<AkunEntity>()) }
    var entries by remember { mutableStateOf(emptyList<KasTransaksiEntity>()) }
    // Takes the first ten characters of the current date-time string, matching the yyyy-MM-dd form
    // the field's placeholder shows. The field is free text and is passed to save exactly as
    // typed.
    var tanggal by remember { mutableStateOf(DateTimeUtils.getCurrentDateTimeString().take(10)) }
    var akun by remember { mutableStateOf<AkunEntity?>(null) }
    var kas by remember { mutableStateOf<AkunEntity?>(null) }
    var jumlah by remember { mutableStateOf("") }
    var keterangan by remember { mutableStateOf("") }
    var toDelete by remember { mutableStateOf<KasTransaksiEntity?>(null) }
    // Looks the code up in both account lists and shows "kode - nama", so "1101" with nama "Kas"
    // becomes "1101 - Kas". A code found in neither list is shown bare, as it also is before the
    // lists have loaded.
    val namaAkun = { kode: String -> (akunList + kasList).firstOrNull { it.kodeAkun == kode }?.let { "$kode - ${it.nama}" } ?: kode }
    // The level is set before the snackbar is launched so CustomToastSnackbar renders in it.
    // showSnackbar suspends until the message goes away, so it runs in its own coroutine instead
    // of blocking the caller.
    val toast = { level: ToastLevel, message: String ->
        toastLevel = level
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    // Keyed on the type, so switching type reloads both account lists and the rows. The cash
    // account defaults to the first one, while the counter account stays unselected until the user
    // picks one.
    LaunchedEffect(jenis) {
        akunList = repo.getAkunLawan(jenis)
        kasList = repo.getAkunKas()
        kas = kasList.firstOrNull()
        entries = repo.getList(jenis)
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd)) {
            CommonTopAppBar(title, subtitle, onBack)
            CommonSurfaceCard(Modifier.fillMaxWidth()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    CommonCompactOutlinedInput(tanggal, { tanggal = it }, "Tanggal", Modifier.width(150.dp), placeholder = "yyyy-MM-dd")
                    AkunPicker(akunLabel, akunList, akun, { akun = it }, Modifier.width(280.dp))
                    AkunPicker(kasLabel, kasList, kas, { kas = it }, Modifier.width(240.dp))
                    // Keeps digits only, so a pasted "1.500" is stored as "1500". The thousand
                    // separators are added by the visual transformation for display and never
                    // enter the stored text.
                    CommonCompactOutlinedInput(
                        jumlah, { jumlah = it.filter(Char::isDigit) }, "Jumlah", Modifier.width(180.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        visualTransformation = ThousandSeparatorTransformation()
                    )
                    CommonCompactOutlinedInput(keterangan, { keterangan = it }, "Keterangan", Modifier.width(300.dp))
                    CommonCompactButton("SIMPAN", onClick = {
                        scope.launch {
                            try {
                                // Account codes are null when nothing is picked. Any exception the
                                // repository throws is caught below and its message becomes a
                                // danger toast, with the form left as it was.
                                val e = repo.save(jenis, tanggal, akun?.kodeAkun, kas?.kodeAkun, toDoubleLocale(jumlah), keterangan, sessionManager.userId)
                                entries = repo.getList(jenis)
                                // Only the amount and note are cleared after a save; the date and
                                // both accounts stay, so several entries of the same kind can be
                                // typed in a row.
                                jumlah = ""
                                keterangan = ""
                                toast(ToastLevel.Success, "${e.noTrx} tersimpan")
                            } catch (e: Exception) {
                                toast(ToastLevel.Danger, e.message ?: "Gagal menyimpan")
                            }
                        }
                    }, Modifier.padding(top = 8.dp))
                }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingSm)) {
                Text("${entries.size} transaksi", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                // Count and total cover the rows loaded for this type, so rows of 50000 and 25000
                // give "2 transaksi" and a total of 75000.
                Text("Total ${formatCurrency(entries.sumOf { it.jumlah })}", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // LazyColumn keys must be unique, so each noTrx may appear only once in entries.
                items(entries, key = { it.noTrx }) { e ->
                    CommonSurfaceCard(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${e.noTrx}  ·  ${e.tanggal}", style = MaterialTheme.typography.labelMedium)
                                Text("${namaAkun(e.kodeAkun)}  ⇄  ${namaAkun(e.kodeAkunKas)}", style = MaterialTheme.typography.bodyMedium)
                                if (!e.keterangan.isNullOrBlank()) Text(e.keterangan, style = MaterialTheme.typography.bodySmall, color = CommonUiDimens.MutedText)
                            }
                            Text(formatCurrency(e.jumlah), fontWeight = FontWeight.Bold)
                            IconButton(onClick = { toDelete = e }) { Icon(Icons.Default.Delete, "Hapus ${e.noTrx}") }
                        }
                    }
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it, toastLevel) }
    }

    // The dialog shows while toDelete holds a row. Confirming clears it first so the dialog closes
    // at once, then deletes the row, reloads the list and reports success.
    toDelete?.let { e ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Hapus transaksi") },
            text = { Text("Hapus ${e.noTrx} (${formatCurrency(e.jumlah)})?") },
            confirmButton = {
                TextButton(onClick = {
                    toDelete = null
                    scope.launch {
                        repo.delete(e.noTrx)
                        entries = repo.getList(jenis)
                        toast(ToastLevel.Success, "${e.noTrx} dihapus")
                    }
                }) { Text("HAPUS") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("BATAL") } }
        )
    }
}

/** Read-only field showing the chosen account; the arrow opens the list of [items]. */
@Composable
internal fun AkunPicker(label: String, items: List<AkunEntity>, selected: AkunEntity?, onSelect: (AkunEntity) -> Unit, modifier: Modifier = Modifier) {
    // The field is read-only with a no-op change handler, so the menu opened by the arrow is the
    // only way to change the selection. Picking an entry reports it and closes the menu; with an
    // empty list the menu opens with no entries.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        CommonCompactOutlinedInput(
            selected?.let { "${it.kodeAkun} - ${it.nama}" } ?: "", {}, label, Modifier.fillMaxWidth(), readOnly = true,
            trailingIcon = { IconButton(onClick = { open = true }) { Icon(Icons.Default.ArrowDropDown, "Pilih $label") } }
        )
        DropdownMenu(open, onDismissRequest = { open = false }) {
            items.forEach { a ->
                DropdownMenuItem(text = { Text("${a.kodeAkun} - ${a.nama}") }, onClick = { onSelect(a); open = false })
            }
        }
    }
}
