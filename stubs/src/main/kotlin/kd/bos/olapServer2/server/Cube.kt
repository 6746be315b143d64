// Stand-in for the OLAP server's storage (kd.bos.olapServer2 can't be had): one cube folder in plain files,
// metadata.mmf or metadata.json, data.txt (a cell a line) and transaction.log.
package kd.bos.olapServer2.server

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

internal val stubMapper: ObjectMapper = ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)

internal class Cube(private val dir: File) {
    private val mmfFile = File(dir, "metadata.mmf")
    private val jsonFile = File(dir, "metadata.json")
    private val dataFile = File(dir, "data.txt")
    val measures = ArrayList<String>()
    val dimensions = LinkedHashMap<String, MutableList<String>>()
    /** Each cell by its members in dimension order. */
    val cells = LinkedHashMap<List<Any?>, MutableMap<String, Any?>>()

    init {
        if (jsonFile.exists()) {
            val metadata = stubMapper.readTree(jsonFile)
            metadata["measures"].forEach { measures.add(it["name"].asText()) }
            metadata["dimensions"].forEach { d -> dimensions[d["name"].asText()] = d["members"].mapTo(ArrayList()) { it.asText() } }
        } else if (mmfFile.exists()) {
            DataInputStream(mmfFile.inputStream().buffered()).use { input ->
                repeat(input.readInt()) { measures.add(input.readUTF()) }
                repeat(input.readInt()) { dimensions[input.readUTF()] = MutableList(input.readInt()) { input.readUTF() } }
            }
        }
        if (dataFile.exists()) {
            dataFile.forEachLine { line ->
                @Suppress("UNCHECKED_CAST")
                val cell = stubMapper.readValue(line, LinkedHashMap::class.java) as MutableMap<String, Any?>
                cells[key(cell)] = cell
            }
        }
    }

    fun key(cell: Map<String, Any?>): List<Any?> = dimensions.keys.map { cell[it] }

    fun metadataJson(): Map<String, Any> = mapOf(
        "measures" to measures.map { mapOf("name" to it) },
        "dimensions" to dimensions.map { (name, members) -> mapOf("name" to name, "members" to members) })

    /** A cube keeps the form of metadata it has; a new one gets metadata.mmf. */
    fun save(jsonMetadata: Boolean = jsonFile.exists()) {
        dir.mkdirs()
        if (jsonMetadata) {
            stubMapper.writeValue(jsonFile, metadataJson())
            mmfFile.delete()
        } else {
            DataOutputStream(mmfFile.outputStream().buffered()).use { out ->
                out.writeInt(measures.size)
                measures.forEach(out::writeUTF)
                out.writeInt(dimensions.size)
                dimensions.forEach { (name, members) ->
                    out.writeUTF(name)
                    out.writeInt(members.size)
                    members.forEach(out::writeUTF)
                }
            }
        }
        dataFile.bufferedWriter().use { writer ->
            cells.values.forEach { writer.write(stubMapper.writeValueAsString(it) + "\n") }
        }
    }

    fun log(text: String) = File(dir, "transaction.log").appendText(text)
}
