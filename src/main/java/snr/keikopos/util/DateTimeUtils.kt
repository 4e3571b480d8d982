package snr.keikopos.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object DateTimeUtils {
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Local date and time as "yyyy-MM-dd HH:mm:ss"; `.take(10)` gives the date. */
    fun getCurrentDateTimeString(): String = LocalDateTime.now().format(formatter)

    val currentDateTimeString: String
        @JvmName("currentDateTimeStringValue") get() = getCurrentDateTimeString()
}
