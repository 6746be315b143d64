/*
 * Checks that two OLAP servers hold the same cube and throws ComparisonException at the first
 * difference. compare first runs metadataComparison over measures, dimensions and members. It then
 * runs one full query with the same command on both servers and walks the two readers in lockstep.
 * Rows whose text differs get a value-level recheck in tryCheckAgain, which parses values with
 * convert and compares numbers through toDecimal.
 */
package kd.bos.olap.autoProxys

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import java.math.BigDecimal
import java.math.BigInteger
import kd.bos.olap.repairTools.JsonHelper
import kd.bos.olapServer2.dataSources.SelectCommandInfo

class CubeComparison(private val server1: OlapServerHelper, private val server2: OlapServerHelper) {
    fun compare(cubeName: String) {
        val cube1 = server1.getCubeStructure(cubeName)
        val cube2 = server2.getCubeStructure(cubeName)
        metadataComparison(cubeName, cube1, cube2)
        // Data is queried only when the cube has at least one dimension and one measure; otherwise
        // only metadata is checked.
        if (cube1.dimensions.any() && cube1.measures.any()) {
            // Built from cube1's names alone, which holds for both servers because
            // metadataComparison has already shown the cubes match.
            val selectCommandInfo = SelectCommandInfo().apply {
                dimensions.addAll(cube1.dimensions.map { it.name })
                measures.addAll(cube1.measures.map { it.name })
                isExcludeDynamicCalcResult = true
            }
            // The second query opens inside the first reader's callback, so both readers are live
            // together and advance one row per loop pass.
            server1.query(cubeName, selectCommandInfo) { reader1 ->
                server2.query(cubeName, selectCommandInfo) { reader2 ->
                    var rowCount = 0
                    while (reader1.next()) {
                        if (!reader2.next()) {
                            val message = spliceMessage("cube($cubeName)全查询数据量", ">${rowCount - 2}行", "=${rowCount - 2}行")
                            throw ComparisonException(message)
                        }
                        rowCount++
                        val line1 = reader1.values
                        val line2 = reader2.values
                        // Rows 1 and 2 are never value-checked, and reported row numbers subtract
                        // two, so the third row read is reported as row 1; differing text alone
                        // fails only if tryCheckAgain also rejects it.
                        if (line1 != line2 &&
                                rowCount > 2 &&
                                !tryCheckAgain(line1, line2, cube1.measures.size)
                        ) {
                            val message = spliceMessage("cube($cubeName)第${rowCount - 2}行数据", line1, line2)
                            throw ComparisonException(message)
                        }
                    }
                    // Once server1 is exhausted, any row left on server2 means server2 returned
                    // more rows.
                    if (reader2.next()) {
                        val message = spliceMessage("cube($cubeName)全查询数据量", "=${rowCount - 2}行", ">${rowCount - 2}行")
                        throw ComparisonException(message)
                    }
                }
            }
        }
    }

    /**
     * Floats become BigDecimal from their exact text, integers Long, strings String and booleans
     * Boolean; any other token, such as null or a nested array, throws a RuntimeException naming
     * it.
     */
    private fun convert(parser: JsonParser): Any {
        val t = parser.nextToken()
        return when (t) {
            JsonToken.VALUE_NUMBER_FLOAT -> BigDecimal(parser.text)
            JsonToken.VALUE_NUMBER_INT -> parser.longValue
            JsonToken.VALUE_STRING -> parser.text
            JsonToken.VALUE_TRUE, JsonToken.VALUE_FALSE -> parser.booleanValue
            else -> throw RuntimeException(t.toString())
        }
    }

    /**
     * 两行文本不相等时，按json解析出前measureCount个度量值逐个比较，
     * 浮点数统一转成BigDecimal按数值大小比较。
     */
    private fun tryCheckAgain(line1: String, line2: String, measureCount: Int): Boolean {
        val parser1 = JsonHelper.defaultFactory.createJsonParser(line1)
        val parser2 = JsonHelper.defaultFactory.createJsonParser(line2)
        //skip the start token
        parser1.nextToken()
        parser2.nextToken()
        // Only the first measureCount values are read, so anything after them is ignored. Example:
        // 2.0 against 2 gives BigDecimal 2.0 and Long 2, toDecimal turns the Long into 2, and
        // compareTo ignores scale, so they match; the numeric path is taken only when line1's
        // value is a float.
        for (i in 0 until measureCount) {
            val m1 = convert(parser1)
            val m2 = convert(parser2)
            if (m1 is BigDecimal) {
                if (m1.compareTo(m2.toDecimal()) != 0) {
                    return false
                }
            } else if (m1 != m2) {
                return false
            }
        }
        return true
    }

    /**
     * Float and Double go through their string form; a String or Boolean from convert throws.
     */
    private fun Any.toDecimal(): BigDecimal {
        return when (this) {
            is Long -> BigDecimal.valueOf(this)
            is Float -> BigDecimal(this.toString())
            is Double -> BigDecimal(this.toString())
            is Short -> BigDecimal.valueOf(this.toLong())
            is BigInteger -> BigDecimal(this)
            is Number -> BigDecimal(this.toString())
            else -> throw RuntimeException("$javaClass convertTo BigDecimal")
        }
    }

    /**
     * Each size is checked before its indexed loop, so cube2's lists are never indexed out of
     * range; a dimension's members are checked right after its own name matches.
     */
    private fun metadataComparison(cubeName: String, cube1: OlapServerHelper.JCube, cube2: OlapServerHelper.JCube) {
        compareSize("cube($cubeName)的度量值数量", cube1.measures, cube2.measures)
        for (i in cube1.measures.indices) {
            if (cube1.measures[i] != cube2.measures[i]) {
                val message = spliceMessage("cube($cubeName)的第[$i]个度量值名称", cube1.measures[i], cube2.measures[i])
                throw ComparisonException(message)
            }
        }
        compareSize("cube($cubeName)的维度数量", cube1.dimensions, cube2.dimensions)
        for (i in cube1.dimensions.indices) {
            if (cube1.dimensions[i] != cube2.dimensions[i]) {
                val message = spliceMessage("cube($cubeName)的第[$i]个维度名称", cube1.dimensions[i], cube2.dimensions[i])
                throw ComparisonException(message)
            }
            val members1 = cube1.dimensions[i].members
            val members2 = cube2.dimensions[i].members
            compareSize("维度($cubeName@${cube1.dimensions[i]})的成员数量", members1, members2)
            for (j in members1.indices) {
                if (members1[j] != members2[j]) {
                    val message = spliceMessage("维度($cubeName@${cube1.dimensions[i]})的第[$j]个成员名称", members1[j], members2[j])
                    throw ComparisonException(message)
                }
            }
        }
    }

    private fun compareSize(description: String, collection1: Collection<*>, collection2: Collection<*>) {
        if (collection1.size != collection2.size) {
            val message = spliceMessage(description, collection1.size, collection2.size)
            throw ComparisonException(message)
        }
    }

    private fun spliceMessage(description: String, content1: Any?, content2: Any?) =
            "${description}不一致，(${server1.serverIP}):[$content1] (${server2.serverIP}):[$content2]"
}
