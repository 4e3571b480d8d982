/*
 * Holds ready-made icon content as @Composable lambdas stored in vals, grouped under ButtonIcons,
 * for any composable slot that takes no arguments. Each lambda is built once with the object and
 * only draws when invoked inside a composition. All of them use Material Icons.Default images, and
 * the lambdas differ by image, size, tint and accessibility description.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object StockOpnameIcons {

    object ButtonIcons {
        /**
         * A null contentDescription makes accessibility services skip the icon, so the surrounding
         * control has to supply its own label; findBarangIcon, clearInputIcon, historySearchIcon
         * and plainSearchIcon do the same.
         */
        val scannerIcon: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.QrCode,
                contentDescription = null
            )
        }

        val findBarangIcon: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null
            )
        }

        val clearInputIcon: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.Cancel,
                contentDescription = null
            )
        }

        /**
         * This Search icon is drawn at 18.dp, while findBarangIcon and plainSearchIcon keep the default
         * Icon size.
         */
        val historySearchIcon: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }

        /**
         * Draws exactly what findBarangIcon draws (Search, default size, no description); only the
         * name differs.
         */
        val plainSearchIcon: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null
            )
        }

        /**
         * The tint is read from MaterialTheme when the lambda runs, so it follows whatever color
         * scheme is active at that point.
         */
        val undeleteIcon: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.Restore,
                contentDescription = "Undelete",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }

        /**
         * The theme's error color marks deletion, in contrast to the primary tint of undeleteIcon,
         * at the same 18.dp size.
         */
        val deleteRowIcon: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Hapus",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }
    }
}
