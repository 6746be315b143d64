package kd.bos.olap.repairTools

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The old tools (menu 0) run in the working folder, as the tools' rootPath is user.dir. */
class OldToolsTest {
    private val root = File(System.getProperty("user.dir"))
    private val repair = File(root, "repair")
    private val save = "{\"type\":\"save.v1\",\"dimensions\":[\"Year\",\"Org\"],\"measures\":[\"Amount\"]}"

    @BeforeEach
    fun cleanRoot() {
        // The working folder outlives each test, unlike a TempDir, so earlier files must go; a
        // leftover "database" folder would also make the tools refuse to run.
        listOf("backup", "serverLog", "transactionLog", "repair", "database").forEach { File(root, it).deleteRecursively() }
        repair.mkdirs()
    }

    /**
     * For example, oldTool("1", "Y") feeds "0\nSales\n1\nY\n0\n", and the final 0 leaves the menu.
     */
    private fun oldTool(vararg answers: String) = runTools(input = "0\nSales\n" + answers.joinToString("") { "$it\n" } + "0\n")

    /**
     * single fails unless exactly one cell is 2020/A.
     */
    private fun amountOf2020A() = File(repair, "repairOlap/Sales/data.txt").readLines().single { it.contains("\"2020\",\"Org\":\"A\"") }

    private fun zip(zipFile: File, entryName: String, text: String, directory: String = "") = ZipOutputStream(zipFile.outputStream()).use {
        // An optional folder entry, with the file then placed inside it.
        if (directory.isNotEmpty()) it.putNextEntry(ZipEntry("$directory/"))
        it.putNextEntry(ZipEntry(if (directory.isEmpty()) entryName else "$directory/$entryName"))
        it.write(text.toByteArray())
    }

    @Test
    fun argumentsAreCheckedAndTheDatabaseFolderIsGuarded() {
        // Every one of these is refused. "function:backup" lacks the dash, "-function" lacks the
        // colon, "-function:" has an empty value, and the last pair uses a slash.
        listOf(arrayOf("function:backup"), arrayOf("-function"), arrayOf("-function:"), arrayOf("-cube:Sales"),
            arrayOf("-function:backup", "/function:recovery")).forEach {
            assertThrows(UnsupportedOperationException::class.java) { CommandLineParser(it) }
        }
        File(root, "database").mkdirs()
        // A database folder in the working folder blocks the tools unless
        // -allowRunWithDatabase:true is given.
        assertTrue(runTools().contains("请不要在数据库所在目录运行"))
        assertTrue(runTools("-allowRunWithDatabase:true").contains("欢迎使用"))
    }

    @Test
    fun restoreTakesTheNewestBackupThatWorks() {
        makeCube(File(root, "database"))
        val backups = File(root, "backup/Sales").apply { mkdirs() }
        CubeRebuild(File(root, "database").path, "Sales").use { it.backup(File(backups, "Sales-20200101000000.backup")) }
        // The newer backup is broken, so restore must try it first, fail, and fall back to the
        // 2020 one.
        File(backups, "Sales-20210101000000.backup").writeText("broken")
        File(root, "database").deleteRecursively()

        val output = oldTool("1", "Y")
        // The failure message must appear, at index 0 or later, and before the success message.
        assertTrue(output.indexOf("还原失败") in 0 until output.indexOf("还原成功"))
        assertEquals(SALES_DATA, File(repair, "repairOlap/Sales/data.txt").readText())
    }

    @Test
    fun logsSinceTheDateAreUnzippedAndTheLiveLogsCopied() {
        File(root, "serverLog").mkdirs()
        File(root, "transactionLog").mkdirs()
        zip(File(root, "serverLog/olap_server_2020-03-13.zip"), "olap_server_2020-03-13.0.log", "new")
        zip(File(root, "serverLog/olap_server_2020-03-01.zip"), "olap_server_2020-03-01.0.log", "old")
        zip(File(root, "transactionLog/transaction_2020-03-13.zip"), "transaction_2020-03-13.0.log", "log", "logs")
        File(root, "serverLog/olap_server.log").writeText("live")
        File(root, "transactionLog/transaction.log").writeText("live log")

        // Since 2020-03-10, the 03-13 archives are unzipped, keeping their "logs" folder, and the
        // 03-01 one is skipped; the live logs are copied as they are.
        oldTool("2", "2020-03-10")
        assertEquals(setOf("olap_server_2020-03-13.0.log", "olap_server.log", "logs", "transaction.log", "repairOlap"),
            repair.list()!!.toSet())
        assertEquals("log", File(repair, "logs/transaction_2020-03-13.0.log").readText())
        assertEquals("live log", File(repair, "transaction.log").readText())
    }

    @Test
    fun checkFindsBrokenSaveRowsAllOrTheFirst() {
        File(repair, "transaction_2020-03-13.0.log").writeText("$SALES_LOG$save\n[\"2020\",\"A\",1\n\n")
        File(repair, "transaction.log").writeText("$save\n[\"2020\",\"B\"\n\n")
        // Y lists every broken row in every file; N stops at the first.
        val all = oldTool("3", "Y")
        assertTrue(all.contains("transaction_2020-03-13.0.log : 8 : [\"2020\",\"A\",1"))
        assertTrue(all.contains("transaction.log : 2 : [\"2020\",\"B\""))
        val first = oldTool("3", "N")
        assertTrue(first.contains("transaction_2020-03-13.0.log : 8 :"))
        assertFalse(first.contains("transaction.log : 2 :"))

        File(repair, "transaction_2020-03-13.0.log").writeText(SALES_LOG)
        File(repair, "transaction.log").delete()
        // With only the intact log left, it reports that the transaction log is not damaged.
        assertTrue(oldTool("3", "Y").contains("transaction 日志未损坏"))
    }

    @Test
    fun searchFindsTheServerLogCommandInTheTransactionLogs() {
        File(repair, "olap_server_2020-03-13.0.log").writeText(
            "2020-03-13 10:00:00 start\n2020-03-13 10:00:01 INFO [http] HttpWriteCommandExecutor - Sales $save\n")
        File(repair, "transaction_2020-03-12.0.log").writeText("$save\n")
        File(repair, "transaction_2020-03-13.0.log").writeText("$SALES_LOG$save\n[\"2020\",\"A\",1]\n\n")
        val output = oldTool("4", "olap_server_2020-03-13.0.log 2")
        assertTrue(output.contains("在文件 transaction_2020-03-13.0.log 第 7 行匹配到该命令"))
        assertTrue(output.contains("总共搜索到 1 个匹配结果"))
        assertTrue(oldTool("4", "olap_server_2020-03-13.0.log 1").contains("该行的命令有问题"))
    }

    @Test
    fun executeReplaysFromFileToFileInNumericOrder() {
        // The file .2 must run before .10, in numeric order, not text order. Amount 10 shows .10
        // ran last and that transaction.log, with 99, was not replayed.
        File(repair, "transaction_2020-03-13.2.log").writeText("$SALES_LOG$save\n[\"2020\",\"A\",2]\n\n")
        File(repair, "transaction_2020-03-13.10.log").writeText("$save\n[\"2020\",\"A\",10]\n\n")
        File(repair, "transaction.log").writeText("$save\n[\"2020\",\"A\",99]\n\n")
        oldTool("5", "transaction_2020-03-13.2.log -1 transaction_2020-03-13.10.log -1 100")
        assertTrue(amountOf2020A().contains("\"Amount\":10,"))
    }

    @Test
    fun executeRunsTheEndLineToo() {
        File(repair, "transaction_2020-03-13.0.log").writeText("$SALES_LOG$save\n[\"2020\",\"A\",2]\n\n$save\n[\"2020\",\"A\",3]\n\n")
        val output = oldTool("5", "transaction_2020-03-13.0.log -1 transaction_2020-03-13.0.log 7 100")
        assertTrue(amountOf2020A().contains("\"Amount\":2,"))
        assertTrue(output.contains("已完成执行 1 - 7 行"))
    }
}
