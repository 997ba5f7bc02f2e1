/*
 * Stand-in for the app's server, the operator's HTTP API under /appapi/api/, which is not part of
 * this code and can't be had here. It runs in-process on a free loopback port, holds the app's
 * keys, settings and accounts seeded below, and answers the two calls of Utils.ApiPlaceHolder
 * from the JSON body that the app posts and the balances it keeps.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress

class ApiServer {
    class Account(var walletbalance: Long, val demo: Boolean)

    val apikey = "stub-apikey"
    val appkey = "stub-appkey"
    val mid = "7"
    val settings = mapOf(
        "merchantname" to "Matka Results", "upi_id" to "matka@upi", "merchantcode" to "7995",
        "min_deposit" to "500", "max_deposit" to "50000"
    )
    val accounts = mutableMapOf("101" to Account(2500, false), "102" to Account(0, true))

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/appapi/api/") { exchange ->
            val body = Gson().fromJson(InputStreamReader(exchange.requestBody), JsonObject::class.java)
            val answer = when (exchange.requestURI.path.removePrefix("/appapi/api/")) {
                "checkUserAccount" -> checkUserAccount(body)
                "addPoint" -> addPoint(body)
                else -> null
            }
            val bytes = answer.toString().toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun field(body: JsonObject, name: String): String? =
        body.get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun account(body: JsonObject): Account? =
        if (field(body, "apikey") == apikey && field(body, "appkey") == appkey && field(body, "mid") == mid)
            accounts[field(body, "userid")] else null

    private fun answer(status: String, message: String) =
        JsonObject().apply { addProperty("status", status); addProperty("message", message) }

    @Synchronized
    fun checkUserAccount(body: JsonObject): JsonObject {
        val account = account(body) ?: return answer("failed", "Unknown user")
        val user = JsonObject()
        user.addProperty("userid", field(body, "userid"))
        user.addProperty("walletbalance", account.walletbalance.toString())
        user.addProperty("user_demo", if (account.demo) "1" else "0")
        val setting = JsonObject()
        settings.forEach { (name, value) -> setting.addProperty(name, value) }
        val data = JsonObject()
        data.add("0", user)
        data.add("appsetting", JsonObject().apply { add("0", setting) })
        return answer("success", "User found").apply { add("data", data) }
    }

    @Synchronized
    fun addPoint(body: JsonObject): JsonObject {
        val account = account(body) ?: return answer("failed", "Unknown user")
        val amount = field(body, "amount")?.toLongOrNull()
        if (field(body, "trxn_status") != "success" || amount == null || amount <= 0)
            return answer("failed", "Payment not credited")
        account.walletbalance += amount
        return answer("success", "$amount points added to your wallet")
            .apply { addProperty("wallet_balance", account.walletbalance.toString()) }
    }
}
