package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.toProperCase
import snr.keikopos.models.BarangModel
import snr.keikopos.models.LokasiModel

private fun onStokAwalChange(stokAwal: MutableDoubleState, newValue: String) {
    // Only digits are kept, so a decimal point or minus sign is dropped: "1.5" becomes 15.0 and
    // "-3" becomes 3.0. Empty or all-letter input gives 0.0.
    setStokAwal(stokAwal, newValue.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0)
}

private fun KeyboardActionScope.onSaveKeyboardAction(
    scope: CoroutineScope,
    saveBarang: suspend () -> Unit
) {
    // Launched without waiting, so the keyboard action returns before saveBarang finishes.
    scope.launch { saveBarang() }
}

private fun onNamaChange(barang: MutableState<BarangModel>, newValue: String) {
    // Proper-casing runs on every keystroke, so the stored nama is rewritten as the user types.
    setBarang(barang, barang(barang).copy(nama = newValue.toProperCase()))
}

private fun onLokasiExpandedToggle(lokasiExpanded: MutableState<Boolean>, @Suppress("UNUSED_PARAMETER") newValue: Boolean) {
    // The requested value is ignored and the current state is flipped instead.
    setLokasiExpanded(lokasiExpanded, !isLokasiExpanded(lokasiExpanded))
}

@Composable
private fun androidx.compose.material3.ExposedDropdownMenuBoxScope.LokasiDropdown(
    listLokasi: MutableState<List<LokasiModel>>,
    lokasi: MutableState<String>,
    lokasiExpanded: MutableState<Boolean>
) {
    // Falls back to "Pilih Lokasi" when no entry's kode matches, including when the list is empty.
    val selectedLokasi = listLokasi(listLokasi).find { it.kode == lokasi(lokasi) }?.nama ?: "Pilih Lokasi"
    CommonCompactOutlinedInput(
        value = selectedLokasi,
        onValueChange = {},
        readOnly = true,
        label = "Lokasi Stock",
        trailingIcon = { LokasiTrailingIcon(lokasiExpanded) },
        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
    )
    ExposedDropdownMenu(
        expanded = isLokasiExpanded(lokasiExpanded),
        onDismissRequest = { setLokasiExpanded(lokasiExpanded, false) }
    ) {
        listLokasi(listLokasi).forEach { lkx ->
            DropdownMenuItem(
                text = { LokasiItemText(lkx) },
                onClick = {
                    setLokasi(lokasi, lkx.kode)
                    setLokasiExpanded(lokasiExpanded, false)
                }
            )
        }
    }
}

private fun KeyboardActionScope.requestSatuanFocus(focusSatuan: FocusRequester) {
    focusSatuan.requestFocus()
}

private fun onStokAwalChangeAlt(stokAwal: MutableDoubleState, newValue: String) {
    // Same digit-only parsing as onStokAwalChange: "2,5" becomes 25.0 and blank input becomes 0.0.
    setStokAwal(stokAwal, newValue.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0)
}

private fun KeyboardActionScope.onSaveKeyboardActionAlt(
    scope: CoroutineScope,
    saveBarang: suspend () -> Unit
) {
    scope.launch { saveBarang() }
}

private fun onNamaChangeAlt(barang: MutableState<BarangModel>, newValue: String) {
    setBarang(barang, barang(barang).copy(nama = newValue.toProperCase()))
}

private fun onTipeExpandedToggle(tipeExpanded: MutableState<Boolean>, @Suppress("UNUSED_PARAMETER") newValue: Boolean) {
    setTipeExpanded(tipeExpanded, !isTipeExpanded(tipeExpanded))
}

private fun onTipeTextChange(@Suppress("UNUSED_PARAMETER") value: String) {
    // Read-only field: typed text is ignored.
}

@Composable
private fun LokasiTrailingIcon(lokasiExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isLokasiExpanded(lokasiExpanded))
}

@Composable
private fun LokasiItemText(lkx: LokasiModel) {
    // A null nama shows as an empty item.
    Text(lkx.nama ?: "")
}
