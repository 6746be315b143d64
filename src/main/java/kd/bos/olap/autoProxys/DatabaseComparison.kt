/*
 * Compares two OLAP servers cube by cube. The cube counts must match, then names are checked
 * pairwise in list order. Each matching cube is fully compared with CubeComparison before the next
 * name is checked, and the first difference throws ComparisonException.
 */
package kd.bos.olap.autoProxys

class DatabaseComparison(private val server1: OlapServerHelper, private val server2: OlapServerHelper) {
    fun compare() {
        val cubes1 = server1.cubes
        val cubes2 = server2.cubes
        if (cubes1.size != cubes2.size) {
            val message = spliceMessage("cubes数量", cubes1.size, cubes2.size)
            throw ComparisonException(message)
        }
        val cubeComparison = CubeComparison(server1, server2)
        for (i in cubes1.indices) {
            if (cubes1[i] != cubes2[i]) {
                val message = spliceMessage("第[$i]个cube名称", cubes1[i], cubes2[i])
                throw ComparisonException(message)
            }
            cubeComparison.compare(cubes1[i])
        }
    }

    private fun spliceMessage(description: String, content1: Any?, content2: Any?) =
            "${description}不一致，(${server1.serverIP}):[$content1] (${server2.serverIP}):[$content2]"
}
