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
    private fun save(tanggal: String, vararg lines: JurnalDetailEntity) = runBlocking { repo.saveJurnal("$tanggal 10:00:00", "uji", lines.toList(), "admin") }

    @Test fun unbalancedJournalIsRefusedAndNothingStored() = runBlocking {
        val e = runCatching { save("2026-12-01", line("1101", debit = 1000.0), line("4101", kredit = 900.0)) }.exceptionOrNull()
        assertTrue(e?.message, e is IllegalArgumentException && "tidak seimbang" in e.message!!)
        assertTrue(runCatching { save("2026-12-01", line("1101", debit = 1000.0)) }.isFailure)
        assertTrue(repo.getJurnalList("2026-01-01", "2026-12-31").isEmpty())

        val ok = save("2026-12-01", line("1101", debit = 1000.0), line("4101", kredit = 600.0), line("4201", kredit = 400.0), line("6101"))
        assertEquals(3, repo.getJurnalList("2026-12-01", "2026-12-01").single().details.size)
        repo.deleteJurnal(ok.head.noJurnal)
        assertTrue(repo.getJurnalList("2026-12-01", "2026-12-01").isEmpty())
    }
}
