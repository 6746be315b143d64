// Stand-in for the OLAP server process (kd.bos.olapServer2 can't be had): serves one database folder of the
// stand-in over HTTP on 127.0.0.1, with its replication status and health reports kept in memory.
package kd.bos.olapServer2.server

import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.replication.ReplicationContext

object OlapHttpServer {
    @JvmStatic
    fun main(args: Array<String>) {
        start(args[0].toInt(), args[1], args[2])
        println("OLAP server stand-in (${args[2]}) serves ${args[1]} on 127.0.0.1:${args[0]}")
    }

    fun start(port: Int, databaseFolder: String, replicationStatus: String): HttpServer {
        val olapServer = OlapServer(databaseFolder, ReplicationContext(0, ""))
        val reports = LinkedHashMap<String, ObjectNode>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.trim('/').split('/')
            val tag = exchange.requestURI.query?.substringAfter('=')
            val body = exchange.requestBody.readBytes()
            fun ObjectNode.hasTag() = this["tags"]?.any { it.asText() == tag } == true
            val (status, answer) = try {
                200 to synchronized(reports) {
                    when {
                        path == listOf("replicationStatus") -> replicationStatus
                        path == listOf("cubes") ->
                            stubMapper.writeValueAsString(olapServer.root.listFiles { f -> f.isDirectory }!!.map { it.name }.sorted())
                        path.size == 2 && path[0] == "cubes" ->
                            stubMapper.writeValueAsString(Cube(File(olapServer.root, path[1])).metadataJson())
                        path.size == 3 && path[0] == "cubes" && path[2] == "select" ->
                            olapServer.select(stubMapper.readValue(body, SelectCommandInfo::class.java), OlapSession(path[1])).joinToString("\n")
                        path == listOf("healthReports") && exchange.requestMethod == "POST" -> {
                            val report = stubMapper.readTree(body) as ObjectNode
                            reports[report["id"].asText()] = report
                            ""
                        }
                        path == listOf("healthReports") -> stubMapper.writeValueAsString(reports.values.filter { !it.hasTag() })
                        path == listOf("healthReports", "solve") -> {
                            reports.values.removeIf { it.hasTag() }
                            ""
                        }
                        else -> throw IllegalArgumentException("no such resource: ${exchange.requestURI}")
                    }
                }
            } catch (ex: Exception) {
                500 to (ex.message ?: ex.toString())
            }
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(answer.toByteArray(Charsets.UTF_8)) }
        }
        server.start()
        return server
    }
}
