package kd.bos.olap.repairTools

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** A cube log: metadata, a save of two cells, then Amount = Amount + Tax. */
const val SALES_LOG = """{"type":"metadata.v1","measures":[{"name":"Amount"},{"name":"Tax"}],"dimensions":[{"name":"Year","members":["2020","2021"]},{"name":"Org","members":["A","B"]}]}
{"type":"save.v1","dimensions":["Year","Org"],"measures":["Amount","Tax"]}
["2020","A",100,1.5]
["2021","B",200,null]

{"type":"computing.v1","measure":"Amount","sources":["Amount","Tax"]}
"""

const val SALES_DATA = """{"Year":"2020","Org":"A","Amount":101.5,"Tax":1.5}
{"Year":"2021","Org":"B","Amount":200,"Tax":null}
"""

/** Runs the tools as a user does, with [input] on standard input; gives what they print. */
fun runTools(vararg args: String, input: String = ""): String {
    val output = ByteArrayOutputStream()
    val (oldIn, oldOut) = System.`in` to System.out
    System.setIn(ByteArrayInputStream(input.toByteArray()))
    System.setOut(PrintStream(output, true, "UTF-8"))
    try {
        OlapServerToolsMain.main(arrayOf(*args))
    } finally {
        System.setIn(oldIn)
        System.setOut(oldOut)
    }
    return output.toString("UTF-8")
}

/** Builds [cubeName] in [databasePath] by replaying [log] with the old tools' CubeRebuild. */
fun makeCube(databasePath: File, cubeName: String = "Sales", log: String = SALES_LOG) {
    val logFile = File.createTempFile("transaction", ".log").apply { writeText(log) }
    CubeRebuild(databasePath.path, cubeName).use { it.rebuildCubeByLog(logFile, printCount = 1000) }
    logFile.delete()
}
