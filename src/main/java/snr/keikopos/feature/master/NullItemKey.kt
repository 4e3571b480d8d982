package snr.keikopos.feature.master

/**
 * Function object that ignores its argument and always returns null.
 */
private object NullItemKey : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Any? = null
}
