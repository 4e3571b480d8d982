/*
 * Holds the retur beli screen's icons as composable lambdas that the screen can pass into its
 * slots. The two scan icons draw the same image, as do the two search icons, and only the back and
 * delete icons carry a content description.
 */
package snr.keikopos.feature.transaksi.returbeli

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

// Icon slots shared by the retur beli screen
internal object ReturBeliScreenIcons {
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBackIos, "Kembali")
    }

    val scanIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QrCode, null)
    }

    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    val itemScanIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QrCode, null)
    }

    val itemSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    /**
     * The delete icon is drawn at 18 dp and tinted with the theme's error color.
     */
    val deleteItemIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            "Hapus item",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
}
