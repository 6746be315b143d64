/*
 * Restores and rebuilds an OLAP cube through a local OlapServer and one session bound to the cube
 * name. Backup and recovery stream a file through the server, using a JSON command built in place.
 * rebuildCubeByLog reads a command log line by line, turns each line into a CommandInfo with
 * JsonHelper's mapper and hands it to the compute, save or metadata call. The server is opened in
 * the constructor and must be released through close, for example by using the instance in a use
 * block.
 */
package kd.bos.olap.repairTools

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.StringReader

import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession

class CubeRebuild(private val olapPath: String, private val cubeName: String) : Closeable {
    private val emptyContext = ReplicationContext(0, "")

    private val olapServer = OlapServer(olapPath, replicationContext = emptyContext)

    private val session: OlapSession = OlapSession(cubeName)

    /**恢复Cube备份的数据 */
    fun recovery(backupFile: File) {
        val txtRecovery = "{\"type\":\"recovery.v1\",\"cubeName\":\"$cubeName\",\"source\":{\"type\":\"direct.v1\"}}"
        val cmdRecovery = JsonHelper.mapper.readValue(txtRecovery, RecoveryCommandInfo::class.java)

        // use closes the stream even when the server's recovery throws.
        FileInputStream(backupFile).use { stream ->
            olapServer.recovery(cmdRecovery, session, stream)
        }
    }

    /**备份Cube到文件 */
    fun backup(backupFile: File) {
        val txtBackup = "{\"type\":\"backup.v1\",\"target\":{\"type\":\"direct.v1\"}}"
        val cmdBackup = JsonHelper.mapper.readValue(txtBackup, BackupCommandInfo::class.java)

        FileOutputStream(backupFile).use { stream ->
            olapServer.backup(cmdBackup, session, stream)
        }
    }

    private fun compute(cmd: ComputingCommandInfo) {
        olapServer.computing(cmd, session)
    }

    private fun saveData(cmd: SaveCommandInfo, values: String) {
        StringReader(values).use(block = {
            olapServer.write(cmd, BufferedReader(it), session)
        })
    }

    private fun updateMetaData(cmd: MetadataCommandInfo) {
        olapServer.updateMetadata(cmd, session)
    }

    /**
     * 通过日志文件重建Cube
     * fromLine为-1时，默认从第1行开始执行
     * toLine为-1时，默认执行到文件末尾
     */
    fun rebuildCubeByLog(logFile: File, fromLine: Int = -1, toLine: Int = -1, printCount: Int) {
        // printCount must be non-zero, because it is the divisor of the progress check, which runs
        // outside the try.
        val fileName = logFile.name
        println("文件 $fileName 开始执行")

        // The loop skips fromLine - 1 lines, so a fromLine of 1 skips nothing, just like -1. If
        // the file ends before fromLine, the method returns without running anything.
        BufferedReader(FileReader(logFile)).use { reader ->
            for (n in 0 until (fromLine - 1)) {
                if (reader.readLine() == null) {
                    println("文件 $fileName 没有第 $fromLine 行!")
                    return
                }
            }

            var line: String? = reader.readLine()
            var lineNum: Int = if (fromLine == -1) 1 else fromLine
            while (line != null) {
                if ((lineNum % printCount) == 0)
                    println("文件 $fileName 已执行到 $lineNum 行")

                try {
                    // Any failing line is printed with its number and skipped, so one bad command
                    // does not stop the replay. This covers unparsable JSON, an unknown command
                    // type and an error from the server.
                    val cmd = JsonHelper.mapper.readValue(line, CommandInfo::class.java)
                    when (cmd) {
                        is ComputingCommandInfo -> compute(cmd)
                        is SaveCommandInfo -> {
                            var writerData: String? = reader.readLine()
                            val writerDatas = StringBuilder()

                            ++lineNum
                            while (writerData != null) {

                                if (writerData.isEmpty()) {
                                    break
                                }
                                if ((lineNum % printCount) == 0)
                                    println("文件 $fileName 已执行到 $lineNum 行")

                                writerDatas.append(writerData).appendLine()
                                writerData = reader.readLine()
                                ++lineNum
                            }

                            saveData(cmd, writerDatas.toString())
                        }
                        is MetadataCommandInfo -> updateMetaData(cmd)
                        else -> {
                            throw RuntimeException("无法识别的语句 : $line")
                        }
                    }
                } catch (ex: Exception) {
                    println("执行错误的命令: $fileName - $lineNum - $line")
                    println(ex.message)
                }

                // A save block is read whole, so a block that starts at or before toLine but runs
                // past it is still written completely.
                ++lineNum
                // lineNum already points past the processed line, so the loop stops once it has
                // passed toLine, and toLine itself is executed.
                if ((toLine != -1) && (lineNum > toLine)) {
                    break
                }

                line = reader.readLine()
            }

            // When the loop stops at the end of the file, lineNum has already moved past the last
            // line read, so it is stepped back once for the summary.
            if (line == null)
                --lineNum
            println("文件 $fileName 已完成执行 ${if (fromLine == -1) 1 else fromLine} - ${if (toLine == -1) lineNum else toLine} 行")
        }
    }

    override fun close() {
        olapServer.close()
    }
}
