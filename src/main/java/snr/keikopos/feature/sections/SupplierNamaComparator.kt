/*
 * Orders suppliers ascending by nama, for use with sortedWith or any sort that takes a Comparator.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.SupplierModel

class SupplierNamaComparator :Comparator<SupplierModel>{
    override fun compare(o1: SupplierModel, o2: SupplierModel): Int {
        // compareValues places a null nama before any non-null one.
        return compareValues(o1.nama,o2.nama)
    }
}
