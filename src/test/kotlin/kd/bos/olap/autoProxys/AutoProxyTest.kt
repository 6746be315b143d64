/*
 * Integration tests for the auto proxy. They start in-process OlapHttpServer instances on free
 * ports with a given replication status and drive them through OlapServerHelper. Each test runs
 * SynchronizationTask, DatabaseComparison, ComparisonTask or OlapAutoProxyMain against those
 * servers and checks the health reports or exception messages that follow. Cubes are written to
 * disk with makeCube before the servers that serve them start. waitFor polls because reports may
 * appear only after a task's execute returns, and every server is stopped after each test.
 */
package kd.bos.olap.autoProxys

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import kd.bos.olap.repairTools.SALES_LOG
import kd.bos.olap.repairTools.makeCube
import kd.bos.olapServer2.server.OlapHttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertDoesNotThrow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory

class AutoProxyTest {
    companion object {
        /** The auto proxy reads conf/autoProxyConf.xml from the folder it starts in: the shipped one. */
        @JvmStatic
        @BeforeAll
        fun shipConf() {
            // Runs once before any test and overwrites the copy in the working folder (the second
            // argument is true), so each run uses the shipped settings.
            File(System.getProperty("basedir"), "conf/autoProxyConf.xml").copyTo(File(System.getProperty("user.dir"), "conf/autoProxyConf.xml"), true)
        }
    }

    @TempDir
    lateinit var tmp: Path
    /**
     * Handed to the tasks, which log through it.
     */
    private val logger = LoggerFactory.getLogger("autoProxyTest")
    private val servers = ArrayList<HttpServer>()

    @AfterEach
    fun stopServers() = servers.forEach { it.stop(0) }

    /** A stand-in OLAP server on a free port, serving its own database folder. */
    private fun server(name: String, status: String): OlapServerHelper {
        // Port 0 lets the system pick a free port. The status string ("Master", "Slave", "Backup",
        // "Starting") is what the proxy's tasks see as the server's replication role.
        val server = OlapHttpServer.start(0, tmp.resolve(name).toString(), status)
        servers.add(server)
        return OlapServerHelper("127.0.0.1:${server.address.port}")
    }

    private fun <T> waitFor(check: () -> T?): T {
        // Polls every 100 ms for up to 15 seconds; fail returns Nothing, so the timeout branch
        // fits the T return type.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            check()?.let { return it }
            Thread.sleep(100)
        }
        return fail("timed out")
    }

    private fun synchronize(server1: OlapServerHelper, server2: OlapServerHelper) =
        SynchronizationTask(SynchronizationTaskConfig(server1.serverIP, server2.serverIP, -1, 0, 0, 300L), logger).execute()

    @Test
    fun startPrintsTheConfigurationAndAMissingKeyFails() {
        val output = ByteArrayOutputStream()
        val oldOut = System.out
        // Captures what main prints, and the finally block restores the real stream even if main
        // throws.
        System.setOut(PrintStream(output, true, "UTF-8"))
        try {
            OlapAutoProxyMain.main(arrayOf())
        } finally {
            System.setOut(oldOut)
        }
        assertTrue(output.toString("UTF-8").contains("SynchronizationTaskConfig(synchronizationServer1=127.0.0.1:9001"))
        assertTrue(output.toString("UTF-8").contains("ComparisonTaskConfig(comparisonServerIP1=127.0.0.1:9001"))

        val conf = tmp.resolve("conf.xml").toFile()
        conf.writeText("<configs><config key=\"serverIP1\" value=\"127.0.0.1:9001\"/></configs>")
        // A configuration holding only serverIP1 makes ConfigReader throw at once, and its message
        // names serverIP2, the first missing key.
        assertEquals("serverIP2 未在配置文件配置", assertThrows(RuntimeException::class.java) { ConfigReader(conf.path) }.message)
    }

    @Test
    fun slaveReportsAreForwardedToTheMaster() {
        val master = server("master", "Master")
        val slave = server("slave", "Slave")
        slave.commitHealthReport(HealthReport("r1", "Sales", "disk low", HealthReportLevel.Warning, 0))
        // A report forwarded on an earlier run, tagged fromOtherServer; after synchronizing it
        // must be gone from the master.
        master.commitHealthReport(HealthReport("FromOtherServer-old", null, "old", HealthReportLevel.Error, hashSetOf("fromOtherServer"), null, 0, null))
        master.commitHealthReport(HealthReport("own", null, "own", HealthReportLevel.Information, 0))

        synchronize(slave, master)
        // No report carries the tag "none", so excluding it lists every report on the master.
        val forwarded = waitFor { master.getHealthReport("none").find { it.id == "FromOtherServer-r1" } }
        assertEquals("FromOtherServer-disk low", forwarded.message)
        assertEquals(setOf("fromOtherServer"), forwarded.tags)
        // The master keeps its own report and gains the forwarded one, while FromOtherServer-old
        // has been removed.
        assertEquals(listOf("own", "FromOtherServer-r1"), master.getHealthReport("none").map { it.id })
        // Excluding fromOtherServer leaves only "own", which shows that the forwarded report
        // carries that tag.
        assertEquals(listOf("own"), master.getHealthReport("fromOtherServer").map { it.id })
    }

    @Test
    fun withoutSlaveTheMasterIsWarnedAndWithoutMasterNothingIsSent() {
        val master = server("master", "Master")
        val slave1 = server("slave1", "Slave")
        val slave2 = server("slave2", "Backup")
        // Slave and Backup with no Master among them; the next pair is a Master with no Slave.
        synchronize(slave1, slave2)
        synchronize(server("other", "Starting"), master)
        waitFor { master.getHealthReport("none").find { it.id == "AutoProxy-SynchronizationTask-NoSlave" } }
        // Gives any stray report half a second to arrive before checking that neither slave
        // received one.
        Thread.sleep(500)
        assertEquals(0, slave1.getHealthReport("none").size + slave2.getHealthReport("none").size)
    }

    /** Two servers with the same cube, one value written 1.5 on the first and 1.50 on the second, then [mutation] on the second. */
    private fun twoServers(mutation: String? = null): Pair<OlapServerHelper, OlapServerHelper> {
        val (db1, db2) = tmp.resolve("db1").toFile() to tmp.resolve("db2").toFile()
        makeCube(db1)
        // 1.5 and 1.50 are the same number written differently, so the comparison must go by
        // value; the first compare below passes.
        makeCube(db2, log = SALES_LOG.replace("1.5]", "1.50]"))
        mutation?.let { makeCube(db2, log = it) }
        // The servers are started only after both databases are on disk.
        return server("db1", "Master") to server("db2", "Slave")
    }

    @Test
    fun comparisonPassesOnEqualServersAndNamesEachDifference() {
        val (server1, server2) = twoServers()
        assertDoesNotThrow { DatabaseComparison(server1, server2).compare() }
        val ips = "(${server1.serverIP}):[%s] (${server2.serverIP}):[%s]"
        val save = "{\"type\":\"save.v1\",\"dimensions\":[\"Year\",\"Org\"],\"measures\":[\"Amount\"]}\n"
        // For example, the first mutation sets 2021/B Amount to 201, so row 2 shows measures
        // before dimensions, as [200,null,"2021","B"] against [201,null,"2021","B"]. The others
        // add a cell (row counts "=2" against ">2"), an Org member (2 against 3) and a measure (2
        // against 3).
        val cases = mapOf(
            "${save}[\"2021\",\"B\",201]\n" to "cube(Sales)第2行数据不一致，" + ips.format("[200,null,\"2021\",\"B\"]", "[201,null,\"2021\",\"B\"]"),
            "${save}[\"2022\",\"B\",1]\n" to "cube(Sales)全查询数据量不一致，" + ips.format("=2行", ">2行"),
            "{\"type\":\"metadata.v1\",\"dimensions\":[{\"name\":\"Org\",\"members\":[\"C\"]}]}" to "维度(Sales@Org)的成员数量不一致，" + ips.format(2, 3),
            "{\"type\":\"metadata.v1\",\"measures\":[{\"name\":\"Total\"}]}" to "cube(Sales)的度量值数量不一致，" + ips.format(2, 3))
        cases.forEach { (mutation, message) ->
            tmp.resolve("db2").toFile().deleteRecursively()
            makeCube(tmp.resolve("db2").toFile())
            makeCube(tmp.resolve("db2").toFile(), log = mutation)
            assertEquals(message, assertThrows(ComparisonException::class.java) { DatabaseComparison(server1, server2).compare() }.message)
        }
        // Adds a second cube to db2, so the cube counts 1 and 2 are what differ.
        makeCube(tmp.resolve("db2").toFile(), "Other")
        assertEquals("cubes数量不一致，" + ips.format(1, 2), assertThrows(ComparisonException::class.java) { DatabaseComparison(server1, server2).compare() }.message)
    }

    @Test
    fun failedComparisonsCommitAnErrorToTheMaster() {
        // Setting Tax to the sum of Amount on db2 makes 2020/A's Tax 101.5 against 1.5, so the
        // first row differs.
        val (server1, server2) = twoServers("{\"type\":\"computing.v1\",\"measure\":\"Tax\",\"sources\":[\"Amount\"]}")
        // Uses 2 attempts, 0 seconds apart; calling execute directly leaves the 86400-second
        // interval unused here.
        ComparisonTask(ComparisonTaskConfig(server1.serverIP, server2.serverIP, -1, 0, 0, 86400L, 2, 0), logger).execute()
        // The error lands on server1, the Master.
        val report = waitFor { server1.getHealthReport("none").find { it.id.startsWith("AutoProxy-ComparisonFailed-") } }
        assertEquals(HealthReportLevel.Error, report.level)
        assertTrue(report.message.startsWith("AutoProxy-ComparisonFailed: cube(Sales)第1行数据不一致"))
    }
}
