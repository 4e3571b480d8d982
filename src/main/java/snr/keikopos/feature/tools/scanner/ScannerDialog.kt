/*
 * Keeps the typed code in remembered state and funnels three triggers into one submit path: a
 * hardware Enter or NumPadEnter key-down caught before the field sees it, the soft keyboard's Done
 * action, and the OK button. Submit trims the code and calls onScan only when the code is not
 * blank, so "  ABC123 " reaches the caller as "ABC123", while an empty or all-space field does
 * nothing. After a scan the dialog neither clears the field nor closes itself, so closing is left
 * to the caller. BATAL and a dismiss request both go to onDismiss.
 */
package snr.keikopos.feature.tools.scanner

// Stand-in for the camera barcode scanner (a device, not rebuilt): the dialog takes the code typed
// or sent by a keyboard-wedge scanner (code + Enter), and hands it on as a camera scan would.

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput

@Composable
fun ScannerDialog(onDismiss: () -> Unit, onScan: (String) -> Unit) {
    // The state is remembered outside the Dialog content, so the typed code survives
    // recompositions of the dialog window.
    val code = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val submit = { if (code.value.isNotBlank()) onScan(code.value.trim()) }
    Dialog(onDismissRequest = onDismiss) {
        // Runs once when the dialog content enters composition and focuses the field, so
        // characters a wedge scanner types go straight into it without a click.
        LaunchedEffect(Unit) { focus.requestFocus() }
        Surface(shape = MaterialTheme.shapes.large) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Scan Barcode", style = MaterialTheme.typography.titleMedium)
                Text("Arahkan scanner atau ketik kode, lalu Enter.", color = MaterialTheme.colorScheme.outline)
                CommonCompactOutlinedInput(
                    value = code.value,
                    onValueChange = { code.value = it },
                    label = "Kode",
                    modifier = Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent {
                        // Only the key-down is matched, so one Enter press submits once. Returning
                        // true consumes it so the field does not also handle it. Every other key
                        // returns false and reaches the field.
                        if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
                            submit(); true
                        } else false
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submit() })
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CommonCompactButton(text = "OK", onClick = submit, modifier = Modifier.weight(1f))
                    CommonCompactOutlinedButton(text = "BATAL", onClick = onDismiss, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
