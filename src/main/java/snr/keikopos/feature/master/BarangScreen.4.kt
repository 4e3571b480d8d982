package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.models.BarangModel
import snr.keikopos.models.LokasiModel

// Keyboard "next" moves focus to the discount field.
internal fun focusDiscActions(focusDisc: FocusRequester) = KeyboardActions(onNext = { focusDisc.requestFocus() })

// Keyboard "next" moves focus to the stock field.
internal fun focusStokActions(focusStok: FocusRequester) = KeyboardActions(onNext = { focusStok.requestFocus() })

// Keyboard "next" moves focus to the unit field.
internal fun focusSatuanActions(focusSatuan: FocusRequester) = KeyboardActions(onNext = { focusSatuan.requestFocus() })

// Keeps only the digits of the input; an empty result leaves the field null.
internal fun onDiscountChanged(barang: MutableState<BarangModel>, newValue: String) {
    // A minus sign is also dropped, so "-3" is stored as 3.0.
    barang.value = barang.value.copy(
        potongan = newValue.filter { it.isDigit() }.toDoubleOrNull()
    )
}

// Keeps only the digits of the input; an empty result leaves the field null.
internal fun onStokChanged(barang: MutableState<BarangModel>, newValue: String) {
    barang.value = barang.value.copy(
        stok = newValue.filter { it.isDigit() }.toDoubleOrNull()
    )
}

// Stores the price for one customer type, keyed by its name; no digits means 0.
internal fun onAdditionalPriceChanged(
    ct: CustomerTypeEntity,
    additionalPrices: MutableState<Map<String, Double>>,
    newValue: String
) {
    // Dropping non-digits also drops separators and signs, so "1.500" becomes 1500.0 and "-2"
    // becomes 2.0.
    val h = newValue.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0
    // Building a new map instead of mutating the old one is what makes the state change visible;
    // an entry with the same name is replaced.
    additionalPrices.value = additionalPrices.value + (ct.nama to h)
}

/**
 * The exposed dropdown API requires this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun lokasiDropdown(
    listLokasi: MutableState<List<LokasiModel>>,
    lokasi: MutableState<String>,
    lokasiExpanded: MutableState<Boolean>
) {
    ExposedDropdownMenuBox(
        expanded = lokasiExpanded.value,
        onExpandedChange = { lokasiExpanded.value = !lokasiExpanded.value }
    ) {
        // The first entry with a matching code wins; the placeholder shows when no entry matches,
        // including when the list is empty.
        val selectedNama = listLokasi.value.firstOrNull { it.kode == lokasi.value }?.nama ?: "Pilih Lokasi"
        // Input is read-only, so the only way to change the value is to pick a menu item.
        CommonCompactOutlinedInput(
            value = selectedNama,
            onValueChange = {},
            label = "Lokasi Stock",
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = lokasiExpanded.value) }
        )
        ExposedDropdownMenu(
            expanded = lokasiExpanded.value,
            onDismissRequest = { lokasiExpanded.value = false }
        ) {
            listLokasi.value.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.nama ?: "") },
                    onClick = {
                        lokasi.value = item.kode
                        lokasiExpanded.value = false
                    }
                )
            }
        }
    }
}
