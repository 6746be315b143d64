// Stand-in for the OLAP server's command classes (kd.bos.olapServer2 can't be had): only what the tools use.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(MetadataCommandInfo::class, name = "metadata.v1"),
    JsonSubTypes.Type(SaveCommandInfo::class, name = "save.v1"),
    JsonSubTypes.Type(ComputingCommandInfo::class, name = "computing.v1"),
    JsonSubTypes.Type(SelectCommandInfo::class, name = "select.v1"),
    JsonSubTypes.Type(BackupCommandInfo::class, name = "backup.v1"),
    JsonSubTypes.Type(RecoveryCommandInfo::class, name = "recovery.v1")
)
abstract class CommandInfo

class MeasureInfo {
    var name: String = ""
}

class DimensionInfo {
    var name: String = ""
    var members: MutableList<String> = ArrayList()
}

/** Adds the measures, dimensions and members that the cube lacks. */
class MetadataCommandInfo : CommandInfo() {
    var measures: MutableList<MeasureInfo> = ArrayList()
    var dimensions: MutableList<DimensionInfo> = ArrayList()
}

/** Followed by rows: members in [dimensions] order, then the values of [measures]. */
class SaveCommandInfo : CommandInfo() {
    var dimensions: MutableList<String> = ArrayList()
    var measures: MutableList<String> = ArrayList()
}

/** On every cell, [measure] = the sum of [sources]. */
class ComputingCommandInfo : CommandInfo() {
    var measure: String = ""
    var sources: MutableList<String> = ArrayList()
}

class SelectCommandInfo : CommandInfo() {
    var dimensions: MutableList<String> = ArrayList()
    var measures: MutableList<String> = ArrayList()
    var isExcludeDynamicCalcResult: Boolean = false
}

class BackupCommandInfo : CommandInfo() {
    var target: Map<String, Any?>? = null
}

class RecoveryCommandInfo : CommandInfo() {
    var cubeName: String = ""
    var source: Map<String, Any?>? = null
}
