// STAND-IN: a small local replacement for the PPOB provider ("Mopul", reached with the IAK key) that the sales
// screen sells phone credit and pays bills through. It keeps its own product list (operators by number prefix,
// prepaid products with prices), postpaid billers whose customer bills it computes from the customer number,
// a deposit balance that buying and paying lower, and the state of every transaction (a top-up is PENDING until
// a status check a second later turns it SUKSES with a serial number). JSON over HTTP, POST, key in X-Api-Key.
// Start it on this machine's loopback (port of the `ppobBaseUrl` setting, default 8788; it accepts the IAK key
// of the settings of the data folder, or -Dppob.key=…):
//   mvn -B -q compile exec:java -Dexec.mainClass=stubs.PpobServerKt -Dkeikopos.data=<data folder>
package stubs

import com.sun.net.httpserver.HttpServer
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.repository.PpobJson
import java.net.InetSocketAddress
import java.net.URI
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter

class PpobServer(private val key: String, var balance: Double = 1_000_000.0, private val pendingMillis: Long = 1_000) {
    private class Operator(val code: String, val label: String, val fee: Double, val prefixes: List<String>) { val name = label.uppercase() }
    private class Product(val code: String, val name: String, val price: Double, val op: Operator)
    private class Biller(val code: String, val name: String, val admin: Double, val minLength: Int)
    private class Trx(val refId: String, val no: String, val product: Product, val date: String, val createdAt: Long) {
        var status = "PENDING"
        var sn = ""
    }
    private class Bill(val trId: String, val biller: Biller, val no: String, val nama: String, val period: String, val nominal: Double) {
        var status = "INQUIRY"
        var sn = ""
    }
    private class Refused(val rc: String, message: String) : Exception(message)

    private val operators = listOf(
        Operator("TSEL", "Telkomsel", 1_350.0, listOf("0811", "0812", "0813", "0821", "0822", "0823", "0851", "0852", "0853")),
        Operator("ISAT", "Indosat", 1_200.0, listOf("0814", "0815", "0816", "0855", "0856", "0857", "0858")),
        Operator("XL", "XL", 1_100.0, listOf("0817", "0818", "0819", "0859", "0877", "0878")),
        Operator("AXIS", "Axis", 1_000.0, listOf("0831", "0832", "0833", "0837", "0838")),
        Operator("SMART", "Smartfren", 900.0, (1..9).map { "088$it" }),
        Operator("THREE", "Three", 950.0, (5..9).map { "089$it" })
    )
    private val products = operators.flatMap { op ->
        listOf(5, 10, 25, 50, 100).map { k -> Product("${op.code}$k", "${op.label} ${k}.000", k * 1000 + op.fee, op) }
    }
    private val billers = listOf(
        Biller("PLNPOSTPAID", "PLN Pascabayar", 2_500.0, 11),
        Biller("BPJS", "BPJS Kesehatan", 2_500.0, 13),
        Biller("TELKOMPSTN", "Telkom / IndiHome", 2_500.0, 12)
    )
    private val trxs = mutableMapOf<String, Trx>()
    private val bills = mutableMapOf<String, Bill>()
    private val paid = mutableSetOf<String>()
    private var seq = 0

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun serial() = "%d%06d".format(System.currentTimeMillis(), ++seq)
    private fun refuse(rc: String, message: String): Nothing = throw Refused(rc, message)
    private fun Map<*, *>.s(k: String) = this[k]?.toString() ?: ""

    private fun trxJson(t: Trx) = mapOf(
        "ref_id" to t.refId, "customer_id" to t.no, "product_code" to t.product.code, "price" to t.product.price,
        "status" to t.status, "sn" to t.sn, "date" to t.date, "balance" to balance,
        "message" to if (t.status == "PENDING") "Transaksi sedang diproses" else "Transaksi ${t.status}"
    )
    private fun billJson(b: Bill) = mapOf(
        "code" to b.biller.code, "name" to b.biller.name, "hp" to b.no, "tr_id" to b.trId, "tr_name" to b.nama,
        "period" to b.period, "nominal" to b.nominal, "admin" to b.biller.admin, "status" to b.status, "sn" to b.sn, "balance" to balance
    )

    /** Answers one command; the returned value becomes the answer's `data`. */
    private fun handle(path: String, req: Map<*, *>): Any? = when (path) {
        "/prepaid/balance" -> mapOf("balance" to balance)
        "/prepaid/pricelist" -> {
            val op = req.s("operator")
            products.filter { op.isBlank() || it.op.name.equals(op, true) }.map {
                mapOf("product_code" to it.code, "product_description" to it.name, "product_price" to it.price, "operator" to it.op.name)
            }
        }
        "/prepaid/topup" -> {
            val refId = req.s("ref_id")
            val no = req.s("customer_id")
            val p = products.firstOrNull { it.code == req.s("product_code") } ?: refuse("20", "Produk tidak ditemukan")
            when {
                refId.isBlank() || refId in trxs -> refuse("201", "ref_id kosong atau sudah dipakai")
                !no.all(Char::isDigit) || no.length !in 10..14 -> refuse("14", "Nomor tujuan tidak valid")
                no.take(4) !in p.op.prefixes -> refuse("16", "Nomor $no bukan nomor ${p.op.name}")
                balance < p.price -> refuse("17", "Saldo deposit tidak cukup")
            }
            balance -= p.price
            Trx(refId, no, p, now(), System.currentTimeMillis()).also { trxs[refId] = it }.let(::trxJson)
        }
        "/prepaid/status" -> {
            val t = trxs[req.s("ref_id")] ?: refuse("30", "Transaksi ${req.s("ref_id")} tidak ditemukan")
            if (t.status == "PENDING" && System.currentTimeMillis() - t.createdAt >= pendingMillis) { t.status = "SUKSES"; t.sn = serial() }
            trxJson(t)
        }
        "/postpaid/billers" -> billers.map { mapOf("code" to it.code, "name" to it.name, "admin" to it.admin) }
        "/postpaid/inquiry" -> {
            val b = billers.firstOrNull { it.code == req.s("code") } ?: refuse("20", "Jenis tagihan tidak ditemukan")
            val no = req.s("hp")
            if (!no.all(Char::isDigit) || no.length < b.minLength) refuse("14", "Nomor pelanggan ${b.name} minimal ${b.minLength} digit")
            val period = YearMonth.now().minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"))
            if ("${b.code}|$no|$period" in paid) refuse("34", "Tagihan $no periode $period sudah lunas")
            val nominal = 25_000.0 + no.fold(7) { h, c -> (h * 31 + (c - '0')) % 4_751 } * 100
            Bill("INQ${serial()}", b, no, "PELANGGAN ${no.takeLast(4)}", period, nominal).also { bills[it.trId] = it }.let(::billJson)
        }
        "/postpaid/pay" -> {
            val b = bills[req.s("tr_id")] ?: refuse("30", "Inquiry ${req.s("tr_id")} tidak ditemukan, cek tagihan dulu")
            if (b.status == "SUKSES" || "${b.biller.code}|${b.no}|${b.period}" in paid) refuse("34", "Tagihan ${b.no} periode ${b.period} sudah lunas")
            if (balance < b.nominal + b.biller.admin) refuse("17", "Saldo deposit tidak cukup")
            balance -= b.nominal + b.biller.admin
            paid += "${b.biller.code}|${b.no}|${b.period}"
            b.status = "SUKSES"; b.sn = serial()
            billJson(b)
        }
        else -> refuse("404", "Perintah $path tidak dikenal")
    }

    /** Serves the provider's commands on 127.0.0.1:[port] (0: a free port, see `address.port`). */
    fun start(port: Int = 0): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex ->
            val answer = try {
                if (ex.requestHeaders.getFirst("X-Api-Key") != key) refuse("41", "API key tidak valid")
                val req = runCatching { PpobJson.parse(String(ex.requestBody.readBytes())) as Map<*, *> }.getOrElse { refuse("40", "Permintaan tidak valid") }
                mapOf("rc" to "00", "message" to "SUCCESS", "data" to synchronized(this@PpobServer) { handle(ex.requestURI.path, req) })
            } catch (e: Refused) { mapOf("rc" to e.rc, "message" to e.message) }
            val body = PpobJson.write(answer).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
}

fun main() {
    val session = SessionManager.getInstance()
    val port = URI(session.getPpobBaseUrl()).port.takeIf { it > 0 } ?: 8788
    val key = System.getProperty("ppob.key") ?: session.getIakApiKey() ?: "demo-key"
    PpobServer(key).start(port)
    println("PPOB provider stand-in on http://127.0.0.1:$port/ (API key: $key, saldo Rp 1.000.000)")
}
