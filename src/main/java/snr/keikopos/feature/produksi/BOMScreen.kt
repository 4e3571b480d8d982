/*
 * Edits the bill of materials of products. The left pane lists products with a search, and the
 * right pane shows the chosen product's material lines with a form to add one. Products, locations
 * and per-product line counts load once. loadBOM refreshes the lines, the counts and the variant
 * labels together and is passed to both row builders. The material field's text is reduced to a
 * kode, which drives the variant picker and the lookup in addLine. All messages go through one
 * snackbar whose style follows toastLevel, which is set just before each message.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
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
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonSuggestAppendDropdown
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.util.BackHandler
import java.util.UUID

/**
 * Joins the variant's values with " / ", skipping nulls: "Merah" and "XL" give "Merah / XL", and a
 * single value gives just "Merah".
 */
internal fun varianLabel(v: BarangVarianEntity) = listOfNotNull(v.nilai1, v.nilai2).joinToString(" / ")

/** Bill of materials per product: pick a product, list its material lines, add or delete one. */
@Composable
fun BOMScreen(onBackToDashboard: () -> Unit) {
    val repos = LocalRepositorySwitcher.current
    val bomRepo = repos.billOfMaterialsRepository
    // Titles come from ProductionLabels, chosen by the company's tipeUsaha, which is null when no
    // company is set.
    val labels = ProductionLabels.get(LocalSessionManager.current.currentPerusahaan?.tipeUsaha)
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // One level for the shared snackbar; each message sets it first so the styling matches that
    // message.
    val toastLevel = remember { mutableStateOf(ToastLevel.Success) }
    val selectedProduk = remember { mutableStateOf<BarangModel?>(null) }
    val produkCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var products by remember { mutableStateOf<List<BarangModel>>(emptyList()) }
    var lokasiList by remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    var bomItems by remember { mutableStateOf<List<BillOfMaterialsEntity>>(emptyList()) }
    // Maps a variant id to its label, for the variants of materials used in the current lines.
    var varianNamaCache by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var search by remember { mutableStateOf("") }
    var bahan by remember { mutableStateOf(TextFieldValue("")) }
    var qty by remember { mutableStateOf("") }
    var varianList by remember { mutableStateOf<List<BarangVarianEntity>>(emptyList()) }
    var varianId by remember { mutableStateOf<String?>(null) }
    var lokasi by remember { mutableStateOf<String?>(null) }
    BackHandler { onBackToDashboard() }

    // For the label cache, each line with a varianId contributes its kodeBahan. Each distinct kode
    // then loads all of that material's variants once, so two lines of the same material cause a
    // single load.
    val loadBOM: suspend (String) -> Unit = { kode ->
        bomItems = bomRepo.getByProduk(kode)
        produkCounts.value = bomRepo.getCountPerProduk()
        varianNamaCache = bomItems.mapNotNull { it.varianId?.let { _ -> it.kodeBahan } }.distinct()
            .flatMap { loadBarangVarian(it) }.associate { it.id to varianLabel(it) }
    }
    LaunchedEffect(Unit) {
        // One list serves both the product pane and the material suggestions; only the fields
        // copied here are set on each BarangModel.
        products = repos.barangRepository.getVBarangList().map { BarangModel(it.id, it.kode, it.nama, it.jenis, it.satuan, it.hpp, tipeProduk = it.tipeProduk) }
        lokasiList = repos.lokasiRepository.getLokasiList()
        produkCounts.value = bomRepo.getCountPerProduk()
    }
    // Suggestions read "kode - nama", so picking "B01 - Gula" leaves "B01"; typed text without " -
    // " is used whole after trimming.
    val kodeBahan = bahan.text.substringBefore(" - ").trim()
    // Every change of the kode, including each keystroke, reloads that material's variants and
    // clears the chosen variant, so a variant of an earlier material cannot be saved on a new
    // line.
    LaunchedEffect(kodeBahan) { varianList = loadBarangVarian(kodeBahan); varianId = null }

    fun addLine() = scope.launch {
        val produk = selectedProduk.value
        val barang = products.find { it.kode.equals(kodeBahan, ignoreCase = true) }
        val q = toDoubleLocale(qty)
        // The checks run in order and only the first failing message is shown; a product cannot
        // list itself as its own material.
        val error = when {
            produk == null -> "Pilih produk terlebih dahulu"
            barang == null -> "Bahan \"$kodeBahan\" tidak ditemukan"
            barang.kode == produk.kode -> "Produk tidak bisa menjadi bahannya sendiri"
            q <= 0 -> "Qty harus lebih dari 0"
            else -> null
        }
        // A failed check shows a warning and returns before anything is written.
        if (error != null) {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar(error)
            return@launch
        }
        try {
            // Reaching here means error was null, so produk and barang are both set. The
            // material's satuan is copied onto the line, and the last argument is bomItems.size +
            // 1, so a product with 3 lines gets 4 for the new one.
            bomRepo.save(BillOfMaterialsEntity(UUID.randomUUID().toString(), produk!!.kode, barang!!.kode, varianId, q, barang.satuan, lokasi, bomItems.size + 1))
            loadBOM(produk.kode)
            // Only material and qty clear. The chosen lokasi stays for the next line, and the
            // variant resets through the kodeBahan effect once the kode becomes empty.
            bahan = TextFieldValue(""); qty = ""
            toastLevel.value = ToastLevel.Success
            snackbarHostState.showSnackbar("Bahan ditambahkan")
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error: ${e.message}")
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            CommonTopAppBar(labels.bom, "Bahan per produk untuk ${labels.spk}", onBackToDashboard)
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(0.4f)) {
                    CommonCompactOutlinedInput(value = search, onValueChange = { search = it }, label = "Cari produk", modifier = Modifier.fillMaxWidth(),
                        leadingIcon = BOMScreenLambdas.searchIconLambda)
                    // A blank search shows all products; otherwise kode or nama must contain the
                    // text, ignoring case, with a null nama treated as empty.
                    val shown = products.filter { search.isBlank() || it.kode.contains(search, true) || (it.nama ?: "").contains(search, true) }
                    val row = BomListItemContent(shown, scope, loadBOM, selectedProduk, produkCounts)
                    LazyColumn(Modifier.fillMaxSize()) { items(shown.size) { i -> with(row) { invoke(i) } } }
                }
                Column(Modifier.weight(0.6f)) {
                    val produk = selectedProduk.value
                    if (produk == null) {
                        Text("Pilih produk di sebelah kiri", color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(16.dp))
                        // Leaves the column early, so nothing below shows until a product is
                        // chosen.
                        return@Column
                    }
                    Text("${produk.kode} - ${produk.nama ?: ""}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    CommonSurfaceCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CommonSuggestAppendDropdown(bahan, { bahan = it }, "Bahan (kode)", products.map { "${it.kode} - ${it.nama ?: ""}" }, Modifier.weight(1f))
                            CommonCompactOutlinedInput(value = qty, onValueChange = { qty = it }, label = "Qty", modifier = Modifier.weight(0.4f))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (varianList.isNotEmpty()) {
                                // The picker appears only for a material that has variants; its
                                // null entry "-" saves the line without a variant.
                                PickField("Varian", varianId, listOf<Pair<String?, String>>(null to "-") + varianList.map { it.id to varianLabel(it) }, { varianId = it }, Modifier.weight(1f))
                            }
                            // The null entry is labelled as following the SPK and saves no
                            // location on the line; each location is shown by nama, or by its kode
                            // when nama is null.
                            PickField("Lokasi", lokasi, listOf<Pair<String?, String>>(null to "— Default (ikuti SPK)") + lokasiList.map { it.kode to (it.nama ?: it.kode) }, { lokasi = it }, Modifier.weight(1f))
                            CommonCompactButton("Tambah", { addLine() }, icon = Icons.Default.Add)
                        }
                    }
                    val lines = BomLineItemContent(bomItems, scope, bomRepo, loadBOM, products.associate { it.kode to (it.nama ?: "") }, varianNamaCache, snackbarHostState, selectedProduk, toastLevel)
                    if (bomItems.isEmpty()) Text("Belum ada bahan", color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(8.dp))
                    LazyColumn(Modifier.fillMaxSize()) { items(bomItems.size) { i -> with(lines) { Content(i) } } }
                }
            }
        }
        // Overlays the bottom of the screen and styles each message with the current toastLevel.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }
}
