/*
 * Holds a health report that Jackson can build from JSON through the annotated constructor, which
 * maps each JSON key to a parameter and passes id, cube, message, level and date up to
 * PlainHealthReport. The shorter constructor leaves tags and data null and stamps date with
 * getCurrentTime(). toString leaves the date out.
 */
package kd.bos.olap.autoProxys

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.tools.getCurrentTime

internal class HealthReport @JsonCreator constructor(
        @param:JsonProperty("id") id: String,
        @param:JsonProperty("cube") cube: String?,
        @param:JsonProperty("message") message: String,
        @param:JsonProperty("level") level: HealthReportLevel,
        @param:JsonProperty("tags") var tags: Set<String>?,
        @param:JsonProperty("data") var data: Map<String, String>?,
        @param:JsonProperty("forbidPrivilege") var forbidPrivilege: Int,
        @param:JsonProperty("date") date: String?
) : PlainHealthReport(id, cube, message, level, date) {

    constructor(id: String
                , cube: String?
                , message: String
                , level: HealthReportLevel
                , forbidPrivilege: Int) : this(id, cube, message, level, null, null, forbidPrivilege, getCurrentTime())

    override fun toString(): String {
        return "id:$id, cube:$cube, message:$message, level:${level.name}, tags:$tags, data:$data, forbidPrivilege:$forbidPrivilege"
    }
}
