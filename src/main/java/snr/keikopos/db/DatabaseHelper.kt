package snr.keikopos.db

import snr.keikopos.util.AppPaths
import java.io.File

/**
 * Opens the program's one SQLite database. Path: system property `keikopos.db`, else environment
 * variable `KEIKOPOS_DB`, else `<data folder>/keikopos.db`. Tests call [open] with a temporary file.
 */
object DatabaseHelper {
    @Volatile
    private var current: AppDatabase? = null

    val defaultFile: File
        get() = (System.getProperty("keikopos.db")?.takeIf { it.isNotBlank() }
            ?: System.getenv("KEIKOPOS_DB")?.takeIf { it.isNotBlank() })?.let { File(it) }
            ?: File(AppPaths.dataDir, "keikopos.db")

    @get:JvmName("database")
    val database: AppDatabase
        get() = current ?: synchronized(this) { current ?: AppDatabase.open(defaultFile).also { current = it } }

    fun getDatabase(): AppDatabase = database

    /** Closes the open database (if any) and opens [file] instead. */
    @Synchronized
    fun open(file: File): AppDatabase {
        current?.close()
        return AppDatabase.open(file).also { current = it }
    }

    /** The settings file, next to the database file. */
    val settingsFile: File
        get() = File(database.file.absoluteFile.parentFile, "keikopos.properties")
}
