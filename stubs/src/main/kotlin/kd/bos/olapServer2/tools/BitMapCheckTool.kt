// Stand-in for the OLAP server's bitmap check (kd.bos.olapServer2 can't be had): the members the metadata declares
// (virtual bitmap) against the members the cells use (actual bitmap).
package kd.bos.olapServer2.tools

import java.io.File
import kd.bos.olapServer2.server.Cube

object BitMapCheckTool {
    fun checkBitMap(path: String) {
        File(path).listFiles { f -> f.isDirectory }!!.sortedBy { it.name }.forEach { dir ->
            val cube = Cube(dir)
            var agree = true
            cube.dimensions.forEach { (dimension, members) ->
                cube.cells.values.mapNotNull { it[dimension]?.toString() }.distinct().filter { it !in members }.forEach {
                    agree = false
                    println("cube ${dir.name}, dimension $dimension: member $it is used by cells but not declared")
                }
            }
            if (agree) println("cube ${dir.name}: virtual and actual bitmaps agree")
        }
    }
}
