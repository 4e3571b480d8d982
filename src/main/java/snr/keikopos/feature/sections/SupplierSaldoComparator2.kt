/*
 * Orders suppliers ascending by saldo through compareValues, so a null saldo comes first.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.SupplierModel

class SupplierSaldoComparator2 : Comparator<SupplierModel>{
    override fun compare(o1: SupplierModel, o2: SupplierModel): Int {
        return compareValues(o1.saldo,o2.saldo)
    }
}
