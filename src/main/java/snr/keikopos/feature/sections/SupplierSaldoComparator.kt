/*
 * Orders suppliers ascending by saldo, so the smallest saldo comes first.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.SupplierModel

class SupplierSaldoComparator : Comparator<SupplierModel>{
    override fun compare(o1: SupplierModel, o2: SupplierModel): Int {
        // A null saldo sorts before any value, and equal saldos return zero, which leaves their
        // order to the sort's stability.
        return compareValues(o1.saldo,o2.saldo)
    }
}
