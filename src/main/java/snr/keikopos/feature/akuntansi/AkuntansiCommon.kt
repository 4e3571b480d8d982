/*
 * Shared building blocks for the accounting screens. Dates move as ISO "yyyy-MM-dd" text:
 * LocalDate.toString produces it for the defaults, and parseTanggal normalises typed text or
 * rejects it with null. A screen wraps its content in AkuntansiScaffold, takes a period through
 * TanggalRangeRow and shows each journal with JurnalCard. JurnalCard looks up account names in a
 * map keyed by kodeAkun and draws every line and the totals through JurnalRow.
 */
package snr.keikopos.feature.akuntansi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.JurnalWithDetail
import snr.keikopos.util.BackHandler
import java.time.LocalDate

/** The "yyyy-MM-dd" of a valid date text, else null. */
fun parseTanggal(text: String): String? = runCatching { LocalDate.parse(text.trim()).toString() }.getOrNull()

/**
 * Today's date in the system default zone, in ISO form.
 */
fun todayString(): String = LocalDate.now().toString()

/**
 * The first day of the current month; paired with todayString it spans month to date.
 */
fun firstOfMonthString(): String = LocalDate.now().withDayOfMonth(1).toString()

/** Frame of the accounting screens: header with back, coloured snackbars, a scrolling column. */
@Composable
fun AkuntansiScaffold(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    snackbar: SnackbarHostState,
    toastLevel: ToastLevel,
    content: @Composable ColumnScope.() -> Unit
) {
    // A back gesture runs the same onBack as the top bar's back arrow.
    BackHandler(onBack = onBack)
    // One toastLevel colours whatever snackbar is showing, so it should be set before a message is
    // shown. Because the whole column scrolls, content must not put a vertically scrolling list of
    // unbounded height inside it.
    Scaffold(
        topBar = { CommonTopAppBar(title, subtitle, onBack) },
        snackbarHost = { SnackbarHost(snackbar) { CustomToastSnackbar(it, toastLevel) } }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            content = content
        )
    }
}

/** Dari / Sampai date fields ("yyyy-MM-dd") and a button. */
@Composable
fun TanggalRangeRow(
    dari: String,
    sampai: String,
    onDari: (String) -> Unit,
    onSampai: (String) -> Unit,
    buttonText: String,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // The fields pass raw text to the callbacks without checking it; validation, for example
    // through parseTanggal, is left to the caller.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        CommonCompactOutlinedInput(value = dari, onValueChange = onDari, label = "Dari (yyyy-MM-dd)", modifier = Modifier.width(180.dp))
        CommonCompactOutlinedInput(value = sampai, onValueChange = onSampai, label = "Sampai (yyyy-MM-dd)", modifier = Modifier.width(180.dp))
        // enabled affects only the button; the date fields stay editable.
        CommonCompactButton(text = buttonText, onClick = onClick, enabled = enabled)
    }
}

/** One journal: number, date, note and source, then its lines with account names and totals. */
@Composable
fun JurnalCard(jurnal: JurnalWithDetail, namaAkun: Map<String, String>, onDelete: (() -> Unit)? = null) {
    val h = jurnal.head
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${h.noJurnal}  •  ${h.tanggal}", fontWeight = FontWeight.Bold)
                // A null or blank sumber shows as "Manual"; otherwise the sumber is followed by
                // noRef, and a null noRef is dropped.
                val sumber = if (h.sumber.isNullOrBlank()) "Manual" else "${h.sumber} ${h.noRef ?: ""}"
                Text("${h.keterangan ?: ""}  ($sumber)", style = MaterialTheme.typography.bodySmall, color = CommonUiDimens.MutedText)
            }
            // The delete icon appears only when onDelete is given, so a read-only list can pass
            // null.
            if (onDelete != null) CommonIconButton(icon = Icons.Default.Delete, onClick = onDelete, contentDescription = "Hapus ${h.noJurnal}")
        }
        // Lines with kredit above zero are indented, the usual journal layout; a line with both
        // sides nonzero is indented too.
        jurnal.details.forEach { d ->
            JurnalRow(
                "${d.kodeAkun} ${namaAkun[d.kodeAkun] ?: ""}", d.debit, d.kredit,
                indent = d.kredit > 0
            )
        }
        // Totals sum the lines. For a balanced journal with debit 100 000 and kredit 60 000 + 40
        // 000, both columns read 100 000.
        JurnalRow("Total", jurnal.details.sumOf { it.debit }, jurnal.details.sumOf { it.kredit }, bold = true)
    }
}

@Composable
private fun JurnalRow(label: String, debit: Double, kredit: Double, indent: Boolean = false, bold: Boolean = false) {
    val weight = if (bold) FontWeight.Bold else null
    Row(Modifier.fillMaxWidth().padding(top = 2.dp)) {
        Text(label, Modifier.weight(2f).padding(start = if (indent) 24.dp else 0.dp), fontWeight = weight)
        Text(if (debit != 0.0) formatThousandSeparator(debit) else "", Modifier.weight(1f), textAlign = TextAlign.End, fontWeight = weight)
        Text(if (kredit != 0.0) formatThousandSeparator(kredit) else "", Modifier.weight(1f), textAlign = TextAlign.End, fontWeight = weight)
    }
}
