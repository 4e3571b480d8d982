/*
 * Offers two equivalent ways to order customers by saldo: a comparator value and a Comparator
 * class.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.CustomerModel

val customerSaldoComparator = compareBy<CustomerModel> { it.saldo }

class CustomerSaldoComparator : Comparator<CustomerModel>{
    override fun compare(o1: CustomerModel, o2: CustomerModel): Int {
        // compareValues ranks null below any non-null value.
        return compareValues(o1.saldo,o2.saldo)
    }
}
