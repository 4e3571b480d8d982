package snr.keikopos.util

import java.io.File

/**
 * Where the program keeps its files (database, settings, logs, printer output).
 * Order: system property `keikopos.data`, then environment variable `KEIKOPOS_DATA`, then `~/.keikopos`.
 */
object AppPaths {
    val dataDir: File by lazy {
        val path = System.getProperty("keikopos.data")?.takeIf { it.isNotBlank() }
            ?: System.getenv("KEIKOPOS_DATA")?.takeIf { it.isNotBlank() }
            ?: File(System.getProperty("user.home"), ".keikopos").path
        File(path).also { it.mkdirs() }
    }
}
