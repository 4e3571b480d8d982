/*
 * Runs the given save action, suspending until it finishes.
 */
package snr.keikopos.feature.produksi

suspend fun saveSpkSection(saveSpk: suspend () -> Unit) {
    saveSpk()
}
