package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.BarangModel
import snr.keikopos.models.SupplierModel

// ── Dropdown helpers for Tipe ─────────────────────────────────────────────

@Composable
private fun ExposedDropdownMenuBoxScope.tipeDropdown(
    tipeOptions: List<String>,
    tipeLabels: List<String>,
    barang: MutableState<BarangModel>,
    tipeExpanded: MutableState<Boolean>
) {
    // Codes and labels pair by index, and zip stops at the shorter list. A null tipeProduk, or a
    // code not among the options, shows "— Default".
    val tipeDisplay = tipeOptions.zip(tipeLabels).firstOrNull { it.first == readBarang(barang).tipeProduk }?.second ?: "— Default"
    
    CommonCompactOutlinedInput(
        value = tipeDisplay,
        onValueChange = { onTipeTextChanged(it) },
        label =  "Tipe Produk",
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(readTipeExpanded(tipeExpanded)) }
    )
    
    // The first item writes tipeProduk = null, which the display maps back to "— Default".
    ExposedDropdownMenu(
        expanded = readTipeExpanded(tipeExpanded),
        onDismissRequest = { writeTipeExpanded(tipeExpanded, false) }
    ) {
        // — Default
        DropdownMenuItem(
            text = { Text("— Default") },
            onClick = {
                writeBarang(barang, readBarang(barang).copy(tipeProduk = null))
                writeTipeExpanded(tipeExpanded, false)
            }
        )
        // Uses the same index pairing as the display lookup, so an option without a label is never
        // offered.
        tipeOptions.zip(tipeLabels).forEach { (code, label) ->
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    writeBarang(barang, readBarang(barang).copy(tipeProduk = code))
                    writeTipeExpanded(tipeExpanded, false)
                }
            )
        }
    }
}

private fun onSupplierSearchChanged(
    supplierSearchValue: MutableState<TextFieldValue>,
    listSupplier: MutableState<List<SupplierModel>>,
    barang: MutableState<BarangModel>,
    newValue: androidx.compose.ui.text.input.TextFieldValue
) {
    // The typed text is stored on every change, whether it matches or not.
    writeSupplierSearchValue(supplierSearchValue, newValue)
    // Check if the typed text exactly matches one of the existing suppliers
    val match = readListSupplier(listSupplier).find { it.nama == newValue.text }
    // Without an exact match the previously chosen kodeSupplier is kept, so partial or unmatched
    // text never clears the supplier.
    if (match != null) {
        writeBarang(barang, readBarang(barang).copy(kodeSupplier = match.kode))
    }
}

// ── Checkbox flag updates (stored as 1/0) ──────────────────────────────────────────

private fun updateBarangFlag10(barang: MutableState<BarangModel>, it: Boolean) { writeBarang(barang, readBarang(barang).copy(flag10 = if (it) 1 else 0)) }

/**
 * Checked stores 1 and unchecked stores 0, as with flag10 and flag12.
 */
private fun updateBarangFlag11(barang: MutableState<BarangModel>, it: Boolean) { writeBarang(barang, readBarang(barang).copy(flag11 = if (it) 1 else 0)) }

private fun updateBarangFlag12(barang: MutableState<BarangModel>, it: Boolean) { writeBarang(barang, readBarang(barang).copy(flag12 = if (it) 1 else 0)) }

@Composable
private fun toastSnackbarContent(toastLevel: MutableState<ToastLevel>, data: SnackbarData) {
    CustomToastSnackbar(data = data, level = readToastLevel(toastLevel))
}
