package snr.keikopos.global

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Test

class NumberFormatTest {

    @Test
    fun displayFormatsGroupThousandsWithDotsAndUseCommaForDecimals() {
        assertEquals("1.234.567", formatThousandSeparator(1234567.0))
        assertEquals("999", 999.0.formatThousandSeparator())
        // 33.333… is shown with two decimals, 33,33.
        assertEquals("33,33", (100.0 / 3).formatThousandSeparator())
        assertEquals("-12.500,5", formatThousandSeparator(-12500.5))
        // Currency drops the fraction, so 1250000.4 shows as Rp 1.250.000, and a minus goes before
        // Rp.
        assertEquals("Rp 1.250.000", formatCurrency(1250000.4))
        assertEquals("Rp 0", formatCurrency(0.0))
        assertEquals("-Rp 500", formatCurrency(-500.0))
        assertEquals("15.000", formatDecimal(15000.0, 0))
        assertEquals("1.234,50", formatDecimal(1234.5, 2))
    }

    @Test
    fun inputNumbersArePlainAndReadBackExactly() {
        assertEquals("101600", formatInputNumber(101600.0))
        assertEquals("2.5", 2.5.formatInputNumber())
        // Rounded to two decimals, so 0.125 becomes 0.13.
        assertEquals("0.13", formatInputNumber(0.125))
        // Negative zero prints as 0, not -0.
        assertEquals("0", formatInputNumber(-0.0))
        for (v in listOf(0.0, 2.5, 12.25, 999.99, 1500.0, 101600.5, 2500000.0, -3.75)) {
            val text = formatInputNumber(v)
            assertEquals(text, v, toDoubleLocale(text), 0.0)
            assertEquals(text, v, text.toDouble(), 0.0)
        }
    }

    @Test
    fun toDoubleLocaleReadsIndonesianAndPlainInput() {
        // A dot followed by three digits is grouping, so 1.500 is 1500, yet 1500.5 and 0.500 are
        // read as decimals.
        assertEquals(1500.0, toDoubleLocale("1.500"), 0.0)
        assertEquals(2500000.0, toDoubleLocale("2.500.000"), 0.0)
        assertEquals(1500.5, toDoubleLocale("1.500,5"), 0.0)
        assertEquals(0.75, toDoubleLocale("0,75"), 0.0)
        assertEquals(1500.5, toDoubleLocale("1500.5"), 0.0)
        assertEquals(0.5, toDoubleLocale("0.500"), 0.0)
        // The Rp prefix is ignored, and empty or non-numeric text reads as 0.
        assertEquals(25000.0, toDoubleLocale("Rp 25.000"), 0.0)
        assertEquals(-1500.0, toDoubleLocale("-1.500"), 0.0)
        assertEquals(0.0, toDoubleLocale(""), 0.0)
        assertEquals(0.0, toDoubleLocale("abc"), 0.0)
    }

    @Test
    fun toProperCaseCapitalisesEachWordAndKeepsLength() {
        // A hyphen starts a new word, and a letter after digits is lowered, so 1.5L becomes 1.5l.
        assertEquals("Kopi Susu Gula-Aren 1.5l", "kopi SUSU gula-aren 1.5L".toProperCase())
        assertEquals("Teh ", "teh ".toProperCase())
        assertEquals("", "".toProperCase())
    }

    @Test
    fun thousandSeparatorTransformationGroupsDigitsAndMapsOffsets() {
        val t = ThousandSeparatorTransformation().filter(AnnotatedString("1234567"))
        assertEquals("1.234.567", t.text.text)
        // original caret -> shown caret; a caret before a grouped digit sits after its dot
        val expected = listOf(0, 1 + 1, 2 + 1, 3 + 1, 4 + 2, 5 + 2, 6 + 2, 9)
        assertEquals(expected, (0..7).map { t.offsetMapping.originalToTransformed(it) })
        // shown caret -> original caret; a caret just before or after a dot maps to the same digit boundary
        assertEquals(listOf(0, 1, 1, 2, 3, 4, 4, 5, 6, 7), (0..9).map { t.offsetMapping.transformedToOriginal(it) })

        val neg = ThousandSeparatorTransformation().filter(AnnotatedString("-1500x"))
        // The sign and the trailing non-digit stay, and only the digit run is grouped.
        assertEquals("-1.500x", neg.text.text)
        // The original end, 6, maps to the shown end, 7, past the one dot, and shown caret 3,
        // right after -1., maps back to 2.
        assertEquals(7, neg.offsetMapping.originalToTransformed(6))
        assertEquals(2, neg.offsetMapping.transformedToOriginal(3))
        assertEquals("500", ThousandSeparatorTransformation().filter(AnnotatedString("500")).text.text)
        assertEquals("", ThousandSeparatorTransformation().filter(AnnotatedString("")).text.text)
    }
}
