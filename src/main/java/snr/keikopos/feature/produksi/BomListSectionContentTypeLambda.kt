/*
 * Adapts an item-based content-type function into an index-based one by passing it the item at
 * that index.
 */
package snr.keikopos.feature.produksi

@Suppress("UNCHECKED_CAST")
class BomListSectionContentTypeLambda(
    private val contentType: Function1<*, *>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return (contentType as (Any?) -> Any?)(items[index])
    }
}
