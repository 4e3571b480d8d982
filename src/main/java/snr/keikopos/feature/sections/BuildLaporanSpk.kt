/*
 * Turns production orders into a grouped list report. All orders are loaded and filtered in
 * memory, and each remaining order becomes one ReportGroup. The group's header holds dates,
 * planned and actual products, quantities and cost. Its detail rows are material uses followed by
 * overhead costs. Names come from the barang, varian and rekanan lookups, and fall back to the raw
 * code or id when a lookup fails or returns null. The footer totals are then read back from each
 * group's formatted subtotal strings, and runBlocking makes the whole build synchronous on the
 * calling thread.
 */
package snr.keikopos.feature.sections

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.ListReportData
import snr.keikopos.feature.laporan.ReportGroup
import snr.keikopos.feature.laporan.formatReportNumber
import snr.keikopos.feature.produksi.ProductionLabels

// Builds the SPK (production order) report from orders, materials, overheads, plans and results.
fun buildLaporanSpk(
    selectedStatus: String,
    selectedBarang: String,
    selectedLokasi: String,
    selectedTipeProduksi: String,
    dari: String,
    sampai: String,
    labels: ProductionLabels
): ListReportData = runBlocking {

    val allOrders = DatabaseHelper.getDatabase().productionOrderDao().selectAllList()
    // An empty filter argument turns that filter off. Dates are compared as plain strings, not
    // parsed. A null tanggal becomes an empty string, which sorts below any non-empty dari, so it
    // is dropped when dari is set but passes a filter that sets only sampai.
    val spks = allOrders.filter { spk ->
        (selectedStatus.isEmpty() || spk.status == selectedStatus) &&
        (selectedBarang.isEmpty() || spk.kodeProduk == selectedBarang) &&
        (selectedLokasi.isEmpty() || spk.lokasi == selectedLokasi) &&
        (selectedTipeProduksi.isEmpty() || spk.tipeProduksi == selectedTipeProduksi) &&
        (dari.isEmpty() || (spk.tanggal ?: "").let { it >= dari }) &&
        (sampai.isEmpty() || (spk.tanggal ?: "").let { it <= sampai })
    }

    val barangDao = DatabaseHelper.getDatabase().barangDao()
    val varianDao = DatabaseHelper.getDatabase().barangVarianDao()
    val rekananDao = DatabaseHelper.getDatabase().rekananDao()
    val groups = spks.map { spk ->
        val pName = runCatching { barangDao.selectByKode(spk.kodeProduk)?.nama ?: spk.kodeProduk }
            .getOrDefault(spk.kodeProduk)

        // Bahan: kode dipotong 15 karakter, nama dan hpp diambil dari master barang.
        val bahan = DatabaseHelper.getDatabase().productionMaterialUseDao().selectByNoSpk(spk.noSpk)
        // These are updated inside the map lambda below and cover materials only; overhead is
        // added later through ovhTotal.
        var sumQty = 0.0
        var sumBiaya = 0.0
        val matRows = bahan.map {
            // Only the displayed code is cut to 15 characters; every lookup below still uses the
            // full kodeBahan.
            val mk = it.kodeBahan.take(15)
            // Resolve nama master + append nama varian bahan kalau ada: "Nama Bahan (Warna)".
            var mn = runCatching { barangDao.selectByKode(it.kodeBahan)?.nama ?: it.kodeBahan }
                .getOrDefault(it.kodeBahan)
            if (it.varianId != null) {
                val v = runCatching { varianDao.selectById(it.varianId!!) }.getOrNull()
                if (v != null) {
                    // Builds the variant label from nilai1 and " / nilai2", so "Merah" and "XL"
                    // give "Merah / XL" and the name becomes "Nama (Merah / XL)". A null nilai1
                    // with nilai2 "XL" still gives " / XL", which is not blank and is appended.
                    val vLabel = buildString {
                        append(v.nilai1 ?: "")
                        if (v.nilai2 != null) append(" / ${v.nilai2}")
                    }
                    if (vLabel.isNotBlank()) mn = "$mn ($vLabel)"
                }
            }
            // Cost uses the material's current master hpp, not a value stored with the use record,
            // and becomes 0 when the item is missing or the lookup throws. For example, qty 2.5 at
            // hpp 4000 gives a total of 10000.
            val currentHpp = runCatching { barangDao.selectByKode(it.kodeBahan)?.hpp ?: 0.0 }.getOrDefault(0.0)
            val total = it.qty * currentHpp
            sumQty += it.qty
            sumBiaya += total
            listOf(mk, mn, formatReportNumber(it.qty), it.satuan ?: "",
                   formatReportNumber(currentHpp), formatReportNumber(total))
        }

        val ovh = DatabaseHelper.getDatabase().productionOverheadCostDao().selectByNoSpk(spk.noSpk)
        // Overhead rows fill only the name and total columns so that they line up under the
        // six-column subheader, and they add nothing to sumQty.
        val ovhRows = ovh.map { listOf("", it.nama ?: "", "", "", "", formatReportNumber(it.biaya)) }
        val ovhTotal = ovh.sumOf { it.biaya }

        val allRows = matRows + ovhRows
        val grandTotal = sumBiaya + ovhTotal

        // Divides the full cost, materials plus overhead, by the finished quantity, so 150000 over
        // 30 units gives 5000. A finished quantity of zero or less gives 0, and the HPP/Unit line
        // is then left out of the header.
        val hppPerUnit = if (spk.qtySelesai > 0) grandTotal / spk.qtySelesai else 0.0

        // Label status SPK.
        val statLabel = when(spk.status) {
            "OPEN"        -> "BUKA"
            "IN_PROGRESS" -> "PROSES"
            "COMPLETED"   -> "SELESAI"
            "CANCELLED"   -> "BATAL"
            else          -> spk.status
        }

        // Label tipe produksi
        val tipeLabel = if (spk.tipeProduksi == "TITIP") "TITIP" else "IN_HOUSE"

        // Nama rekanan kalau produksi titip.
        val rekananNama = if (spk.tipeProduksi == "TITIP" && !spk.rekananId.isNullOrBlank()) {
            // The partner name falls back to the raw id when no record is found or the lookup
            // throws.
            val rid = spk.rekananId!!
            try {
                rekananDao.selectById(rid)?.nama ?: rid
            } catch (e: Exception) {
                rid
            }
        } else ""

        // headItems: No.SPK, Tgl, Tipe, Rekanan, Kirim, Terima, Mulai, Selesai, lalu produk dan ringkasan.
        val headItems = mutableListOf<String>()
        headItems.add("No.SPK: ${spk.noSpk}")
        headItems.add("Tgl: ${spk.tanggal ?: ""}")
        headItems.add("Tipe: $tipeLabel")
        if (rekananNama.isNotBlank()) headItems.add("Rekanan: $rekananNama")
        spk.tglKirim?.takeIf { it.isNotBlank() }?.let { headItems.add("Kirim: $it") }
        spk.tglTerima?.takeIf { it.isNotBlank() }?.let { headItems.add("Terima: $it") }
        spk.tglMulai?.takeIf { it.isNotBlank() }?.let { headItems.add("Mulai: $it") }
        spk.tglSelesai?.takeIf { it.isNotBlank() }?.let { headItems.add("Selesai: $it") }
        // A literal "|" entry separates the order fields from the product and summary fields in
        // headItems.
        headItems.add("|")
        // Daftar produk rencana.
        val planRows = runCatching { DatabaseHelper.getDatabase().productionPlanDao().selectByNoSpk(spk.noSpk) }
            .getOrNull().orEmpty()
        // When there are no plan rows, or their lookup threw, the order's own product name stands
        // in as the single product.
        if (planRows.isEmpty()) {
            headItems.add("Produk: $pName")
        } else {
            planRows.forEachIndexed { idx, p ->
                val pn = runCatching { barangDao.selectByKode(p.kodeProduk)?.nama ?: p.kodeProduk }
                    .getOrDefault(p.kodeProduk)
                val label = buildString {
                    append("Produk ${idx + 1}: $pn (${formatReportNumber(p.qtyRencana)})")
                    if (p.varianId != null) {
                        val plv = runCatching { varianDao.selectById(p.varianId!!) }.getOrNull()
                        if (plv != null) {
                            val plvLabel = buildString {
                                append(plv.nilai1 ?: "")
                                if (plv.nilai2 != null) append(" / ${plv.nilai2}")
                            }
                            if (plvLabel.isNotBlank()) append(" [$plvLabel]")
                        }
                    }
                }
                headItems.add(label)
            }
        }
        // Daftar produk hasil aktual (bisa multi-plan).
        val hasilList = runCatching { DatabaseHelper.getDatabase().productionResultDao().selectByNoSpk(spk.noSpk) }
            .getOrNull().orEmpty()
        if (hasilList.isNotEmpty()) {
            hasilList.forEachIndexed { hIdx, h ->
                val hn = runCatching { barangDao.selectByKode(h.kodeProduk)?.nama ?: h.kodeProduk }
                    .getOrDefault(h.kodeProduk)
                val label = buildString {
                    append("Hasil ${hIdx + 1}: $hn (${formatReportNumber(h.qty)})")
                    // The failed quantity is shown only when it is positive.
                    if (h.qtyGagal > 0.0) append(" Gagal:${formatReportNumber(h.qtyGagal)}")
                    if (h.varianId != null) {
                        val vv = runCatching { varianDao.selectById(h.varianId!!) }.getOrNull()
                        if (vv != null) {
                            val vvLabel = buildString {
                                append(vv.nilai1 ?: "")
                                if (vv.nilai2 != null) append(" / ${vv.nilai2}")
                            }
                            if (vvLabel.isNotBlank()) append(" [$vvLabel]")
                        }
                    }
                }
                headItems.add(label)
            }
        }
        headItems.add("Rencana: ${formatReportNumber(spk.qtyRencana)}")
        headItems.add("Hasil: ${formatReportNumber(spk.qtySelesai)}")
        if (spk.qtyGagal > 0.0) headItems.add("Gagal: ${formatReportNumber(spk.qtyGagal)}")
        // HPP/Unit
        if (spk.qtySelesai > 0) headItems.add("HPP/Unit: ${formatReportNumber(hppPerUnit)}")
        headItems.add("Status: $statLabel")
        spk.keterangan?.takeIf { it.isNotBlank() }?.let { headItems.add("Ket: $it") }
        spk.lokasi?.takeIf { it.isNotBlank() }?.let { headItems.add("Lokasi: $it") }
        headItems.add("Biaya: ${formatReportNumber(grandTotal)}")

        // In the subtotal row, the quantity column counts materials only, while the total column
        // includes overhead.
        ReportGroup(
            headItems = headItems,
            subheaderRow = listOf("Kode", "Nama Bahan", "Qty", "Sat", "HPP", "Total"),
            detailRows = allRows,
            subtotalRow = listOf("", "Total", formatReportNumber(sumQty), "", "", formatReportNumber(grandTotal))
        )
    }

    // The footer sums are read back from the formatted subtotal strings at columns 2 and 5. Commas
    // are stripped first, so "1,250.5" becomes 1250.5, and any string that still fails to parse
    // counts as 0.
    val grandQty = groups.sumOf {
        it.subtotalRow[2].replace(",", "").toDoubleOrNull() ?: 0.0
    }
    val grandTotal = groups.sumOf {
        it.subtotalRow[5].replace(",", "").toDoubleOrNull() ?: 0.0
    }

    ListReportData(
        section             = "DAFTAR ${labels.spk}",
        subtitle            = "",
        footerRow           = listOf("GRAND TOTAL", "", formatReportNumber(grandQty), "", "", formatReportNumber(grandTotal)),
        groups              = groups
    )
}
