/*
 * Checks that a drawable from the generated `Res` class actually renders through
 * `painterResource`. It composes an `Image` tagged "icon", waits until the UI is idle, then
 * captures that node into a pixel map. Finally it checks the capture's width and the alpha of its
 * centre pixel.
 */
package snr.keikopos.global

import androidx.compose.foundation.Image
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.graphics.toPixelMap
import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.ic_sales
import org.jetbrains.compose.resources.painterResource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import snr.keikopos.createUiThreadComposeRule

class ResPlaceholderTest {
    @get:Rule
    val rule = createUiThreadComposeRule()

    @Test
    fun drawableResourceLoadsItsPng() {
        rule.setContent {
            Image(painterResource(Res.drawable.ic_sales), contentDescription = null, modifier = Modifier.testTag("icon"))
        }
        rule.waitForIdle()
        val pixels = rule.onNodeWithTag("icon").captureToImage().toPixelMap()
        // the PNG's own 32x32 size, with an opaque shape in the centre
        assertEquals(32, pixels.width)
        // With a width of 32, `pixels.width / 2` is 16, so the pixel at column 16 and half the
        // captured height is sampled. An alpha above 0.9 requires it to be nearly opaque.
        assertTrue(pixels[pixels.width / 2, pixels.height / 2].alpha > 0.9f)
    }
}
