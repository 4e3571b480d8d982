/*
 * Holds the bill-of-materials screen's icon and text slots as object properties, so each lambda is
 * built once and the same instance is passed to every composable that takes it.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Stateless composable lambdas shared by BOMScreen.
internal object BOMScreenLambdas {

    /**
     * Announced as "Cari" to accessibility services and fixed at 20 dp.
     */
    val searchIconLambda: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Cari",
            modifier = Modifier.size(20.dp)
        )
    }

    val defaultTextLambda: @Composable () -> Unit = @Composable {
        Text("— Default (ikuti SPK)")
    }

    /**
     * The null description keeps screen readers from announcing it, and the error tint is read
     * from the theme wherever it is drawn.
     */
    val deleteIconLambda: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
}
