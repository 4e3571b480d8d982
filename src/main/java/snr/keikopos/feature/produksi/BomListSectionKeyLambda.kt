/*
 * Turns an item-based key function into an index-based one, passing it the item found at that
 * index.
 */
package snr.keikopos.feature.produksi

@Suppress("UNCHECKED_CAST")
class BomListSectionKeyLambda(
    private val key: Function1<*, *>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return (key as (Any?) -> Any?)(items[index])
    }
}
