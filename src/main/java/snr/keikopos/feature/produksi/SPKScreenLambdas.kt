/*
 * Keeps the SPK screen's icon slots as properties of one object, so each lambda is created once
 * and the same instance is passed on every recomposition. Variants differ only in glyph, size,
 * tint and accessibility label. Where a name ends in 16, 18 or 20, that number is the dp size set
 * by its modifier.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Stateless composable lambdas shared by SPKScreen.
internal object SPKScreenLambdas {

    /**
     * The null content description hides it from accessibility services, so any spoken label has
     * to come from the element around it.
     */
    val searchIcon18: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }

    /**
     * Same glyph and tint as closeIcon16, but 18 dp and announced as "Hapus".
     */
    val closeHapusIcon18: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Hapus",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }

    /**
     * It has no size modifier, so Icon uses its default size. Its tint follows the theme's primary
     * color at the point where it is drawn.
     */
    val addSupplierIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Tambah Rekanan",
                tint = MaterialTheme.colorScheme.primary
            )
        }

    val closeIcon16: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }

    /**
     * With no tint given, it takes whatever content color is current where it is drawn.
     */
    val addSpkIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Buat SPK"
            )
        }

    val searchIcon20: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Cari",
                modifier = Modifier.size(20.dp)
            )
        }

    /**
     * Unlike closeHapusIcon18 it sets no size, so it renders at Icon's default size.
     */
    val closeHapusIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Hapus",
                tint = MaterialTheme.colorScheme.error
            )
        }

    /**
     * Its label names the item that gets removed, unlike the bare "Hapus" used by the close icons.
     */
    val deleteMaterialIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Hapus bahan",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }

    val searchFieldIcon18: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Cari",
                modifier = Modifier.size(18.dp)
            )
        }

    /**
     * Renders the same as closeIcon16: 16 dp, error-tinted and without a label.
     */
    val closeIconBare16: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }
}
