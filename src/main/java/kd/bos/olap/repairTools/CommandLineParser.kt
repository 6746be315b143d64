/*
 * Parses arguments of the form -name:value or /name:value into a map. It accepts only names that
 * have an entry in defaultArg and rejects a name given twice. Lookups fall back to those defaults.
 * Function parameters are split on commas once, on first request, and are then read by index.
 */
package kd.bos.olap.repairTools

class CommandLineParser(args: Array<String>) {
    private val defaultArg = object : HashMap<String, String>() {
        init {
            this["allowRunWithDatabase"] = "false"
            //功能函数
            this["function"] = ""
            //功能函数参数,多个参数之间以逗号分隔
            this["functionParameters"] = ""
        }
    }

    private val argMap = HashMap<String, String>()

    init {
        for (item in args) {
            if (item[0] != '-' && item[0] != '/') {
                throw UnsupportedOperationException("Parameter %s is wrong, the correct parameter format is -XXX:XXX or /XXX:XXX".format(item))
            }

            // Only the first colon separates name from value, so "/functionParameters:C:\data"
            // gives the name functionParameters and the value C:\data. A colon at index 1 would
            // mean an empty name and a colon at the end an empty value, so both are rejected.
            val splitIndex = item.indexOf(":")
            if ((splitIndex == -1) || (splitIndex == 1) || (splitIndex + 1 == item.length)) {
                throw UnsupportedOperationException("Parameter %s is wrong, the correct parameter format is -XXX:XXX or /XXX:XXX".format(item))
            }
            val argName = item.substring(1, splitIndex)
            val argContent = item.substring(splitIndex + 1, item.length)

            if (!defaultArg.containsKey(argName)) {
                throw UnsupportedOperationException("Parameter %s is wrong, no parameter named %s".format(item, argName))
            }
            if (argMap.containsKey(argName)) {
                throw UnsupportedOperationException("Multiple arguments named %s are not allowed on the command line".format(argName))
            }
            argMap[argName] = argContent
        }
    }

    fun getArg(argKey: String): String? {
        return argMap[argKey] ?: defaultArg[argKey]
    }

    private var functionParameters: Array<String>? = null
    /**
     * Example: with -functionParameters:a,b, index 1 returns b and index 2 throws. The split array
     * is cached in functionParameters for later calls.
     */
    fun getFunctionParameter(index: Int): String {
        if (functionParameters == null)
            functionParameters = getArg("functionParameters")
                ?.split(",")
                ?.toTypedArray()
                ?: throw RuntimeException("未设置参数")

        if ((index >= functionParameters!!.size) || (index < 0))
            throw RuntimeException("未设置第 ${index} 个参数")

        return functionParameters!![index]
    }
}
