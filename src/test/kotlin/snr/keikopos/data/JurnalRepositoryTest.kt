/*
 * Tests JurnalRepository on a new database for each test. Manual journals must balance. The ledger
 * gets its opening balance from journals dated before the range and keeps a running balance on the
 * account's normal side, skipping deleted journals. prosesJurnal turns the sales, purchases, sales
 * returns and kas entries of a date range into journals exactly once; the tests check each account
 * line of the result.
 */
package snr.keikopos.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.shared.repository.JurnalRepository

class JurnalRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val repo = JurnalRepository()

    @Before fun openTempDb() { DatabaseHelper.open(tmp.newFile("t.db")) }

    private fun line(akun: String, debit: Double = 0.0, kredit: Double = 0.0) = JurnalDetailEntity("", "", akun, debit, kredit)
    /**
     * Every journal is dated 10:00 on the given day, with description "uji" and user admin.
     */
    private fun save(tanggal: String, vararg lines: JurnalDetailEntity) = runBlocking { repo.saveJurnal("$tanggal 10:00:00", "uji", lines.toList(), "admin") }

    @Test fun unbalancedJournalIsRefusedAndNothingStored() = runBlocking {
        // A debit of 1000 against a credit of 900 throws IllegalArgumentException with "tidak
        // seimbang" in the message.
        val e = runCatching { save("2026-12-01", line("1101", debit = 1000.0), line("4101", kredit = 900.0)) }.exceptionOrNull()
        assertTrue(e?.message, e is IllegalArgumentException && "tidak seimbang" in e.message!!)
        // A single debit line is refused as well, and neither failed call stores anything.
        assertTrue(runCatching { save("2026-12-01", line("1101", debit = 1000.0)) }.isFailure)
        assertTrue(repo.getJurnalList("2026-01-01", "2026-12-31").isEmpty())

        val ok = save("2026-12-01", line("1101", debit = 1000.0), line("4101", kredit = 600.0), line("4201", kredit = 400.0), line("6101"))
        assertEquals(3, repo.getJurnalList("2026-12-01", "2026-12-01").single().details.size)
        repo.deleteJurnal(ok.head.noJurnal)
        assertTrue(repo.getJurnalList("2026-12-01", "2026-12-01").isEmpty())
    }

    @Test fun bukuBesarRunsTheBalanceOnTheNormalSide() = runBlocking {
        // Dated before the range, so it forms the 500 opening balance of 1101.
        save("2026-11-30", line("1101", debit = 500.0), line("4101", kredit = 500.0))
        // Saved before the 12-01 journal, yet the ledger lists it after, so rows run by date.
        save("2026-12-02", line("1101", kredit = 200.0), line("6101", debit = 200.0))
        save("2026-12-01", line("1101", debit = 1000.0), line("4101", kredit = 1000.0))
        // Deleted at once, so its 9 never enters any balance.
        val deleted = save("2026-12-01", line("1101", debit = 9.0), line("4101", kredit = 9.0))
        repo.deleteJurnal(deleted.head.noJurnal)
        // Dated after the 12-02 end, so the kas range leaves it out.
        save("2026-12-03", line("1101", debit = 7.0), line("4101", kredit = 7.0))

        val kas = repo.getBukuBesar("1101", "2026-12-01", "2026-12-02")
        assertEquals(500.0, kas.saldoAwal, 0.0)
        // 500 + 1000 = 1500, then the 200 credit gives 1300.
        assertEquals(listOf(1500.0, 1300.0), kas.rows.map { it.saldo })
        assertEquals(1300.0, kas.saldoAkhir, 0.0)
        val penjualan = repo.getBukuBesar("4101", "2026-12-01", "2026-12-31")
        // 4101 has a credit normal side: 500 opening, +1000 = 1500, +7 on 12-03 = 1507; the
        // deleted 9 is skipped.
        assertEquals(listOf(500.0, 1500.0, 1507.0), listOf(penjualan.saldoAwal) + penjualan.rows.map { it.saldo })
    }

    /**
     * Inserts a head row directly. tunai is set to total − nonTunai − sisa + 5000, so it differs
     * from the cash the journal books.
     */
    private fun trx(table: String, no: String, tanggal: String, total: Double, nonTunai: Double, sisa: Double, deleted: Int = 0, ppn: Double = 0.0) {
        DatabaseHelper.database.update(
            "INSERT INTO $table(noTrx, tanggal, grandTotal, tunai, nonTunai, ${if (table == "jual_head") "piutang" else "hutang"}, isDeleted) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)", no, "$tanggal 08:00:00", total, total - nonTunai - sisa + 5000, nonTunai, sisa, deleted
        )
        // Only sales heads get ppn and totalBayar = total + ppn.
        if (table == "jual_head") DatabaseHelper.database.update("UPDATE jual_head SET ppn = ?, totalBayar = ? WHERE noTrx = ?", ppn, total + ppn, no)
    }

    @Test fun prosesJurnalJournalsEachTransactionOnce() = runBlocking {
        trx("jual_head", "J1", "2026-12-01", 100000.0, 30000.0, 20000.0, ppn = 11000.0)
        // J2 is deleted and J3 falls outside the range, so neither is journaled.
        trx("jual_head", "J2", "2026-12-01", 5000.0, 0.0, 0.0, deleted = 1)
        trx("jual_head", "J3", "2027-01-01", 5000.0, 0.0, 0.0)
        // B1 is bought entirely on hutang.
        trx("beli_head", "B1", "2026-12-02", 80000.0, 0.0, 80000.0)
        // Cost of J1 is qty 2 × konversi 12 × hpp 1500 = 36000, booked to 5101 and out of 1401.
        DatabaseHelper.database.update("INSERT INTO jual_detail(noTrx, urut, qty, konversi, hpp) VALUES ('J1', 1, 2, 12, 1500)")
        val made = repo.prosesJurnal("2026-12-01", "2026-12-31", "admin")
        // Sales come before purchases in the result.
        assertEquals(listOf("PENJUALAN" to "J1", "PEMBELIAN" to "B1"), made.map { it.head.sumber to it.head.noRef })
        fun lines(i: Int) = made[i].details.map { it.kodeAkun to it.debit - it.kredit }
        // the cash taken includes the PPN, which is credited to PPN Keluaran
        assertEquals(listOf("1101" to 61000.0, "1201" to 30000.0, "1301" to 20000.0, "4101" to -100000.0, "2201" to -11000.0, "5101" to 36000.0, "1401" to -36000.0), lines(0))
        assertEquals(listOf("1401" to 80000.0, "2101" to -80000.0), lines(1))

        trx("jual_head", "J4", "2026-12-03", 7000.0, 0.0, 0.0)
        // A second run over the same range picks up only the new J4.
        val again = repo.prosesJurnal("2026-12-01", "2026-12-31", "admin")
        assertEquals(listOf("J4"), again.map { it.head.noRef })
        // The range now holds J1, B1 and J4.
        assertEquals(3, repo.getJurnalList("2026-12-01", "2026-12-31").size)
    }

    @Test fun prosesJurnalJournalsAReturnAndAKasEntryOnceFromTheirAccounts() = runBlocking {
        val db = DatabaseHelper.database
        // The return R1 of 10000 pays back 6000 in cash and 4000 through bank account 1202, the
        // account taken from bankName.
        db.update("INSERT INTO retur_jual_head(noTrx, id, tanggal, nominal, tunai, nonTunai, bankName) VALUES ('R1', '1', '2026-12-01 08:00:00', 10000, 6000, 4000, '1202')")
        // The detail's hpp of 6000 becomes the 6000 moved back from 5101 into 1401.
        db.update("INSERT INTO retur_jual_detail(id, noTrx, urutan, kodeBarang, kodeLokasi, hpp) VALUES ('d1', 'R1', 1, 'B1', 'L1', 6000)")
        // A kas masuk entry of 2500 credits its kodeAkun 4201 and debits its kodeAkunKas 1101.
        db.update("INSERT INTO kas_transaksi(noTrx, jenis, tanggal, kodeAkun, kodeAkunKas, jumlah) VALUES ('K1', 'KAS_MASUK', '2026-12-02 08:00:00', '4201', '1101', 2500)")
        val made = repo.prosesJurnal("2026-12-01", "2026-12-31", "admin")
        assertEquals(listOf("RETUR_JUAL" to "R1", "KAS_TRANSAKSI" to "K1"), made.map { it.head.sumber to it.head.noRef })
        assertEquals(listOf("4102" to 10000.0, "1101" to -6000.0, "1202" to -4000.0, "1401" to 6000.0, "5101" to -6000.0),
            made[0].details.map { it.kodeAkun to it.debit - it.kredit })
        assertEquals(listOf("4201" to -2500.0, "1101" to 2500.0), made[1].details.map { it.kodeAkun to it.debit - it.kredit })
        // A third run finds nothing left to journal.
        assertTrue(repo.prosesJurnal("2026-12-01", "2026-12-31", "admin").isEmpty())
    }
}
