/*
 * Provides ready-made composable icon lambdas for the sales-return screen, each drawing one fixed
 * Material icon wherever a slot takes a @Composable () -> Unit. They hold no state and need no
 * call order. Only the remove-item icon sets its own size and tint, taking the tint from the
 * current theme's error colour.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ReturJualScreenIcons {
    // Ikon tombol kembali
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBackIos, contentDescription = "Kembali")
    }

    /**
     * With a null content description, screen readers skip this icon; scanButtonIcon draws the
     * same QR code glyph.
     */
    internal val barcodeFieldIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QrCode, contentDescription = null)
    }

    internal val searchFieldIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    internal val scanButtonIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QrCode, contentDescription = null)
    }

    /**
     * Draws the same search glyph as searchFieldIcon, likewise without a content description.
     */
    internal val findButtonIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    // Ikon hapus item, berwarna error
    internal val removeItemIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Hapus item",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
}
