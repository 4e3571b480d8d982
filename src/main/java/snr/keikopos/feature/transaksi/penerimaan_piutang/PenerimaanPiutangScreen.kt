/*
 * Lists partners with an open balance and records a payment against one of them.
 * PenerimaanPiutangScreen binds the generic SaldoPartnerScreen to the piutang repository. It
 * supplies the loader, both comparators, accessors for kode, nama and saldo, and a bayar lambda
 * that calls terimaPembayaran with the session user and returns the transaction number.
 * SaldoPartnerScreen loads the cash accounts and the rows once, then sorts them in memory on every
 * recomposition. It opens a payment dialog for the chosen row and, after a successful save,
 * reloads the rows and shows the saved number in a snackbar.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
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
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.feature.sections.customerNameComparator
import snr.keikopos.feature.sections.customerSaldoComparator
import snr.keikopos.feature.transaksi.kas_keluar.AkunPicker
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.util.DateTimeUtils

@Composable
fun PenerimaanPiutangScreen(onBack: () -> Unit) {
    val repo = LocalRepositorySwitcher.current.piutangRepository
    // Read at composition and captured by the bayar lambda, so every payment saved from this
    // screen carries this user id.
    val userId = LocalSessionManager.current.userId
    // The four leading strings are, in order: title, subtitle, the row button and dialog label,
    // and the word used in the total, empty and remaining-balance texts. A null saldo counts as
    // 0.0 in the total and the row amounts.
    SaldoPartnerScreen(
        "Piutang", "Monitoring tagihan piutang customer.", "TERIMA", "piutang",
        load = { repo.getCustomerPiutang() }, byNama = customerNameComparator, bySaldo = customerSaldoComparator,
        kode = { it.kode }, nama = { it.nama }, saldo = { it.saldo ?: 0.0 },
        bayar = { c, tanggal, kas, jumlah, ket -> repo.terimaPembayaran(c.kode, tanggal, kas, jumlah, ket, userId).noTrx },
        onBack = onBack
    )
}

class PenerimaanPiutangFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager navigator is present, so this screen must be
        // pushed through a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { PenerimaanPiutangScreen(onBack = { navigator.pop() }) } }
    }
}

/**
 * Partners (customers or suppliers) with an open amount, sorted by name or saldo in either direction; [aksi] opens
 * the payment form of a row, [bayar] stores the payment and returns its number.
 */
@Composable
internal fun <T> SaldoPartnerScreen(
    title: String, subtitle: String, aksi: String, apa: String,
    load: suspend () -> List<T>, byNama: Comparator<T>, bySaldo: Comparator<T>,
    kode: (T) -> String, nama: (T) -> String?, saldo: (T) -> Double,
    bayar: suspend (T, String, String?, Double, String) -> String,
    onBack: () -> Unit
) {
    val kasRepo = LocalRepositorySwitcher.current.kasRepository
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    // Starts empty, so the empty message shows until the first load returns.
    var rows by remember { mutableStateOf(emptyList<T>()) }
    var kasList by remember { mutableStateOf(emptyList<AkunEntity>()) }
    var sortSaldo by remember { mutableStateOf(false) }
    // Flips the direction of whichever comparator is active rather than choosing a fixed order.
    var menurun by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<T?>(null) }
    // Recomputed on every recomposition from the current rows, key and direction, with no cached
    // copy. With sortSaldo on and menurun on, bySaldo.reversed() orders the rows.
    val sorted = (if (sortSaldo) bySaldo else byNama).let { if (menurun) it.reversed() else it }.let { rows.sortedWith(it) }

    // Runs once when the screen enters composition; the cash accounts are fetched before the rows,
    // so the dialog's account list is ready by the time rows appear.
    LaunchedEffect(Unit) {
        kasList = kasRepo.getAkunKas()
        rows = load()
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd)) {
            CommonTopAppBar(title, subtitle, onBack)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                FilterChip(!sortSaldo, { sortSaldo = false }, label = { Text("Nama") })
                FilterChip(sortSaldo, { sortSaldo = true }, label = { Text("Saldo") })
                FilterChip(menurun, { menurun = !menurun }, label = { Text(if (menurun) "Menurun" else "Menaik") })
                // The total sums saldo over all loaded rows and does not depend on the current
                // sort.
                Text(
                    "Total $apa ${formatCurrency(rows.sumOf(saldo))}", Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold
                )
            }
            // Shown above the list whenever rows is empty, including the moment before the first
            // load completes.
            if (rows.isEmpty()) Text("Tidak ada $apa terbuka.", Modifier.padding(CommonUiDimens.spacingMd), color = CommonUiDimens.MutedText)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // kode is the item key; each kode must be unique in the list, because LazyColumn
                // rejects duplicate keys.
                items(sorted, key = kode) { r ->
                    CommonSurfaceCard(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            Column(Modifier.weight(1f)) {
                                // Falls back to kode when the name is null, so every card has a
                                // title.
                                Text(nama(r) ?: kode(r), fontWeight = FontWeight.Bold)
                                Text(kode(r), style = MaterialTheme.typography.bodySmall, color = CommonUiDimens.MutedText)
                            }
                            Text(formatCurrency(saldo(r)), fontWeight = FontWeight.Bold)
                            // Setting selected is all that opens the payment dialog below.
                            CommonCompactButton(aksi, onClick = { selected = r })
                        }
                    }
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it, toastLevel) }
    }

    // The dialog's fields are remembered inside this block. When selected returns to null the
    // block leaves composition, so each opening starts with fresh defaults.
    selected?.let { r ->
        var tanggal by remember { mutableStateOf(DateTimeUtils.getCurrentDateTimeString().take(10)) }
        // Defaults to the first cash account. It is null when none exist, and then a null kodeAkun
        // is passed to bayar.
        var kas by remember { mutableStateOf(kasList.firstOrNull()) }
        var jumlah by remember { mutableStateOf("") }
        var keterangan by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text("$aksi - ${nama(r) ?: kode(r)}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    Text("Sisa $apa: ${formatCurrency(saldo(r))}", fontWeight = FontWeight.Bold)
                    CommonCompactOutlinedInput(tanggal, { tanggal = it }, "Tanggal", Modifier.fillMaxWidth(), placeholder = "yyyy-MM-dd")
                    AkunPicker("Kas/Bank", kasList, kas, { kas = it }, Modifier.fillMaxWidth())
                    CommonCompactOutlinedInput(
                        jumlah, { jumlah = it.filter(Char::isDigit) }, "Jumlah", Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        visualTransformation = ThousandSeparatorTransformation()
                    )
                    CommonCompactOutlinedInput(keterangan, { keterangan = it }, "Keterangan", Modifier.fillMaxWidth())
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // The returned number is only used in the success toast.
                            val no = bayar(r, tanggal, kas?.kodeAkun, toDoubleLocale(jumlah), keterangan)
                            // The dialog is closed before the reload, so its field state is
                            // dropped even if the reload is slow.
                            selected = null
                            // Reloads from the source so the paid row's new saldo, or its removal
                            // from the list, shows up.
                            rows = load()
                            toastLevel = ToastLevel.Success
                            snackbarHostState.showSnackbar("$no tersimpan")
                        } catch (e: Exception) {
                            // On failure the dialog stays open with the entered values, and the
                            // message appears inside it instead of as a toast.
                            error = e.message ?: "Gagal menyimpan"
                        }
                    }
                }) { Text("SIMPAN") }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("BATAL") } }
        )
    }
}
