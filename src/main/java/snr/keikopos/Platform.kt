package snr.keikopos

class Platform(val name: String)

/** Platform the program runs on, e.g. "Desktop JVM Linux". */
fun getPlatform(): Platform = Platform("Desktop JVM ${System.getProperty("os.name")}")
