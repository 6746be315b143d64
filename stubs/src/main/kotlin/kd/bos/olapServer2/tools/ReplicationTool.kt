// Stand-in for the OLAP server's replication tools (kd.bos.olapServer2 can't be had): lsn.control, redo logs and
// whole-database backups in the stand-in's own formats.
package kd.bos.olapServer2.tools

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class ReplicationTool {
    /** recoveryStartLSN and recoveryEndLSN, or null when the file is missing. */
    fun readLSNControl(path: String): Pair<Long, Long>? {
        if (!File(path).exists()) return null
        return DataInputStream(FileInputStream(path)).use { Pair(it.readLong(), it.readLong()) }
    }

    fun updateLSNControl(path: String, recoveryStartLSN: Long, recoveryEndLSN: Long) {
        DataOutputStream(FileOutputStream(path)).use {
            it.writeLong(recoveryStartLSN)
            it.writeLong(recoveryEndLSN)
        }
    }

    /** Writes "lsn text" for each redo record (long lsn, int length, UTF-8 bytes) with startLSN <= lsn <= endLSN. */
    fun parseRedo(startLSN: Long, endLSN: Long, redoPath: String, parseFilePath: String) {
        File(parseFilePath).bufferedWriter().use { out ->
            File(redoPath).listFiles()!!.filter { it.isFile }.sortedBy { it.name }.forEach { file ->
                DataInputStream(file.inputStream().buffered()).use { input ->
                    while (input.available() > 0) {
                        val lsn = input.readLong()
                        val text = String(ByteArray(input.readInt()).also { input.readFully(it) }, Charsets.UTF_8)
                        if (lsn in startLSN..endLSN) out.write("$lsn $text\n")
                    }
                }
            }
        }
    }

    /** Zips the database folder into backupPath/database-yyyyMMddHHmmss.backup. */
    fun totalBackup(databasePath: String, backupPath: String) {
        val database = File(databasePath)
        val backupFile = File(backupPath, "database-" + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + ".backup")
        backupFile.parentFile.mkdirs()
        ZipOutputStream(FileOutputStream(backupFile)).use { zip ->
            database.walkTopDown().filter { it.isFile }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(database).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    fun totalRecovery(backupFile: String, databasePath: String) {
        ZipInputStream(FileInputStream(backupFile)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val file = File(databasePath, entry.name)
                file.parentFile.mkdirs()
                file.outputStream().use { zip.copyTo(it) }
            }
        }
    }
}
