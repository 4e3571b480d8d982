/*
 * Talks to a PPOB provider over HTTP. Requests are Maps written to JSON by PpobJson and POSTed by
 * mopulCall, using the key and base URL from SessionManager. The answer's data field comes back as
 * nested Maps, Lists, Strings, Doubles, Booleans and nulls. The prepaid and postpaid repositories
 * cast that data to the shape each path returns and read fields with str and num, so an absent
 * field becomes an empty string or 0.0 rather than failing. A refusal, an unreachable provider or
 * an unreadable answer reaches the caller as an exception.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.MopulTrxModel
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Minimal JSON for the PPOB provider's messages: objects, arrays, strings, numbers, booleans and null. */
object PpobJson {
    /**
     * Strings are handled last, after the Map and Iterable cases, so any other value becomes a
     * quoted string, and so do map keys, which are turned into strings first. The backslash is
     * escaped before the quote, so the backslashes added for quotes are not doubled.
     */
    fun write(v: Any?): String = when (v) {
        null -> "null"
        is Number, is Boolean -> v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { write(it.key.toString()) + ":" + write(it.value) }
        is Iterable<*> -> v.joinToString(",", "[", "]") { write(it) }
        else -> "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\""
    }

    /**
     * After the top value only whitespace may follow, so "{} x" fails the check. An empty or
     * cut-off text throws an index error from the reader.
     */
    fun parse(s: String): Any? = Reader(s).run { value().also { ws(); require(i == s.length) { "JSON tidak valid" } } }

    private class Reader(val s: String) {
        var i = 0
        fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun value(): Any? {
            ws()
            return when (s[i]) {
                '{' -> items('}') { val k = str(); ws(); require(s[i++] == ':'); k to value() }.toMap()
                '[' -> items(']') { value() }
                '"' -> str()
                else -> {
                    val start = i
                    while (i < s.length && s[i] !in ",}] \t\r\n") i++
                    when (val w = s.substring(start, i)) { "true" -> true; "false" -> false; "null" -> null; else -> w.toDouble() }
                }
            }
        }
        fun <T> items(end: Char, item: () -> T): List<T> {
            val out = mutableListOf<T>()
            i++; ws()
            if (s[i] == end) { i++; return out }
            // Each pass reads one item and then consumes the next character, looping while it is a
            // comma. For [1,2] that is 1, then ',', then 2, then ']'; the check below needs that
            // last consumed character to be the closing bracket.
            do { ws(); out += item(); ws() } while (s[i++] == ',')
            require(s[i - 1] == end) { "JSON tidak valid" }
            return out
        }
        fun str(): String {
            require(s[i++] == '"') { "JSON tidak valid" }
            val b = StringBuilder()
            while (s[i] != '"') {
                val c = s[i++]
                if (c != '\\') { b.append(c); continue }
                // Only n, r and t are translated. Any other escaped character, such as \" or \\,
                // is appended as itself, and u turns the next four hex digits into one UTF-16
                // unit.
                when (val e = s[i++]) {
                    'n' -> b.append('\n'); 'r' -> b.append('\r'); 't' -> b.append('\t')
                    'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                    else -> b.append(e)
                }
            }
            i++
            return b.toString()
        }
    }
}

internal fun Map<*, *>.str(k: String) = this[k]?.toString() ?: ""
/**
 * Only parsed numbers are Number here, so a price sent as the string "1500" reads as 0.0, the same
 * as a missing key.
 */
internal fun Map<*, *>.num(k: String) = (this[k] as? Number)?.toDouble() ?: 0.0

private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

/**
 * One call to the PPOB provider at the `ppobBaseUrl` setting, with the IAK key: POSTs [body] as JSON to [path]
 * and returns the answer's `data`. A refusal (rc other than "00") or an unreachable provider throws with its message.
 */
private suspend fun mopulCall(path: String, body: Map<String, Any?> = emptyMap()): Any? = withContext(Dispatchers.IO) {
    val session = SessionManager.getInstance()
    val key = session.getIakApiKey() ?: error("API key PPOB (IAK) belum diisi di Pengaturan")
    // trimEnd drops a trailing slash from the setting, so joining it with a path that starts with
    // "/" leaves a single slash.
    val url = session.getPpobBaseUrl().trimEnd('/') + path
    val req = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30))
        .header("Content-Type", "application/json").header("X-Api-Key", key)
        .POST(HttpRequest.BodyPublishers.ofString(PpobJson.write(body))).build()
    // HttpTimeoutException from the 30 s request limit is an IOException too, so a slow provider
    // gets the same message as an unreachable one.
    val res = try { http.send(req, HttpResponse.BodyHandlers.ofString()) } catch (e: IOException) { error("Provider PPOB tidak dapat dihubungi ($url)") }
    // The HTTP status is not checked on its own: any body that parses to a JSON object goes on.
    // runCatching turns a parse failure, or an answer that is not an object, into this error.
    val json = runCatching { PpobJson.parse(res.body()) as Map<*, *> }.getOrNull() ?: error("Jawaban provider PPOB tidak dikenali (HTTP ${res.statusCode()})")
    // rc must be the string "00"; a numeric rc would parse as 0.0 and count as a refusal.
    if (json["rc"] != "00") error(json.str("message").ifBlank { "Ditolak provider PPOB (rc ${json["rc"]})" })
    json["data"]
}

private fun trx(d: Map<*, *>) = MopulTrxModel(
    d.str("ref_id"), d.str("customer_id"), d.str("product_code"), d.num("price"), d.str("status"), d.str("sn"),
    d.str("date"), d.num("balance"), d.str("message")
)

/** Prepaid PPOB (pulsa): balance, price list per operator, top-up and its status. */
class MopulPrepaidRepository {
    suspend fun getBalance(): Double = (mopulCall("/prepaid/balance") as Map<*, *>).num("balance")

    /** The operator's products (all operators when [operator] is blank). */
    suspend fun getPriceList(operator: String = ""): List<MopulPrepaidModel> =
        (mopulCall("/prepaid/pricelist", mapOf("operator" to operator)) as List<*>).map {
            val m = it as Map<*, *>
            MopulPrepaidModel(m.str("product_code"), m.str("product_description"), m.num("product_price"), m.str("operator"))
        }

    /** Buys [kode] for the number [tujuan] under our reference [refId]; usually answered PENDING. */
    suspend fun topUp(refId: String, tujuan: String, kode: String): MopulTrxModel =
        trx(mopulCall("/prepaid/topup", mapOf("ref_id" to refId, "customer_id" to tujuan, "product_code" to kode)) as Map<*, *>)

    suspend fun checkStatus(refId: String): MopulTrxModel = trx(mopulCall("/prepaid/status", mapOf("ref_id" to refId)) as Map<*, *>)
}

/** Postpaid PPOB (bills): billers, inquiry of a customer's bill, payment. */
class MopulPostpaidRepository {
    private fun bill(d: Map<*, *>) = MopulPostpaidModel(
        d.str("code"), d.str("name"), d.num("nominal"), d.num("admin"), d.str("hp"), d.str("tr_name"), d.str("period"),
        d.str("tr_id"), d.str("status"), d.str("sn"), d.num("balance")
    )

    suspend fun getBillers(): List<MopulPostpaidModel> = (mopulCall("/postpaid/billers") as List<*>).map { bill(it as Map<*, *>) }

    suspend fun inquiry(kode: String, noPelanggan: String): MopulPostpaidModel =
        bill(mopulCall("/postpaid/inquiry", mapOf("code" to kode, "hp" to noPelanggan)) as Map<*, *>)

    suspend fun pay(trId: String): MopulPostpaidModel = bill(mopulCall("/postpaid/pay", mapOf("tr_id" to trId)) as Map<*, *>)
}
