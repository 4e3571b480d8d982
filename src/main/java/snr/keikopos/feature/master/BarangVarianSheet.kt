/*
 * Shows a dialog listing the stored variants of one item, plus a form that creates or updates a
 * variant; every read and write goes through varianDao on the IO dispatcher. The list lives in
 * varianList and is refetched after each save or delete, so the dialog shows what the table
 * returned last. editId ties the form to the row being edited: when it is null a save inserts
 * under a new id, otherwise the existing id and stok are reused so upsert overwrites that row.
 * deleteVarian takes the same state holders, so code outside this composable can change the list
 * and loading flag the sheet owns.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.BarangVarianDao
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import java.util.UUID

/**
 * Variants of one item: the stored list with edit and delete per row, and a form that adds a new
 * variant or updates the one being edited.
 */
@Composable
fun BarangVarianSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState
) {
    // Returning before any remember means a hidden sheet drops its form and list state; showing it
    // again starts blank and reloads from the table.
    if (!visible) return
    val scope = rememberCoroutineScope()
    val varianList = remember { mutableStateOf<List<BarangVarianEntity>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val editId = remember { mutableStateOf<String?>(null) }
    val formAtribut1 = remember { mutableStateOf("") }
    val formNilai1 = remember { mutableStateOf("") }
    val formAtribut2 = remember { mutableStateOf("") }
    val formNilai2 = remember { mutableStateOf("") }
    val formBarcode = remember { mutableStateOf("") }
    val formHarga = remember { mutableStateOf("") }
    val showForm = remember { mutableStateOf(false) }

    // Keyed on kodeBarang, so opening the sheet for another item refetches that item's variants.
    LaunchedEffect(kodeBarang) {
        varianList.value = varianDao { selectByBarang(kodeBarang) }
    }

    // Used after a save and by BATAL. It resets editId and every field together and hides the
    // form, so the next save defaults to inserting a new variant.
    val clearForm = {
        editId.value = null
        listOf(formAtribut1, formNilai1, formAtribut2, formNilai2, formBarcode, formHarga).forEach { it.value = "" }
        showForm.value = false
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, modifier = Modifier.width(520.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Varian $kodeBarang", style = MaterialTheme.typography.titleMedium)
                if (showForm.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        VarianField(formAtribut1, "Atribut 1", Modifier.weight(1f))
                        VarianField(formNilai1, "Nilai 1", Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        VarianField(formAtribut2, "Atribut 2", Modifier.weight(1f))
                        VarianField(formNilai2, "Nilai 2", Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        VarianField(formBarcode, "Barcode", Modifier.weight(1f))
                        VarianField(formHarga, "Harga", Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The label reads UPDATE while editId is set; one click handler serves
                        // both the insert and the update case.
                        CommonCompactButton(
                            text = if (editId.value == null) "SIMPAN" else "UPDATE",
                            onClick = {
                                if (formNilai1.value.isBlank()) {
                                    // showSnackbar suspends, so even the validation message needs
                                    // a coroutine; nilai1 is the only required field.
                                    scope.launch { snackbarHostState.showSnackbar("Nilai varian wajib diisi") }
                                } else scope.launch {
                                    // For a new variant editId is null and no id equals null, so
                                    // old is null and a fresh UUID with zero stok is used below;
                                    // when editing, the old id and stok carry over.
                                    val old = varianList.value.find { it.id == editId.value }
                                    // Blank optional fields become null. Harga keeps only its
                                    // digits before parsing: "Rp 12.500" becomes 12500.0, "1,5"
                                    // becomes 15.0, and an entry with no digits gives null.
                                    val entity = BarangVarianEntity(
                                        id = old?.id ?: UUID.randomUUID().toString(),
                                        kodeBarang = kodeBarang,
                                        atribut1 = formAtribut1.value.ifBlank { null },
                                        nilai1 = formNilai1.value,
                                        atribut2 = formAtribut2.value.ifBlank { null },
                                        nilai2 = formNilai2.value.ifBlank { null },
                                        barcode = formBarcode.value.ifBlank { null },
                                        harga = formHarga.value.filter { it.isDigit() }.toDoubleOrNull(),
                                        stok = old?.stok ?: 0.0
                                    )
                                    // Upsert and reload run in one IO block, so the list shown is
                                    // read after the write completes.
                                    varianList.value = varianDao { upsert(entity); selectByBarang(kodeBarang) }
                                    // The form is cleared before the snackbar because showSnackbar
                                    // suspends until the message is dismissed; this way the form
                                    // closes at once.
                                    clearForm()
                                    snackbarHostState.showSnackbar("Varian disimpan")
                                }
                            },
                            modifier = Modifier.weight(1f),
                            isLoading = isLoading.value
                        )
                        CommonCompactOutlinedButton(text = "BATAL", onClick = clearForm, modifier = Modifier.weight(1f))
                    }
                } else {
                    CommonCompactButton(text = "TAMBAH VARIAN", onClick = { showForm.value = true })
                }
                LazyColumn(Modifier.fillMaxWidth().height(300.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One row per stored variant, built by index from the current list.
                    items(varianList.value.size) { index ->
                        VarianItemContent(
                            varianList.value, scope, snackbarHostState, kodeBarang, editId, formAtribut1, formNilai1,
                            formAtribut2, formNilai2, formBarcode, formHarga, showForm, isLoading, varianList
                        )(index)
                    }
                }
                CommonCompactOutlinedButton(text = "TUTUP", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Binds one String state to an input, so each form field takes a single call.
 */
@Composable
private fun VarianField(state: MutableState<String>, label: String, modifier: Modifier) {
    CommonCompactOutlinedInput(value = state.value, onValueChange = { state.value = it }, label = label, modifier = modifier)
}

/** Removes a stock-free variant from the database and reloads the list. */
internal fun deleteVarian(
    scope: CoroutineScope,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState,
    isLoading: MutableState<Boolean>,
    varianList: MutableState<List<BarangVarianEntity>>,
    varianId: String
) {
    // Runs in the caller's scope; the loading flag covers only the delete and the reload.
    scope.launch {
        isLoading.value = true
        val result = try {
            // delete receives the current time in milliseconds. The list is refetched in the same
            // IO block right after it, and the delete's return value is kept for its message.
            varianDao { delete(varianId, System.currentTimeMillis()).also { varianList.value = selectByBarang(kodeBarang) } }
        } finally {
            // This runs even when the DAO throws; the exception then leaves the coroutine and no
            // snackbar is shown.
            isLoading.value = false
        }
        snackbarHostState.showSnackbar(result.message)
    }
}

/** Runs variant table work off the UI thread, as the repositories do. */
private suspend fun <T> varianDao(block: BarangVarianDao.() -> T): T =
    withContext(Dispatchers.IO) { DatabaseHelper.database.barangVarianDao().block() }
