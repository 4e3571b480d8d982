package snr.keikopos.global

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import java.math.BigDecimal
import java.math.RoundingMode

// Number text in Indonesian style: '.' groups thousands, ',' marks decimals ("Rp 1.250.000",
// "12,5"). Input fields hold plain numbers ("1250000", "12.5") so that toDouble() reads them back.

private fun rounded(value: Double, decimals: Int): BigDecimal =
    if (value.isNaN() || value.isInfinite()) BigDecimal.ZERO
    else BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP)

/** "1234567" -> "1.234.567" for a run of digits. */
private fun groupThousands(digits: String): String {
    val out = StringBuilder()
    digits.forEachIndexed { i, c ->
        if (i > 0 && (digits.length - i) % 3 == 0) out.append('.')
        out.append(c)
    }
    return out.toString()
}

/** Grouped integer part of [number], then ',' and its decimals. */
private fun indonesian(number: BigDecimal): String {
    val plain = number.abs().toPlainString()
    val intPart = plain.substringBefore('.')
    val decPart = plain.substringAfter('.', "")
    val sign = if (number.signum() < 0) "-" else ""
    return sign + groupThousands(intPart) + if (decPart.isEmpty()) "" else ",$decPart"
}

/** Rupiah amount, rounded to whole rupiah: 1250000.4 -> "Rp 1.250.000", -500.0 -> "-Rp 500". */
fun formatCurrency(value: Double): String {
    val amount = rounded(value, 0)
    val text = "Rp " + indonesian(amount.abs())
    return if (amount.signum() < 0) "-$text" else text
}

/** Exactly [decimals] decimals: formatDecimal(1234.5, 2) -> "1.234,50"; (1234.5, 0) -> "1.235". */
fun formatDecimal(value: Double, decimals: Int): String = indonesian(rounded(value, decimals.coerceAtLeast(0)))

/** Grouped, with up to 2 decimals and no trailing zeros: 25000.0 -> "25.000", 33.3333 -> "33,33". */
fun formatThousandSeparator(value: Double): String =
    indonesian(rounded(value, 2).stripTrailingZeros().let { if (it.scale() < 0) it.setScale(0) else it })

@JvmName("formatThousandSeparatorExt")
fun Double.formatThousandSeparator(): String = formatThousandSeparator(this)

/**
 * Text put into an editable number field: no grouping, '.' before at most 2 decimals, no
 * trailing zeros (101600.0 -> "101600", 2.5 -> "2.5", 0.125 -> "0.13"). [toDoubleLocale] and
 * String.toDouble() both read it back unchanged.
 */
fun formatInputNumber(value: Double): String {
    val n = rounded(value, 2).stripTrailingZeros()
    return if (n.signum() == 0) "0" else n.toPlainString()
}

@JvmName("formatInputNumberExt")
fun Double.formatInputNumber(): String = formatInputNumber(this)

private val groupedNumber = Regex("-?[1-9]\\d{0,2}(\\.\\d{3})+")

/**
 * Reads a number typed in a field, in Indonesian or plain form; blank or unreadable text is 0.0.
 * - A ',' is the decimal mark and every '.' a thousands separator: "1.500,5" -> 1500.5.
 * - Without ',', dots that form valid thousand groups are separators: "1.500" -> 1500.0,
 *   "2.500.000" -> 2500000.0.
 * - Otherwise '.' is a decimal point: "1500.5" -> 1500.5, "12.25" -> 12.25, "0.500" -> 0.5.
 * A leading "Rp" and spaces are ignored. Output of [formatInputNumber] (at most 2 decimals)
 * never looks grouped, so it reads back exactly.
 */
fun toDoubleLocale(text: String): Double {
    val t = text.trim().removePrefix("Rp").replace(" ", "")
    val normalized = when {
        ',' in t -> t.replace(".", "").replace(',', '.')
        groupedNumber.matches(t) -> t.replace(".", "")
        else -> t
    }
    return normalized.toDoubleOrNull() ?: 0.0
}

/**
 * First letter of every word upper case, the other letters lower case ("kopi SUSU gula-aren" ->
 * "Kopi Susu Gula-Aren"). A letter starts a word when it follows neither a letter nor a digit.
 * The length never changes, so a cursor position stays valid.
 */
fun String.toProperCase(): String {
    val out = StringBuilder(length)
    var prevAlnum = false
    for (c in this) {
        out.append(if (prevAlnum) c.lowercaseChar() else c.titlecaseChar())
        prevAlnum = c.isLetterOrDigit()
    }
    return out.toString()
}

/**
 * Shows the digits a field holds with '.' thousand separators ("1500000" -> "1.500.000"). Only
 * the first run of digits (after an optional '-') is grouped; anything after it is shown as typed.
 */
class ThousandSeparatorTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val source = text.text
        val start = if (source.startsWith("-")) 1 else 0
        var end = start
        while (end < source.length && source[end].isDigit()) end++
        val runLength = end - start

        val out = StringBuilder()
        val originalToTransformed = IntArray(source.length + 1)
        val transformedToOriginal = ArrayList<Int>(source.length + runLength / 3 + 1)
        for (i in source.indices) {
            val k = i - start
            if (k in 1 until runLength && (runLength - k) % 3 == 0) {
                out.append('.')
                transformedToOriginal.add(i)
            }
            originalToTransformed[i] = out.length
            transformedToOriginal.add(i)
            out.append(source[i])
        }
        originalToTransformed[source.length] = out.length
        transformedToOriginal.add(source.length)

        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int = originalToTransformed[offset.coerceIn(0, source.length)]
            override fun transformedToOriginal(offset: Int): Int = transformedToOriginal[offset.coerceIn(0, out.length)]
        }
        return TransformedText(AnnotatedString(out.toString()), mapping)
    }

    override fun equals(other: Any?): Boolean = other is ThousandSeparatorTransformation
    override fun hashCode(): Int = ThousandSeparatorTransformation::class.hashCode()
}
