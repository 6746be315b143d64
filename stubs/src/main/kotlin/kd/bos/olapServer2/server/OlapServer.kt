// Stand-in for the OLAP server (kd.bos.olapServer2 can't be had): runs the tools' commands on a database folder
// of plain files (see Cube); every command is on disk before it returns.
package kd.bos.olapServer2.server

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.StringReader
import java.math.BigDecimal
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.replication.ReplicationContext

class OlapServer(path: String, val replicationContext: ReplicationContext) : Closeable {
    internal val root = File(path).apply { mkdirs() }

    /** Runs [action] on the session's cube, saves it and appends the command (and its rows) to its log. */
    private fun execute(cmd: CommandInfo, session: OlapSession, rows: List<String>? = null, action: (Cube) -> Unit) {
        val cube = Cube(File(root, session.cubeName))
        action(cube)
        cube.save()
        cube.log(stubMapper.writeValueAsString(cmd) + "\n" + (rows?.joinToString("") { "$it\n" }?.plus("\n") ?: ""))
    }

    fun updateMetadata(cmd: MetadataCommandInfo, session: OlapSession) = execute(cmd, session) { cube ->
        cmd.measures.filter { it.name !in cube.measures }.forEach { cube.measures.add(it.name) }
        cmd.dimensions.forEach { d ->
            val members = cube.dimensions.getOrPut(d.name) { ArrayList() }
            d.members.filter { it !in members }.forEach { members.add(it) }
        }
    }

    fun write(cmd: SaveCommandInfo, reader: BufferedReader, session: OlapSession) {
        val rows = reader.readLines().filter { it.isNotEmpty() }
        execute(cmd, session, rows) { cube ->
            rows.forEach { row ->
                val values = stubMapper.readValue(row, List::class.java)
                val members = LinkedHashMap<String, Any?>()
                cmd.dimensions.forEachIndexed { i, dimension -> members[dimension] = values[i] }
                val cell = cube.cells.getOrPut(cube.key(members)) { members }
                cmd.measures.forEachIndexed { i, measure -> cell[measure] = values[cmd.dimensions.size + i] }
            }
        }
    }

    fun computing(cmd: ComputingCommandInfo, session: OlapSession) = execute(cmd, session) { cube ->
        cube.cells.values.forEach { cell ->
            cell[cmd.measure] = cmd.sources.mapNotNull { (cell[it] as Number?)?.let { n -> BigDecimal(n.toString()) } }
                .reduceOrNull(BigDecimal::add)
        }
    }

    /** Line 1 the measures, line 2 the dimensions, then a line a cell: its values, then its members. */
    fun select(cmd: SelectCommandInfo, session: OlapSession): List<String> {
        val cells = Cube(File(root, session.cubeName)).cells.values
            .map { cell -> cmd.measures.map { cell[it] } + cmd.dimensions.map { cell[it] } }
            .sortedBy { it.drop(cmd.measures.size).joinToString("\u0000") }
        return (listOf(cmd.measures, cmd.dimensions) + cells).map { stubMapper.writeValueAsString(it) }
    }

    fun backup(cmd: BackupCommandInfo, session: OlapSession, stream: OutputStream) {
        val zip = ZipOutputStream(stream)
        File(root, session.cubeName).listFiles { f -> f.name.startsWith("metadata.") || f.name == "data.txt" }?.forEach { f ->
            zip.putNextEntry(ZipEntry(f.name))
            f.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
        zip.finish()
    }

    /** Replaces the cube by the backup's files and leaves the marker "restored". */
    fun recovery(cmd: RecoveryCommandInfo, session: OlapSession, stream: InputStream) {
        val zip = ZipInputStream(stream)
        val files = generateSequence { zip.nextEntry }.associate { File(it.name).name to zip.readBytes() }
        if (files.isEmpty()) throw ZipException("no cube in the backup of ${cmd.cubeName}")
        val dir = File(root, cmd.cubeName)
        dir.deleteRecursively()
        dir.mkdirs()
        files.forEach { (name, bytes) -> File(dir, name).writeBytes(bytes) }
        File(dir, "restored").createNewFile()
    }

    /** Runs again every command of a transaction log into the session's cube. */
    internal fun redo(logFile: File, session: OlapSession) = logFile.bufferedReader().use { reader ->
        generateSequence { reader.readLine() }.filter { it.isNotEmpty() }.forEach { line ->
            when (val cmd = stubMapper.readValue(line, CommandInfo::class.java)) {
                is MetadataCommandInfo -> updateMetadata(cmd, session)
                is ComputingCommandInfo -> computing(cmd, session)
                is SaveCommandInfo -> {
                    val rows = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.joinToString("\n")
                    write(cmd, BufferedReader(StringReader(rows)), session)
                }
                else -> throw IllegalArgumentException("not a transaction command: $line")
            }
        }
    }

    override fun close() {
    }
}
