package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonUiDimens

/**
 * Font size in sp scaled by the window width against a 1280dp window, kept between 0.85x and
 * 1.15x, so the cashier screen's labels follow the window size. Reads snapshot state, so text
 * using it recomposes on resize.
 */
val Int.scaledSp: TextUnit
    get() = (this * (CommonUiDimens.windowWidthDp / 1280f).coerceIn(0.85f, 1.15f)).sp
