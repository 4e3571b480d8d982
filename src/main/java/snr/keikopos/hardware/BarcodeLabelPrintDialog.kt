/*
 * Shows a dialog that collects how many labels to print, the label stock size and whether to print
 * the price, then hands them to BarcodeLabelPrinter on CETAK. The three choices live in remembered
 * state that exists only while show is true, so each opening starts again from copies, MEDIUM, and
 * price shown when one is given. Printing runs inside the click handler; its outcome reaches
 * onResult as (success, exception message) and the dialog is dismissed afterwards either way,
 * whereas BATAL only dismisses.
 */
package snr.keikopos.hardware

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonCompactSwitch

/** Asks for the number of labels and the label size, then prints; reports (success, error message). */
@Composable
fun BarcodeLabelPrintDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onResult: (Boolean, String?) -> Unit,
    copies: Int,
    title: String,
    barcode: String,
    price: String,
    isWideScreen: Boolean
) {
    if (!show) return
    // Not keyed on copies, so a new copies value while the dialog stays open leaves the typed
    // count as it is.
    val count = remember { mutableStateOf(copies.toString()) }
    val size = remember { mutableStateOf(LabelSize.MEDIUM) }
    val withPrice = remember { mutableStateOf(price.isNotEmpty()) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, modifier = Modifier.width(if (isWideScreen) 420.dp else 320.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Cetak Label Barcode", style = MaterialTheme.typography.titleMedium)
                Text("$title\n$barcode${if (withPrice.value) "\n$price" else ""}")
                // Only digits are kept, so the text never holds a sign, separator or decimal mark.
                CommonCompactOutlinedInput(value = count.value, onValueChange = { v -> count.value = v.filter { it.isDigit() } }, label = "Jumlah Label")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    LabelSize.entries.forEach { s ->
                        FilterChip(selected = size.value == s, onClick = { size.value = s }, label = { Text(s.title) })
                    }
                }
                // The switch appears only when there is a price; withPrice already starts on in
                // that case and stays off otherwise.
                if (price.isNotEmpty()) {
                    CommonCompactSwitch(checked = withPrice.value, onCheckedChange = { withPrice.value = it }, label = "Tampilkan harga")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CommonCompactButton(text = "CETAK", onClick = {
                        val result = runCatching {
                            // A blank count or one too long for an Int falls back to 1, and "0"
                            // still prints one label because buildLabel raises copies to at least
                            // 1; a new printer is built per click, so the port setting is read at
                            // print time.
                            BarcodeLabelPrinter().printLabel(title, barcode, if (withPrice.value) price else "", count.value.toIntOrNull() ?: 1, size.value)
                        }
                        onResult(result.isSuccess, result.exceptionOrNull()?.message)
                        onDismiss()
                    }, modifier = Modifier.weight(1f))
                    CommonCompactOutlinedButton(text = "BATAL", onClick = onDismiss, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
