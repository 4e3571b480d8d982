package snr.keikopos.util

import java.io.File

/** Appends "<date time> [tag] message" to keikopos.log in the data folder. */
fun logToFile(tag: String, message: String) {
    val line = "${DateTimeUtils.getCurrentDateTimeString()} [$tag] $message\n"
    synchronized(AppPaths) {
        File(AppPaths.dataDir, "keikopos.log").appendText(line)
    }
}
