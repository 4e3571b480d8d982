package snr.keikopos

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * A compose rule whose effects resume on the test dispatcher, on the UI thread: with the default one a load
 * that returns from Dispatchers.IO goes on, and writes its state, on the worker thread between frames.
 */
@OptIn(ExperimentalTestApi::class)
fun createUiThreadComposeRule() = createComposeRule(StandardTestDispatcher())
