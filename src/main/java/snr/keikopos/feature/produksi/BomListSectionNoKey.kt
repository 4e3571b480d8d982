package snr.keikopos.feature.produksi

// Default content type for list items: every item maps to null
object BomListSectionNoKey : Function1<Any?, Nothing?> {
    /**
     * Returning null gives every item the same key or type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
