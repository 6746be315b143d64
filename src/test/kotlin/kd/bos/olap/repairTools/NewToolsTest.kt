/*
 * Drives the repair tools' command-line functions end to end. runTools passes "-function:" and
 * comma-separated "-functionParameters:" arguments and feeds standard input, and each test checks
 * the files left in a temporary folder. Cubes come from makeCube or from CubeRebuild replaying
 * SALES_LOG, and SALES_DATA is the data.txt such a cube is expected to hold. Functions that ask Y
 * or N are run with both answers to show that only Y changes anything.
 */
package kd.bos.olap.repairTools

import java.io.DataOutputStream
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NewToolsTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Only resolves the path; it creates nothing.
     */
    private fun dir(name: String) = tmp.resolve(name).toFile()

    private fun dataOf(cube: File) = File(cube, "data.txt").readText()

    @Test
    fun backupThenRecoveryGivesTheSameCube() {
        makeCube(dir("db"))
        // The parameters are the cube, the database folder and the backup folder.
        runTools("-function:backup", "-functionParameters:Sales,${dir("db")},${dir("bk")}")
        // single() fails unless the backup run left exactly one file.
        val backup = dir("bk").listFiles()!!.single()
        assertTrue(backup.name.matches(Regex("Sales-\\d{14}\\.backup")))

        runTools("-function:recovery", "-functionParameters:Sales,${dir("db2")},$backup")
        assertEquals(SALES_DATA, dataOf(dir("db2/Sales")))
        // Recovery must give a byte-identical metadata.mmf, not just equal data.
        assertArrayEquals(File(dir("db/Sales"), "metadata.mmf").readBytes(), File(dir("db2/Sales"), "metadata.mmf").readBytes())
    }

    @Test
    fun transactionLogRedoReplaysTheLiveLogLastWithAndWithoutBackup() {
        makeCube(dir("db"))
        val backup = File(tmp.toFile(), "Sales.backup")
        CubeRebuild(dir("db").path, "Sales").use { it.backup(backup) }
        // A save that sets 2020/A Amount to 9; the blank line ends its rows.
        val lastSave = "{\"type\":\"save.v1\",\"dimensions\":[\"Year\",\"Org\"],\"measures\":[\"Amount\"]}\n[\"2020\",\"A\",9]\n\n"
        dir("logs").mkdirs()
        File(dir("logs"), "transaction.log").writeText(lastSave)
        // With a backup, the cube starts from the backup's SALES_DATA state, and the live log then
        // sets Amount to 9.
        runTools("-function:transactionLogRedo", "-functionParameters:Sales,${dir("t1")},${dir("logs")},$backup")

        File(dir("logs"), "transaction_2020-01-01.0.log").writeText(SALES_LOG)
        // The empty fourth parameter means no backup. The dated log rebuilds the cube, and its
        // computing step gives 101.5, before transaction.log sets 9, so the result only matches if
        // the live log is replayed last.
        runTools("-function:transactionLogRedo", "-functionParameters:Sales,${dir("t2")},${dir("logs")},")

        // 2020/A ends at Amount 9 while Tax stays 1.5.
        val expected = SALES_DATA.replace("\"Amount\":101.5", "\"Amount\":9")
        assertEquals(expected, dataOf(dir("t1/Sales")))
        assertTrue(File(dir("t1/Sales"), "restored").exists())
        assertEquals(expected, dataOf(dir("t2/Sales")))
    }

    @Test
    fun totalBackupThenTotalRecoveryGivesTheSameFiles() {
        makeCube(dir("db"))
        makeCube(dir("db"), "Other")
        runTools("-function:totalBackup", "-functionParameters:${dir("db")},${dir("bk")}")
        val backup = dir("bk").listFiles()!!.single()
        assertTrue(backup.name.matches(Regex("database-\\d{14}\\.backup")))

        runTools("-function:totalRecovery", "-functionParameters:$backup,${dir("db2")}")
        val files = { root: File -> root.walkTopDown().filter { it.isFile }.associate { it.relativeTo(root).path to it.readText() } }
        // Two cubes give 6 files in all, so the comparison below cannot pass on empty folders.
        assertEquals(6, files(dir("db")).size)
        assertEquals(files(dir("db")), files(dir("db2")))
    }

    @Test
    fun downgradeTurnsMmfIntoJsonAndGoesOnPastAFailingCube() {
        makeCube(dir("db"))
        makeCube(dir("db"), "Other")
        runTools("-function:singleDatabaseDowngradeMetadata", "-functionParameters:${dir("db/Sales")}")
        assertFalse(File(dir("db/Sales"), "metadata.mmf").exists())
        // Measures and dimensions keep their order, and members are listed in full.
        assertEquals("{\"measures\":[{\"name\":\"Amount\"},{\"name\":\"Tax\"}],\"dimensions\":[{\"name\":\"Year\",\"members\":[\"2020\",\"2021\"]},{\"name\":\"Org\",\"members\":[\"A\",\"B\"]}]}",
            File(dir("db/Sales"), "metadata.json").readText())

        // Answering N cancels the run.
        assertTrue(runTools("-function:allDatabaseDowngradeMetadata", "-functionParameters:${dir("db")}", input = "N\n").contains("取消执行"))
        assertTrue(runTools("-function:allDatabaseDowngradeMetadata", "-functionParameters:${dir("nowhere")}", input = "Y\n").contains("未能找到目录"))
        // Both earlier runs, the cancelled one and the one on a missing folder, left Other
        // untouched.
        assertTrue(File(dir("db/Other"), "metadata.mmf").exists())
        val output = runTools("-function:allDatabaseDowngradeMetadata", "-functionParameters:${dir("db")}", input = "Y\n")
        // Sales was already downgraded, so it reports a problem, yet the run goes on and Other is
        // still converted with its data intact.
        assertTrue(output.contains("数据库 Sales 元数据降级过程中出现问题"))
        assertTrue(File(dir("db/Other"), "metadata.json").exists())
        assertEquals(SALES_DATA, dataOf(dir("db/Other")))
    }

    @Test
    fun lsnControlIsWrittenAndReadBack() {
        val control = File(tmp.toFile(), "lsn.control")
        // The parameters are the control file, recoveryStartLSN and recoveryEndLSN.
        runTools("-function:updateLSNControl", "-functionParameters:$control,5,9")
        assertTrue(runTools("-function:readLSNControl", "-functionParameters:$control").contains("recoveryStartLSN = 5, recoveryEndLSN = 9"))
        assertTrue(runTools("-function:readLSNControl", "-functionParameters:${dir("none")}").contains("未能找到 control 文件"))

        // The menu path "1", "9" updates the control file; "abc" is refused as a number, and "0"
        // leaves.
        val output = runTools(input = "1\n9\n$control\nabc\n0\n")
        assertTrue(output.contains("输入有误，不能为转为数值类型"))
        // Reading back through the menu still gives 5 and 9, so the refused entry changed nothing.
        assertTrue(runTools(input = "1\n8\n$control\n0\n").contains("recoveryStartLSN = 5, recoveryEndLSN = 9"))
    }

    @Test
    fun parseRedoWritesOnlyTheRecordsInTheRange() {
        dir("redo").mkdirs()
        // Each record is an 8-byte LSN, a 4-byte length and the text bytes, split over two files.
        listOf("redo.0" to listOf(1L to "one", 2L to "two"), "redo.1" to listOf(3L to "three", 4L to "four")).forEach { (name, records) ->
            DataOutputStream(File(dir("redo"), name).outputStream()).use { out ->
                records.forEach { (lsn, text) ->
                    out.writeLong(lsn)
                    out.writeInt(text.toByteArray().size)
                    out.write(text.toByteArray())
                }
            }
        }
        val parsed = File(tmp.toFile(), "redo.txt")
        runTools("-function:parseRedo", "-functionParameters:${dir("redo")},$parsed,2,3")
        // The range 2 to 3 includes both ends and spans both files: LSN 2 comes from redo.0 and 3
        // from redo.1.
        assertEquals("2 two\n3 three\n", parsed.readText())
    }

    @Test
    fun desensitizationNullsEveryMeasureOnlyAfterY() {
        makeCube(dir("db"))
        runTools("-function:databaseDesensitization", "-functionParameters:${dir("db/Sales")}", input = "N\n")
        assertEquals(SALES_DATA, dataOf(dir("db/Sales")))
        runTools("-function:databaseDesensitization", "-functionParameters:${dir("db/Sales")}", input = "Y\n")
        // Every measure becomes null while the dimension members stay.
        assertEquals("{\"Year\":\"2020\",\"Org\":\"A\",\"Amount\":null,\"Tax\":null}\n{\"Year\":\"2021\",\"Org\":\"B\",\"Amount\":null,\"Tax\":null}\n",
            dataOf(dir("db/Sales")))
    }

    @Test
    fun totalTransactionLogRedoLeavesRestoredCubesOut() {
        makeCube(dir("db"))
        val backup = File(tmp.toFile(), "Sales.backup")
        CubeRebuild(dir("db").path, "Sales").use { it.backup(backup) }
        // Restores the backup as a second cube, "Restored", and then changes it further.
        runTools("-function:recovery", "-functionParameters:Restored,${dir("db")},$backup")
        makeCube(dir("db"), "Restored", "{\"type\":\"computing.v1\",\"measure\":\"Tax\",\"sources\":[\"Amount\"]}\n")

        runTools("-function:totalTransactionLogRedo", "-functionParameters:${dir("db")},${dir("target")}")
        // Only Sales is redone; the cube that came from a recovery is left out of the target.
        assertEquals(listOf("Sales"), dir("target").list()!!.toList())
        assertEquals(SALES_DATA, dataOf(dir("target/Sales")))
    }

    @Test
    fun checkBitMapReportsMembersThatTheMetadataLacks() {
        makeCube(dir("db"))
        makeCube(dir("db"), "Bad")
        // Adds a cell whose Year, 2022, is not among the cube's members.
        File(dir("db/Bad"), "data.txt").appendText("{\"Year\":\"2022\",\"Org\":\"A\",\"Amount\":1}\n")
        val output = runTools("-function:checkBitMap", "-functionParameters:${dir("db")}")
        assertTrue(output.contains("cube Bad, dimension Year: member 2022 is used by cells but not declared"))
        // A cube with an undeclared member gets no "agree" line.
        assertFalse(output.contains("cube Bad: virtual and actual bitmaps agree"))
        assertTrue(output.contains("cube Sales: virtual and actual bitmaps agree"))
    }
}
