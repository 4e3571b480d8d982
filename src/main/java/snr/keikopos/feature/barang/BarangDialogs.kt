/*
 * Provides the sheets and dialogs the item screens open. These are a search sheet, a dialog to add
 * a jenis, a price calculator and a PPN calculator built on one `CalcDialog`, a plan-limit prompt,
 * and an editor for per-unit prices. The titled sheets go through `BarangSheet`, which places a
 * title and the content in a padded column on a responsive sheet. Amounts are typed through
 * `NumberInput`, which keeps digits and commas, and read with `toAmount`, which treats the comma
 * as the decimal point. The multi-price editor reloads its list from the repository after every
 * add and delete.
 */
package snr.keikopos.feature.barang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.JenisModel
import java.util.UUID
import kotlin.math.roundToLong

/** Bottom sheet that holds the item search list on narrow screens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangSearchSheet(visible: Boolean, onDismiss: () -> Unit, sheetState: SheetState, content: @Composable () -> Unit) {
    CommonManagedModalBottomSheet(visible = visible, onDismiss = onDismiss, sheetState = sheetState) {
        content()
    }
}

/**
 * `isWideScreen` is passed as an override, so the caller rather than `CommonResponsiveSheet`
 * decides which form the sheet takes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BarangSheet(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    CommonResponsiveSheet(visible = visible, onDismiss = onDismiss, sheetState = sheetState, isWideScreenOverride = isWideScreen) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Only digits and commas reach the state. The thousands grouping is added by the visual
 * transformation for display and is never stored.
 */
@Composable
private fun NumberInput(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier.fillMaxWidth()) {
    CommonCompactOutlinedInput(
        value = value,
        onValueChange = { v -> onValueChange(v.filter { it.isDigit() || it == ',' }) },
        label = label,
        modifier = modifier,
        visualTransformation = ThousandSeparatorTransformation()
    )
}

/**
 * For example, "12,5" becomes 12.5. An empty or unparsable string, such as "1,2,3", yields 0.0
 * instead of throwing.
 */
private fun String.toAmount(): Double = replace(',', '.').toDoubleOrNull() ?: 0.0

/** Adds a jenis (kode + nama) and hands the stored jenis back. */
@Composable
fun BarangAddJenisModal(visible: Boolean, onDismiss: () -> Unit, onJenisAdded: (JenisModel) -> Unit) {
    // The early return drops the remembered fields while the dialog is hidden, so each opening
    // starts with empty inputs.
    if (!visible) return
    val jenisRepository = LocalRepositorySwitcher.current.getJenisRepository()
    val scope = rememberCoroutineScope()
    val kode = remember { mutableStateOf("") }
    val nama = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        androidx.compose.material3.Surface(shape = MaterialTheme.shapes.large) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Tambah Jenis", style = MaterialTheme.typography.titleMedium)
                // The code is uppercased and trimmed on every keystroke, so it never holds leading
                // or trailing spaces.
                CommonCompactOutlinedInput(value = kode.value, onValueChange = { kode.value = it.uppercase().trim() }, label = "Kode Jenis", modifier = Modifier.fillMaxWidth())
                CommonCompactOutlinedInput(value = nama.value, onValueChange = { nama.value = it }, label = "Nama Jenis", modifier = Modifier.fillMaxWidth())
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CommonCompactButton(text = "SIMPAN", onClick = {
                        scope.launch {
                            // Validation runs inside the coroutine because the duplicate check
                            // calls the repository. Codes are compared ignoring case.
                            error.value = when {
                                kode.value.isBlank() || nama.value.isBlank() -> "Kode dan nama wajib diisi"
                                jenisRepository.getJenisList().any { it.kode.equals(kode.value, true) } -> "Kode jenis sudah ada"
                                else -> null
                            }
                            if (error.value == null) {
                                // Only reached when no error was set. The stored jenis goes to the
                                // caller, and the dialog stays shown until the caller changes
                                // `visible`.
                                onJenisAdded(jenisRepository.addJenis(kode.value, nama.value.trim()))
                            }
                        }
                    }, modifier = Modifier.weight(1f))
                    CommonCompactOutlinedButton(text = "BATAL", onClick = onDismiss, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/** Selling price from HPP plus a margin: harga = hpp × (1 + margin / 100), rounded to a rupiah. */
fun hargaFromMargin(hpp: Double, marginPercent: Double): Double = (hpp * (1 + marginPercent / 100)).roundToLong().toDouble()

/** Price including PPN: harga = dpp × (1 + ppn / 100), rounded to a rupiah. */
fun hargaWithPpn(dpp: Double, ppnPercent: Double): Double = (dpp * (1 + ppnPercent / 100)).roundToLong().toDouble()

/** Price calculator: HPP and margin give the selling price, handed back as (hpp, hargaJual). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangCalcHargaDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    onResult: (Double, Double) -> Unit
) = CalcDialog(visible, isWideScreen, sheetState, "Kalkulator Harga (Ctrl+H)", "HPP", "Margin (%)", "", "Harga Jual",
    ::hargaFromMargin, onDismiss, onResult)

/** PPN calculator: a price before tax and the PPN rate give the price with PPN, handed back as (dpp, hargaJual). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangCalcPPNDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    onResult: (Double, Double) -> Unit
) = CalcDialog(visible, isWideScreen, sheetState, "Kalkulator PPN (Ctrl+P)", "Harga sebelum PPN", "PPN (%)", "11", "Harga + PPN",
    ::hargaWithPpn, onDismiss, onResult)

/**
 * Shared by both calculators. It differs only in labels, default rate and the `compute` function,
 * and the result is recomputed from the current strings on every recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CalcDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    title: String,
    baseLabel: String,
    rateLabel: String,
    defaultRate: String,
    resultLabel: String,
    compute: (Double, Double) -> Double,
    onDismiss: () -> Unit,
    onResult: (Double, Double) -> Unit
) {
    // Unlike the jenis dialog, this state lives outside any visibility check. The typed values
    // therefore survive closing and reopening while the dialog stays in composition.
    val base = remember { mutableStateOf("") }
    val rate = remember { mutableStateOf(defaultRate) }
    BarangSheet(visible, isWideScreen, sheetState, title, onDismiss) {
        NumberInput(base.value, { base.value = it }, baseLabel)
        // The rate field is not filtered like the base field, but `toAmount` turns non-numeric
        // text into 0. A 0 rate makes the result the base rounded to a rupiah.
        CommonCompactOutlinedInput(value = rate.value, onValueChange = { rate.value = it }, label = rateLabel, modifier = Modifier.fillMaxWidth())
        // For example, base 10000 with margin 25 gives 12,500, and base 100000 with the default
        // PPN rate of 11 gives 111,000.
        val harga = compute(base.value.toAmount(), rate.value.toAmount())
        Text("$resultLabel: ${harga.formatThousandSeparator()}", style = MaterialTheme.typography.titleSmall)
        // The caller receives both the parsed base and the rounded price, so it can fill the HPP
        // or pre-tax field as well as the selling price.
        CommonCompactButton(text = "PAKAI HARGA", onClick = { onResult(base.value.toAmount(), harga) }, modifier = Modifier.fillMaxWidth())
    }
}

/** Shown when the plan's item limit is reached. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangUpgradeDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    message: String,
    onUpgrade: () -> Unit,
    onDismiss: () -> Unit
) {
    // Both actions are left to the caller. "NANTI" only dismisses the sheet.
    BarangSheet(visible, isWideScreen, sheetState, "Batas Paket Tercapai", onDismiss) {
        Text(message)
        Text("Upgrade paket untuk menambah barang.", color = MaterialTheme.colorScheme.outline)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CommonCompactButton(text = "UPGRADE", onClick = onUpgrade, modifier = Modifier.weight(1f))
            CommonCompactOutlinedButton(text = "NANTI", onClick = onDismiss, modifier = Modifier.weight(1f))
        }
    }
}

/** Prices per unit for one item: each row is a unit with its conversion to the base unit. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangMultiPriceDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    kodeBarang: String,
    harga: Double,
    onDismiss: () -> Unit
) {
    val barangRepository = LocalRepositorySwitcher.current.getBarangRepository()
    val scope = rememberCoroutineScope()
    val prices = remember { mutableStateOf<List<BarangMultiPriceModel>>(emptyList()) }
    val satuan = remember { mutableStateOf("") }
    val qty = remember { mutableStateOf("") }
    val hargaUnit = remember { mutableStateOf("") }
    // The unit's barcode is kept in keterangan, where the sales and return screens look it up.
    val barcode = remember { mutableStateOf("") }
    // Reloads when the sheet is shown or the item changes. While hidden, the last list is kept
    // without fetching.
    LaunchedEffect(visible, kodeBarang) {
        if (visible) prices.value = barangRepository.getMultiPriceByBarang(kodeBarang)
    }
    BarangSheet(visible, isWideScreen, sheetState, "Multi Harga $kodeBarang (harga dasar ${harga.formatThousandSeparator()})", onDismiss) {
        LazyColumn(Modifier.fillMaxWidth().height(220.dp)) {
            items(prices.value) { p ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A missing quantity is shown as 1 and a missing price as 0.
                    Text("${p.satuan} × ${(p.qty ?: 1.0).formatThousandSeparator()}", Modifier.weight(1f))
                    Text((p.harga ?: 0.0).formatThousandSeparator(), Modifier.weight(1f))
                    Text(p.keterangan ?: "", Modifier.weight(1f))
                    CommonIconButton(icon = Icons.Default.Delete, onClick = {
                        scope.launch {
                            // After a delete the whole list is fetched again rather than removing
                            // the row locally.
                            barangRepository.deleteMultiPrice(p.id)
                            prices.value = barangRepository.getMultiPriceByBarang(kodeBarang)
                        }
                    }, contentDescription = "Hapus", tint = Color(0xFFD32F2F))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CommonCompactOutlinedInput(value = satuan.value, onValueChange = { satuan.value = it.uppercase() }, label = "Satuan", modifier = Modifier.weight(1f))
            NumberInput(qty.value, { qty.value = it }, "Isi", Modifier.weight(1f))
            NumberInput(hargaUnit.value, { hargaUnit.value = it }, "Harga", Modifier.weight(1f))
            CommonCompactOutlinedInput(value = barcode.value, onValueChange = { barcode.value = it.trim() }, label = "Barcode", modifier = Modifier.weight(1f))
        }
        // Needs a unit name and a quantity above 0. An empty price is allowed and is saved as 0.0.
        CommonCompactButton(text = "TAMBAH", enabled = satuan.value.isNotBlank() && qty.value.toAmount() > 0, onClick = {
            scope.launch {
                val h = hargaUnit.value.toAmount()
                barangRepository.saveMultiPrice(
                    BarangMultiPriceModel(UUID.randomUUID().toString(), satuan.value.trim(), kodeBarang, qty.value.toAmount(), h, h, barcode.value)
                )
                prices.value = barangRepository.getMultiPriceByBarang(kodeBarang)
                // The inputs are cleared only after the save and the reload have finished.
                satuan.value = ""; qty.value = ""; hargaUnit.value = ""; barcode.value = ""
            }
        }, modifier = Modifier.fillMaxWidth())
    }
}
