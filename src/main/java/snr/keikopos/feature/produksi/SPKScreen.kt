/*
 * Production-order screen: lists orders from the repository and lets the user create, start,
 * cancel, record material use and overhead costs, and complete them through dialogs. SPKScreen
 * owns every dialog state as a MutableState and hands them to SPKListItem, which builds the row
 * for each order. A dialog appears only when both its item state and its show flag are set.
 * Confirm handlers run on the screen's coroutine scope, call repository or helper functions,
 * reload the orders and report through a snackbar coloured by toastLevel.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.RekananEntity
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSuggestAppendDropdown
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangModel
import snr.keikopos.util.BackHandler
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import java.util.UUID

/** Full-screen SPK, pushed from the transaction menu on narrow screens; back pops it. */
class SPKFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails when no Voyager navigator is provided, so this screen has to be
        // pushed onto one.
        val navigator = LocalNavigator.currentOrThrow
        // The screen is wrapped in the scaling box and gradient background, and its back action
        // pops this entry off the navigator.
        ResponsiveScaleBox { CommonGradientBackground { SPKScreen(onBack = { navigator.pop() }) } }
    }
}

/**
 * The object and the composable function share the name SPKScreen. Calls with arguments resolve to
 * the function, while SPKScreen.OverheadItem names the object's nested class.
 */
object SPKScreen {
    /** One editable overhead line; [biaya] is the typed text. */
    data class OverheadItem(val id: String = UUID.randomUUID().toString(), val nama: String = "", val biaya: String = "", val kodeAkunBayar: String? = null)
}

/**
 * Shared dialog shell. The content scrolls inside a 520dp height cap so long material or overhead
 * lists stay within the dialog. The confirm button does not close the dialog, so each caller
 * closes it through its own state.
 */
@Composable
private fun FormDialog(title: String, confirmText: String, onConfirm: () -> Unit, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) },
        confirmButton = { Button(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tutup") } }
    )
}

/** Production orders: create, start, record materials and overhead, complete or cancel. */
@Composable
fun SPKScreen(onBack: () -> Unit) {
    val repos = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    val spkRepo = repos.productionOrderRepository
    // The labels are read again on each recomposition from the current company, and a null
    // business type gets the manufacturing wording.
    val labels = ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)
    // The overhead DAO is taken straight from DatabaseHelper rather than the repository switcher,
    // and is remembered so one instance is reused across recompositions.
    val overheadDao = remember { DatabaseHelper.database.productionOverheadCostDao() }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Success) }
    // orders and products are delegated vars. The dialog states stay as MutableState objects
    // because helpers are handed the state itself to read and write.
    var orders by remember { mutableStateOf<List<ProductionOrderEntity>>(emptyList()) }
    var products by remember { mutableStateOf<List<BarangModel>>(emptyList()) }
    val startItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showStartDialog = remember { mutableStateOf(false) }
    val cancelItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showCancelDialog = remember { mutableStateOf(false) }
    val materialItems = remember { mutableStateOf<List<ProductionMaterialUseEntity>>(emptyList()) }
    val editMaterialItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showMaterialDialog = remember { mutableStateOf(false) }
    val overheadItems = remember { mutableStateOf<List<OverheadItem>>(emptyList()) }
    val editOverheadItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showOverheadDialog = remember { mutableStateOf(false) }
    val completeItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showCompleteDialog = remember { mutableStateOf(false) }
    val resultItems = remember { mutableStateOf<List<SpkResultItem>>(emptyList()) }
    val qtySelesai = remember { mutableStateOf("") }
    val qtyGagal = remember { mutableStateOf("") }
    var showCreate by remember { mutableStateOf(false) }
    // System back goes to onBack, the same action as the top bar's back.
    BackHandler { onBack() }

    // The whole order list is replaced, and each write below calls this afterwards to refresh the
    // screen.
    val loadData: suspend () -> Unit = { orders = spkRepo.getAll() }
    // This runs once when the screen enters composition. Orders load first, then the product views
    // are mapped to BarangModel with id, kode, nama, jenis, satuan and hpp.
    LaunchedEffect(Unit) {
        loadData()
        products = repos.barangRepository.getVBarangList().map { BarangModel(it.id, it.kode, it.nama, it.jenis, it.satuan, it.hpp) }
    }
    // Suggestions read "KODE - Nama". findBarang reverses this by taking the text before " - ",
    // trimming it and matching the code case-insensitively, so "brg01 - Roti" finds BRG01. A bare
    // code typed without the separator also matches.
    val barangItems = products.map { "${it.kode} - ${it.nama ?: ""}" }
    fun findBarang(text: String) = products.find { it.kode.equals(text.substringBefore(" - ").trim(), ignoreCase = true) }
    // The level is set before the snackbar shows so CustomToastSnackbar colours it. Launching
    // keeps callers from waiting while showSnackbar suspends.
    fun toast(level: ToastLevel, text: String) = scope.launch { toastLevel.value = level; snackbarHostState.showSnackbar(text) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            CommonTopAppBar(labels.topBarTitle, labels.subtitle, onBack)
            // The empty-list message sits above the empty LazyColumn, and the create button stays
            // available.
            if (orders.isEmpty()) Text("Belum ada ${labels.spk}", color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(16.dp))
            // The row renderer is rebuilt on each recomposition with the current orders and all
            // the dialog states it sets.
            val row = SPKListItem(orders, scope, overheadDao, startItem, showStartDialog, cancelItem, showCancelDialog, materialItems, editMaterialItem,
                showMaterialDialog, overheadItems, editOverheadItem, showOverheadDialog, completeItem, showCompleteDialog)
            // Each lazy item calls the row renderer with its index, and the item count follows
            // orders.size.
            LazyColumn(Modifier.fillMaxSize()) { items(orders.size) { i -> with(row) { invoke(i) } } }
        }
        ExtendedFloatingActionButton(onClick = { showCreate = true }, modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
            SPKScreenLambdas.addSpkIcon(); Text("Buat ${labels.spk}")
        }
        // The snackbar reads toastLevel when it is displayed, so the level set just before
        // showSnackbar applies.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }

    // The dialog validates the input and builds the order. Location and user id are filled from
    // the session here. The dialog closes only after a successful create, so a failure keeps the
    // typed values.
    if (showCreate) CreateSpkDialog(labels, barangItems, ::findBarang, onDismiss = { showCreate = false }, onError = { toast(ToastLevel.Warning, it) }) { order ->
        scope.launch {
            try {
                spkRepo.create(order.copy(lokasi = sessionManager.getLokasi(), userId = sessionManager.getUserId()))
                showCreate = false
                loadData()
                toast(ToastLevel.Success, "${labels.spk} ${order.noSpk} dibuat")
            } catch (e: Exception) { toast(ToastLevel.Danger, "Error: ${e.message}") }
        }
    }

    // The start dialog appears only while startItem is set and showStartDialog is true.
    startItem.value?.takeIf { showStartDialog.value }?.let { item ->
        FormDialog("Mulai ${labels.spk}", "Mulai", onDismiss = { showStartDialog.value = false; startItem.value = null }, onConfirm = {
            scope.launch {
                try {
                    // tglMulai takes the first ten characters of the current date-time string.
                    val saved = item.copy(status = "IN_PROGRESS", tglMulai = DateTimeUtils.getCurrentDateTimeString().take(10))
                    // Materials and journals first: when they fail, the order stays as it was and the dialog open.
                    processProductionStart(saved.lokasi ?: sessionManager.getLokasi(), saved.noSpk, sessionManager, saved)
                    // The order is saved with its new status and start date, and the reload shows
                    // the change in its row.
                    spkRepo.save(saved)
                    showStartDialog.value = false; startItem.value = null
                    loadData()
                    toast(ToastLevel.Success, "${labels.spk} ${saved.noSpk} dimulai")
                } catch (e: Exception) { toast(ToastLevel.Danger, "Error: ${e.message}") }
            }
        }) { Text("Mulai ${item.noSpk}? Bahan sesuai ${labels.bom} untuk ${formatThousandSeparator(item.qtyRencana)} ${item.kodeProduk} dicatat.") }
    }

    // CancelSpk yields a suspend action that is invoked at once inside the coroutine. It is handed
    // the repository, reload, snackbar, labels and the cancel states.
    cancelItem.value?.takeIf { showCancelDialog.value }?.let { item ->
        FormDialog("Batalkan ${labels.spk}", "Batalkan", onDismiss = { setShowCancelDialog(showCancelDialog, false); cancelItem.value = null }, onConfirm = {
            scope.launch { CancelSpk(spkRepo, loadData, snackbarHostState, labels, cancelItem, showCancelDialog, toastLevel)() }
        }) { Text("Batalkan ${item.noSpk}?") }
    }

    // Unlike the other dialogs, dismissing this one clears only the show flag, and
    // editMaterialItem keeps the last order.
    editMaterialItem.value?.takeIf { showMaterialDialog.value }?.let { item ->
        MaterialDialog(item, materialItems, barangItems, ::findBarang, snackbarHostState, toastLevel, editMaterialItem, onError = { toast(ToastLevel.Warning, it) }) {
            showMaterialDialog.value = false
        }
    }

    editOverheadItem.value?.takeIf { showOverheadDialog.value }?.let { item ->
        OverheadDialog(item, overheadItems, onDismiss = { showOverheadDialog.value = false; editOverheadItem.value = null }) {
            // SaveOverheadCosts, like CancelSpk, yields an action that is invoked at once. It gets
            // the overhead DAO, repository, reload, rows and dialog states.
            scope.launch { SaveOverheadCosts(overheadDao, spkRepo, loadData, snackbarHostState, overheadItems, editOverheadItem, showOverheadDialog, toastLevel)() }
        }
    }

    completeItem.value?.takeIf { showCompleteDialog.value }?.let { item ->
        FormDialog("Selesaikan ${item.noSpk}", "Selesai", onDismiss = { showCompleteDialog.value = false; completeItem.value = null }, onConfirm = {
            val jadi = toDoubleLocale(qtySelesai.value)
            val gagal = toDoubleLocale(qtyGagal.value)
            if (jadi <= 0.0) {
                toast(ToastLevel.Warning, "Qty selesai harus lebih dari 0")
                // This returns from the onConfirm lambda only, so the dialog stays open with the
                // typed values.
                return@FormDialog
            }
            resultItems.value = listOf(SpkResultItem(item.kodeProduk, jadi.toString(), gagal.toString()))
            scope.launch {
                // completeSpk runs with the parsed quantities and the single result line set just
                // above. That line uses the order's product, with the numbers stored as their
                // Double toString text.
                completeSpk(spkRepo, jadi, gagal, loadData, snackbarHostState, labels, completeItem, resultItems, sessionManager,
                    showCompleteDialog, qtySelesai, qtyGagal, toastLevel)
            }
        }) {
            // The planned quantity is shown for reference while the user types the finished and
            // failed amounts.
            Text("${item.kodeProduk} — rencana ${formatThousandSeparator(item.qtyRencana)}")
            CommonCompactOutlinedInput(value = qtySelesai.value, onValueChange = { qtySelesai.value = it }, label = "Qty Selesai")
            CommonCompactOutlinedInput(value = qtyGagal.value, onValueChange = { qtyGagal.value = it }, label = "Qty Gagal")
        }
    }
}

/**
 * Form for a new order. It is checked on confirm, and only a valid order is handed to onSave.
 */
@Composable
private fun CreateSpkDialog(
    labels: ProductionLabels, barangItems: List<String>, findBarang: (String) -> BarangModel?, onDismiss: () -> Unit, onError: (String) -> Unit,
    onSave: (ProductionOrderEntity) -> Unit
) {
    val rekananRepo = LocalRepositorySwitcher.current.rekananRepository
    val scope = rememberCoroutineScope()
    var produk by remember { mutableStateOf(TextFieldValue("")) }
    var qty by remember { mutableStateOf("") }
    // A new order starts as INTERNAL, and the partner fields appear only for TITIP.
    var tipe by remember { mutableStateOf("INTERNAL") }
    var rekananList by remember { mutableStateOf<List<RekananEntity>>(emptyList()) }
    var rekananId by remember { mutableStateOf<String?>(null) }
    var rekananBaru by remember { mutableStateOf("") }
    var keterangan by remember { mutableStateOf("") }
    // The partner list is loaded once when the dialog opens.
    LaunchedEffect(Unit) { rekananList = rekananRepo.getAll() }

    FormDialog("Buat ${labels.spk}", "Simpan", onDismiss = onDismiss, onConfirm = {
        val barang = findBarang(produk.text)
        val q = toDoubleLocale(qty)
        when {
            // The checks run in order and only the first failure is reported. An unknown product
            // with qty 0 reports just the product.
            barang == null -> onError("Produk tidak ditemukan")
            q <= 0.0 -> onError("Qty rencana harus lebih dari 0")
            // A TITIP order needs a chosen partner, picked from the list or just added.
            tipe == "TITIP" && rekananId == null -> onError("Pilih rekanan untuk produksi titip")
            else -> onSave(
                ProductionOrderEntity(
                    UUID.randomUUID().toString(), IdGenerator.generateTrxNo(TransactionType.SPK), DateTimeUtils.getCurrentDateTimeString(),
                    barang.kode, q, tipeProduksi = tipe, rekananId = rekananId.takeIf { tipe == "TITIP" }, keterangan = keterangan.ifBlank { null }
                )
            )
        }
    }) {
        CommonSuggestAppendDropdown(produk, { produk = it }, "Produk (kode)", barangItems)
        CommonCompactOutlinedInput(value = qty, onValueChange = { qty = it }, label = "Qty Rencana")
        PickField("Tipe", tipe, listOf("INTERNAL" to "Internal", "TITIP" to "Titip (rekanan)"), { tipe = it })
        if (tipe == "TITIP") {
            // With no partner chosen the button shows "-", because the options hold no null entry.
            PickField("Rekanan", rekananId, rekananList.map { it.id to it.nama }, { rekananId = it })
            Row(verticalAlignment = Alignment.CenterVertically) {
                CommonCompactOutlinedInput(value = rekananBaru, onValueChange = { rekananBaru = it }, label = "Rekanan baru", modifier = Modifier.weight(1f))
                IconButton(onClick = {
                    scope.launch {
                        try {
                            // A successful add reloads the list, selects the new partner and
                            // clears the input. A failure goes to onError with the exception
                            // message or a fixed text.
                            val r = rekananRepo.add(rekananBaru)
                            rekananList = rekananRepo.getAll(); rekananId = r.id; rekananBaru = ""
                        } catch (e: Exception) { onError(e.message ?: "Gagal menambah rekanan") }
                    }
                }, content = SPKScreenLambdas.addSupplierIcon)
            }
        }
        CommonCompactOutlinedInput(value = keterangan, onValueChange = { keterangan = it }, label = "Keterangan")
    }
}

/**
 * Lists the order's material-use lines with delete buttons and adds new lines from a typed code,
 * an optional variant and a quantity.
 */
@Composable
private fun MaterialDialog(
    item: ProductionOrderEntity, materialItems: MutableState<List<ProductionMaterialUseEntity>>, barangItems: List<String>,
    findBarang: (String) -> BarangModel?, snackbarHostState: SnackbarHostState, toastLevel: MutableState<ToastLevel>,
    editMaterialItem: MutableState<ProductionOrderEntity?>, onError: (String) -> Unit, onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var bahan by remember { mutableStateOf(TextFieldValue("")) }
    val addMatKode = remember { mutableStateOf("") }
    val addMatQty = remember { mutableStateOf("") }
    val addMatVarianId = remember { mutableStateOf<String?>(null) }
    val addMatVarianLabel = remember { mutableStateOf("") }
    val addMatVarianList = remember { mutableStateOf<List<BarangVarianEntity>>(emptyList()) }
    // This is assigned during every composition: the code the typed text resolves to, or an empty
    // string when no product matches. Writing an equal value does not trigger another
    // recomposition.
    addMatKode.value = findBarang(bahan.text)?.kode ?: ""
    // When the resolved code changes, that material's variants are loaded and the chosen variant
    // is cleared, so a variant of the previous material is not reused.
    LaunchedEffect(addMatKode.value) { loadVarianList(addMatKode, addMatVarianList); addMatVarianId.value = null }
    // The material text is cleared whenever the number of lines changes, such as after an add or
    // delete, and once on first composition.
    LaunchedEffect(materialItems.value.size) { bahan = TextFieldValue("") }

    FormDialog("Bahan ${item.noSpk}", "Tambah", onDismiss = onDismiss, onConfirm = {
        val q = toDoubleLocale(addMatQty.value)
        when {
            addMatKode.value.isEmpty() -> onError("Bahan tidak ditemukan")
            q <= 0.0 -> onError("Qty harus lebih dari 0")
            else -> scope.launch {
                try {
                    // addMaterialUse gets the parsed quantity and the add-form states, and any
                    // exception is reported through onError.
                    addMaterialUse(q, snackbarHostState, editMaterialItem, addMatKode, addMatVarianId, materialItems, addMatQty, addMatVarianLabel, toastLevel)
                } catch (e: Exception) { onError("Error: ${e.message}") }
            }
        }
    }) {
        materialItems.value.forEach { m ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // urutan is zero-based, so the first line shows "1.".
                Text("${m.urutan + 1}.", Modifier.width(32.dp))
                // A variant name is found only when it is in addMatVarianList, which holds the
                // variants of the material being typed. Lines of other materials show just their
                // code.
                Text("${m.kodeBahan} ${m.varianId?.let { v -> addMatVarianList.value.find { it.id == v }?.let(::varianLabel) ?: "" } ?: ""}", Modifier.weight(1f))
                // The unit is the line's own satuan, then the product's, then nothing.
                Text("${formatThousandSeparator(m.qty)} ${m.satuan ?: findBarang(m.kodeBahan)?.satuan ?: ""}")
                IconButton(onClick = {
                    scope.launch {
                        deleteMaterialUse(m.id)
                        // All lines of this order are reloaded from the database, which also
                        // changes the size that clears the material text.
                        materialItems.value = DatabaseHelper.database.productionMaterialUseDao().selectByNoSpk(item.noSpk)
                    }
                }, content = SPKScreenLambdas.deleteMaterialIcon)
            }
        }
        CommonSuggestAppendDropdown(bahan, { bahan = it }, "Bahan (kode)", barangItems)
        if (addMatVarianList.value.isNotEmpty()) {
            // The options start with null shown as "-" so a variant can be cleared. Picking also
            // stores the variant's label text.
            PickField("Varian", addMatVarianId.value, listOf<Pair<String?, String>>(null to "-") + addMatVarianList.value.map { it.id to varianLabel(it) }, {
                addMatVarianId.value = it; addMatVarianLabel.value = addMatVarianList.value.find { v -> v.id == it }?.let(::varianLabel) ?: ""
            })
        }
        CommonCompactOutlinedInput(value = addMatQty.value, onValueChange = { addMatQty.value = it }, label = "Qty")
    }
}

@Composable
private fun OverheadDialog(item: ProductionOrderEntity, overheadItems: MutableState<List<OverheadItem>>, onDismiss: () -> Unit, onSave: () -> Unit) {
    val allAkun = remember { mutableStateOf<List<AkunEntity>>(emptyList()) }
    val lastAddedOverhead = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { loadAkunList(allAkun) }
    // Only the row with the matching id is replaced, and an id no longer in the list changes
    // nothing.
    fun update(id: String, change: (OverheadItem) -> OverheadItem) { overheadItems.value = overheadItems.value.map { if (it.id == id) change(it) else it } }

    FormDialog("Biaya Overhead ${item.noSpk}", "Simpan", onDismiss = onDismiss, onConfirm = onSave) {
        overheadItems.value.forEach { o ->
            val focusReq = remember(o.id) { FocusRequester() }
            // This runs once per row id and passes the row, its name-field requester and the
            // last-added id to focusLastAddedOverhead.
            LaunchedEffect(o.id) { focusLastAddedOverhead(o, focusReq, lastAddedOverhead) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                CommonCompactOutlinedInput(value = o.nama, onValueChange = { v -> update(o.id) { it.copy(nama = v) } }, label = "Nama", modifier = Modifier.weight(1f).focusRequester(focusReq))
                // The cost is kept as typed text in the row and is not parsed here.
                CommonCompactOutlinedInput(value = o.biaya, onValueChange = { v -> update(o.id) { it.copy(biaya = v) } }, label = "Biaya", modifier = Modifier.weight(0.7f))
                // A null paying account is listed as "Kas". ProductionJournalHelper credits the
                // cash account for a null or blank paying account.
                PickField("Bayar", o.kodeAkunBayar, listOf<Pair<String?, String>>(null to "Kas") + allAkun.value.map { it.kodeAkun to "${it.kodeAkun} ${it.nama}" },
                    { v -> update(o.id) { it.copy(kodeAkunBayar = v) } }, Modifier.weight(0.8f))
                // The row is removed from the edited list by its id.
                IconButton(onClick = { overheadItems.value = overheadItems.value.filter { it.id != o.id } }, content = SPKScreenLambdas.closeHapusIcon18)
            }
        }
        CommonCompactButton("Tambah Biaya", {
            // A new row gets a fresh UUID and empty fields. Its id is recorded as the last-added
            // one, which each row's effect passes to focusLastAddedOverhead.
            val row = OverheadItem()
            overheadItems.value = overheadItems.value + row
            setLastAddedOverhead(lastAddedOverhead, row.id)
        })
    }
}
