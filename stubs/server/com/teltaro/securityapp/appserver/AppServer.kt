// Stand-in for the app's server, which is not in this repo: the REST endpoints that the app calls
// and Socket.IO, on one port, as the app reaches them at http://app-server.example:3010/.
// It reads its tamans, users, notices and blacklisted addresses from a JSON data file and keeps
// every change in memory. Every endpoint answers a JSON array of the app's Model fields.
package com.teltaro.securityapp.appserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.JettyWebSocketHandler
import io.socket.socketio.server.SocketIoNamespace
import io.socket.socketio.server.SocketIoServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter
import org.json.JSONObject

/**
 * Serves on 127.0.0.1:[port] until closed. The data file is the system property appserver.data,
 * or stubs/server/appserver-data.json; images (the users' imageUrl) are served from its folder.
 */
class AppServer(
    dataFile: File = File(System.getProperty("appserver.data", "stubs/server/appserver-data.json")),
    port: Int = 3010
) : Closeable {

    val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    /** The paths asked for, in order. */
    val served: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val folder = dataFile.absoluteFile.parentFile
    private val engine = EngineIoServer()
    private val io: SocketIoNamespace = SocketIoServer(engine).namespace("/")
    private val jetty = Server(InetSocketAddress("127.0.0.1", port))

    init {
        val context = ServletContextHandler()
        context.contextPath = "/"
        val polling = ServletHolder(object : HttpServlet() {
            override fun service(request: HttpServletRequest, response: HttpServletResponse) {
                engine.handleRequest(request, response)
            }
        })
        polling.isAsyncSupported = true
        context.addServlet(polling, "/socket.io/*")
        NativeWebSocketServletContainerInitializer.configure(context) { _, container ->
            container.addMapping("/socket.io/*") { _, _ -> JettyWebSocketHandler(engine) }
        }
        WebSocketUpgradeFilter.configure(context)
        context.addServlet(ServletHolder(object : HttpServlet() {
            override fun service(request: HttpServletRequest, response: HttpServletResponse) {
                rest(request, response)
            }
        }), "/")
        jetty.handler = context
        jetty.start()
    }

    private fun rest(request: HttpServletRequest, response: HttpServletResponse) {
        val path = request.requestURI.removePrefix("/")
        served.add(path)
        val image = File(folder, File(path).name)
        if (path.endsWith(".png") && image.isFile) {
            response.contentType = "image/png"
            response.outputStream.write(image.readBytes())
            return
        }
        val answer = answer(path) { name -> request.getParameter(name) ?: "" }
        if (answer == null) {
            response.sendError(404)
            return
        }
        response.contentType = "application/json;charset=utf-8"
        response.writer.write(answer.toString())
    }

    /** The answer of one endpoint to its query parameters, or null for an unknown endpoint. */
    @Synchronized
    fun answer(endpoint: String, parameter: (String) -> String): JsonArray? {
        val out = JsonArray()
        val tamans = data.getAsJsonArray("tamans").map { it.asJsonObject }
        when (endpoint) {
            "getAppVersion" -> out.add(JsonObject().apply { add("newVersion", data["newVersion"]) })
            "getTamanName" -> tamans.forEach { out.add(JsonObject().apply { add("tamanName", it["tamanName"]) }) }
            "getTamanInfoByTamanName" -> tamans.filter { it.text("tamanName") == parameter("tamanName") }.forEach(out::add)
            "getTamanInfoByTamanCode" -> tamans.filter { it.text("tamanCode") == parameter("tamanCode") }.forEach(out::add)
            "getUserInfo" -> user(parameter)?.let(out::add)
            "checkUsernameExist" -> rows("users", parameter("tamanUser"))
                .filter { it.text("username") == parameter("username") }
                .forEach { out.add(JsonObject().apply { add("username", it["username"]) }) }
            "getBlacklistedAddress" -> rows("blacklist", parameter("tamanBlacklist"))
                .filter { it.text("address").equals(parameter("address"), ignoreCase = true) }.forEach(out::add)
            "createUser" -> {
                out.addAll(answer("checkUsernameExist", parameter))
                if (out.size() == 0) {
                    createUser(tamans.first { it.text("tamanUserList") == parameter("tamanUser") }, parameter)
                }
            }
            "getActivatedAlarmQuantity" -> rows("users", parameter("tamanUser"))
                .filter { it["currentAlarm"].asInt == 1 }.forEach(out::add)
            "getAllNotice" -> rows("notices", parameter("tamanNotice")).forEach(out::add)
            "activeAlarm", "deactiveAlarm" -> user(parameter)?.let { user ->
                val activated = endpoint == "activeAlarm"
                user.addProperty("currentAlarm", if (activated) 1 else 0)
                out.add(user)
                val who = JSONObject().put("tamanUser", parameter("tamanUser"))
                    .put("username", parameter("username")).put("password", parameter("password"))
                io.broadcast(null as String?, if (activated) "alarmActivated" else "alarmDeactivated", who)
            }
            "addUsedRecord" -> out.add(store("records", parameter("tamanRecordHistory"), parameter, "name", "address", "time"))
            "sendFcm" -> out.add(store("pushes", parameter("topic"), parameter, "title", "body", "name", "address"))
            else -> return null
        }
        return out
    }

    /** The rows of one table: users, notices and blacklist from the data file; records and pushes kept here. */
    fun rows(kind: String, table: String): List<JsonObject> {
        return array(kind, table).map { it.asJsonObject }
    }

    private fun array(kind: String, table: String): JsonArray {
        val tables = data.getAsJsonObject(kind) ?: JsonObject().also { data.add(kind, it) }
        return tables.getAsJsonArray(table) ?: JsonArray().also { tables.add(table, it) }
    }

    private fun user(parameter: (String) -> String): JsonObject? {
        return rows("users", parameter("tamanUser"))
            .firstOrNull { it.text("username") == parameter("username") && it.text("password") == parameter("password") }
    }

    // A new user has no alarm, is not blocked, and is placed on the taman's map.
    private fun createUser(taman: JsonObject, parameter: (String) -> String) {
        val user = store("users", parameter("tamanUser"), parameter, "name", "username", "password", "address", "code", "phoneNumber")
        user.addProperty("blockStatus", 0)
        user.addProperty("currentAlarm", 0)
        listOf("latitude", "longitude", "imageUrl").forEach { user.add(it, taman[it]) }
    }

    private fun store(kind: String, table: String, parameter: (String) -> String, vararg fields: String): JsonObject {
        val row = JsonObject()
        fields.forEach { row.addProperty(it, parameter(it)) }
        array(kind, table).add(row)
        return row
    }

    private fun JsonObject.text(name: String): String = get(name)?.asString ?: ""

    override fun close() {
        jetty.stop()
    }
}
