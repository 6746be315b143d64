// Stand-in for the OLAP server's cube tools (kd.bos.olapServer2 can't be had), on the stand-in's cube folders.
package kd.bos.olapServer2.tools

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.server.Cube
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession

class CubeTool {
    /** Sets every measure value of the cube's cells to null. */
    fun databaseDesensitization(cubePath: String) {
        val cube = Cube(File(cubePath))
        cube.cells.values.forEach { cell ->
            (cube.measures + cell.keys.filter { it !in cube.dimensions }).forEach { cell[it] = null }
        }
        cube.save()
    }

    /** Turns metadata.mmf into metadata.json. */
    fun downgradeMetadata(cubePath: String) {
        if (!File(cubePath, "metadata.mmf").exists()) {
            throw FileNotFoundException(File(cubePath, "metadata.mmf").path)
        }
        Cube(File(cubePath)).save(jsonMetadata = true)
    }

    /** Recovers the backup file (when given) into targetPath, then replays the transaction logs. */
    fun transactionLogRedo(targetPath: String, cubeName: String, backupFilePath: String, transactionLogPath: String) {
        val server = OlapServer(targetPath, ReplicationContext(0, ""))
        val session = OlapSession(cubeName)
        if (backupFilePath.isNotEmpty()) {
            val cmd = RecoveryCommandInfo().apply { this.cubeName = cubeName }
            FileInputStream(backupFilePath).use { server.recovery(cmd, session, it) }
        }
        File(transactionLogPath).listFiles { f -> f.name.startsWith("transaction") }!!
            .sortedWith(compareBy({ it.name == "transaction.log" }, { it.name }))
            .forEach { server.redo(it, session) }
    }

    /** Replays each cube's own transaction.log into targetPath; restored cubes are left out. */
    fun totalTransactionLogRedo(sourcePath: String, targetPath: String) {
        val server = OlapServer(targetPath, ReplicationContext(0, ""))
        File(sourcePath).listFiles()!!
            .filter { File(it, "transaction.log").exists() && !File(it, "restored").exists() }
            .forEach { server.redo(File(it, "transaction.log"), OlapSession(it.name)) }
    }
}
