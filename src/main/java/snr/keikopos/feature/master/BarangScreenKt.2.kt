package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.toProperCase
import snr.keikopos.models.BarangModel

// Trailing icon buttons of the barang form, shown only on narrow screens.
@Composable
private fun BarangScreenTrailingIcons(
    isWideScreen: State<Boolean>,
    showScanner: MutableState<Boolean>,
    showCariDialog: MutableState<Boolean>
) {
    // On wide screens these buttons are not rendered here at all.
    if (!isWideScreen.value) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // ===== BUTTON QR SCAN =====
            IconButton(
                onClick = { showScanner.value = true }
            ) {
                Icon(Icons.Default.QrCodeScanner, contentDescription = null)
            }

            // ===== BUTTON CARI BARANG =====
            CommonIconButton(
                uiIcons = Icons.Default.Search,
                onClick = { showCariDialog.value = true },
                size = 48.dp,
                padding = 12.dp,
            )
        }
    }
}

private fun moveFocusToHpp(focusHPP: FocusRequester, keyboardActionScope: KeyboardActionScope) {
    focusHPP.requestFocus()
}

private fun updateBarangName(barang: MutableState<BarangModel>, newValue: String) {
    // Proper case is applied on every keystroke, so the field shows the converted text while
    // typing.
    barang.value = barang.value.copy(
        nama = newValue.toProperCase()
    )
}

private fun moveFocusToHarga(
    focusHarga: FocusRequester,
    keyboardActionScope: KeyboardActionScope
) {
    focusHarga.requestFocus()
}

// ===== VALIDASI HANYA ANGKA =====
private fun updateHpp(barang: MutableState<BarangModel>, newValue: String) {
    // Only digits survive, so "12.500" becomes 12500.0 and "-5" becomes 5.0. An empty result gives
    // null, which clears hpp.
    val filtered = newValue.filter { it.isDigit() }
    barang.value = barang.value.copy(
        hpp = filtered.toDoubleOrNull()
    )
}

private fun moveFocusToHargaGrosir(
    focusHargaGrosir: FocusRequester,
    keyboardActionScope: KeyboardActionScope
) {
    focusHargaGrosir.requestFocus()
}

// ===== VALIDASI HANYA ANGKA =====
private fun updateHarga(barang: MutableState<BarangModel>, newValue: String) {
    val filtered = newValue.filter { it.isDigit() }
    barang.value = barang.value.copy(
        harga = filtered.toDoubleOrNull()
    )
}

private fun updateAdditionalPrice(
    ct: CustomerTypeEntity,
    additionalPrices: MutableState<Map<String, Double>>,
    newValue: String
) {
    val filtered = newValue.filter { it.isDigit() }
    // An empty or all-non-digit entry stores 0.0 rather than removing this customer type's key, so
    // the map keeps an entry once the field has been typed in.
    val value = filtered.toDoubleOrNull() ?: 0.0
    // Keyed by ct.nama, so customer types sharing a name share one price. A new map is assigned
    // rather than mutated in place, so the State sees the change.
    additionalPrices.value = additionalPrices.value + (ct.nama to value)
}

// ===== VALIDASI HARGA GROSIR =====
private fun updateHargaGrosir(barang: MutableState<BarangModel>, newValue: String) {
    // Same rule as harga: separators are dropped, and empty input clears hargaGrosir to null.
    val filtered = newValue.filter { it.isDigit() }
    barang.value = barang.value.copy(
        hargaGrosir = filtered.toDoubleOrNull()
    )
}

private fun moveFocusToStok(focusStok: FocusRequester, keyboardActionScope: KeyboardActionScope) {
    focusStok.requestFocus()
}

private fun onStokChanged(it: String) {
}

private fun moveFocusToHargaAlternate(
    focusHarga: FocusRequester,
    keyboardActionScope: KeyboardActionScope
) {
    focusHarga.requestFocus()
}

// ===== VALIDASI HANYA ANGKA =====
private fun updateHppAlternate(barang: MutableState<BarangModel>, newValue: String) {
    val filtered = newValue.filter { it.isDigit() }
    barang.value = barang.value.copy(
        hpp = filtered.toDoubleOrNull()
    )
}
