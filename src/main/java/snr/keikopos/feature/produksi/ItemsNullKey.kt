/*
 * Key function that returns null for every argument it is given.
 */
package snr.keikopos.feature.produksi

object ItemsNullKey : (Any?) -> Void?
{
    override fun invoke(it:Any?): Void?  = null
}
