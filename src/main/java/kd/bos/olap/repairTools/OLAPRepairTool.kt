/*
 * Repairs an OLAP cube from the files under a server directory: it restores the newest backup that
 * can be read, then gathers zipped and current server and transaction logs into a repair folder.
 * From there it checks transaction logs for broken save blocks, finds where a server-log command
 * appears in them, and replays a chosen range of them through a CubeRebuild. All paths come from
 * the server path and cube name. The checking, searching and replay methods read only the repair
 * folder, so copyLogToRepairDatabase must run before them. close releases the CubeRebuild.
 */
package kd.bos.olap.repairTools

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.zip.ZipFile
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo

class OLAPRepairTool(olapServerPath: String, private val cubeName: String): Closeable{
    private val serverLogPath = Paths.get(olapServerPath, "serverLog").toString()
    /**
     * Backups are kept per cube, in backup/<cubeName>.
     */
    private val backupPath = Paths.get(olapServerPath, "backup", cubeName).toString()
    private val repairPath = Paths.get(olapServerPath, "repair").toString()
    private val transactionLogPath = Paths.get(olapServerPath,"transactionLog").toString()
    /**
     * The rebuilt cube lives inside the same repair folder that receives the copied logs.
     */
    private val repairOlapPath = Paths.get(repairPath, "repairOlap").toString()

    /**
     * Built when the tool is constructed and owned by it; close() closes it.
     */
    private val cubeRebuild = CubeRebuild(repairOlapPath, cubeName)

    /**
     * Names carry a fixed-width 14-digit stamp, so sorting the names in reverse text order puts
     * the newest first: "-00000000000002.backup" comes before "-00000000000001.backup". Each file
     * is tried in that order until one restores without throwing.
     */
    fun recoveryLatestAndComplete(){
        // 时间戳排序
        val backupFiles = File(backupPath).listFiles { file ->
            file.name.matches("^${cubeName}-\\d{14}\\.backup".toRegex())
        }?.sortedWith { o1, o2 -> o2.name.compareTo(o1.name) }

        // Null only when the folder is missing or cannot be listed; an empty match list prints
        // nothing at all.
        if (backupFiles == null) {
            println("抱歉, $backupPath 目录下没有备份文件")
            return
        }

        backupFiles.forEach { file ->
            try {
                println("尝试还原文件 ${file.name} ...")
                cubeRebuild.recovery(file)
                println("还原成功")
                // Returns from the whole method out of the inline forEach, so no older backup is
                // touched after a success.
                return
            } catch (ex:Exception) {
                println("还原失败，异常信息为：\n$ex")
            }
        }
    }

    /**
     * start is yyyy-MM-dd; archives dated before it are skipped, and null takes every archive.
     * Archives are extracted before the live log is copied.
     */
    fun copyLogToRepairDatabase(start:String? = null) {
        unzipLog(start, serverLogPath, repairPath, "olap_server_")
        copyLog(serverLogPath, repairPath, "olap_server.log")

        unzipLog(start, transactionLogPath, repairPath, "transaction_")
        copyLog(transactionLogPath, repairPath, "transaction.log")
    }

    /**
     * FileOutputStream truncates the target before the copy, so a failed copy, such as a missing
     * source, is only printed and leaves the target empty or partial.
     */
    private fun copyLog(fromPath:String,toPath:String, logName:String) {
        val toFile = File(Paths.get(toPath, logName).toString())
        if (!toFile.exists()) {
            toFile.parentFile.mkdirs()
            toFile.createNewFile()
        }
        FileOutputStream(toFile).use { output ->
            try {
                println("正在拷贝文件："+logName+"...   ")
                Files.copy(Paths.get(fromPath,logName), output)
                println("完成！")
            } catch (e:Exception) {
                println("从 $fromPath 拷贝文件 $logName 到 $toPath 出错，错误信息如下：")
                println(e.message)
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles files whose name starts with startWith and ends with "zip". Each one's date is the
     * first yyyy-MM-dd in its name. Names without a date are skipped. With start set, an archive
     * is skipped only if its date is strictly earlier, so one dated the same day is kept.
     */
    private fun unzipLog(start:String?, fromPath:String, toPath:String, startWith:String) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        // A malformed start throws ParseException before any archive is read.
        val startDate = if (start == null) null else dateFormat.parse(start)

        File(fromPath).listFiles()?.forEach { zipFile ->
            val zipName = zipFile.name
            if (zipName.startsWith(startWith) && zipName.endsWith("zip")) {
                val match = Regex("\\d{4}-\\d{2}-\\d{2}").find(zipName,0)
                val fileDate = if (match == null) null else dateFormat.parse(match.value)
                if (fileDate == null) return@forEach
                if (startDate != null && fileDate < startDate) return@forEach

                // Entry names inside the archives are decoded as GBK.
                val zip = ZipFile(zipFile, Charset.forName("gbk"))
                try {
                    val entries = zip.entries()
                    val basePath = Paths.get(toPath).toAbsolutePath().normalize()
                    while (entries.hasMoreElements()) {
                        val entry = entries.nextElement()
                        val zipEntryName = entry.name
                        val inputStream = zip.getInputStream(entry)

                        // 指定解压后的文件夹+当前zip文件的名称
                        val outFilePath = basePath.resolve(zipEntryName).normalize()
                        // Entries that resolve outside toPath, such as "../x", or to toPath itself
                        // are skipped, so extraction stays under basePath.
                        if (!outFilePath.startsWith(basePath) || outFilePath == basePath) {
                            inputStream.close()
                            continue
                        }
                        val outPath = outFilePath.toString()
                        // 判断路径是否存在,不存在则创建文件路径
                        val parentPath = outPath.substring(0, outPath.lastIndexOf(File.separator))
                        val parentFile = File(parentPath)
                        if (!parentFile.exists()) {
                            parentFile.mkdirs()
                        }
                        // 判断文件全路径是否为文件夹,如果是上面已经创建,不需要解压
                        // normalize drops a directory entry's trailing separator, so it is created
                        // here.
                        if (entry.isDirectory) File(outPath).mkdirs()
                        // Directory entries, and names that already exist as directories, produce
                        // no file.
                        if (File(outPath).isDirectory) continue

                        println("正在解压文件："+zipEntryName+"...   ")
                        // 保存文件路径
                        FileOutputStream(outPath).use { out ->
                            val buf = ByteArray(2048)
                            var len = inputStream.read(buf)
                            while (len >= 0) {
                                out.write(buf,0,len)
                                len = inputStream.read(buf)
                            }
                            println("完成！")

                            inputStream.close()
                        }
                    }
                } catch (e:Exception){
                    println("从 $fromPath 解压缩文件 $zipName 到 $toPath 出错，错误信息如下：")
                    println(e.message)
                    e.printStackTrace()
                } finally {
                    zip.close()
                }
            }
        }
    }

    /**
     * Reads each repair transaction log in sorted order, one JSON CommandInfo per line. Metadata
     * and computing commands stand alone. A Save command is followed by data lines up to an empty
     * line, and each must end with ']'. A line that does not parse or has an unknown type counts
     * as an error. Without showAllError, the first error returns at once and skips the success
     * message.
     */
    fun judgeTransaction(showAllError:Boolean) {
        var hasError = false
        sortTransactionLog(repairPath)?.forEach { file ->
            val fileName = file.name
            var lineNum = 0
            println("--------------------------------")
            println("文件 $fileName 开始扫描")
            // 逐行扫描日志中的命令
            BufferedReader(FileReader(file)).use { reader ->
                var line = reader.readLine()
                // lineNum counts lines read so far, so it holds the 1-based number of the line in
                // hand.
                lineNum++
                while (line != null) {
                    if (lineNum%10000 == 0) {
                        println("文件 $fileName 已扫描 $lineNum 行")
                    }
                    try {
                        val info = JsonHelper.mapper.readValue(line, CommandInfo::class.java)
                        if (info is MetadataCommandInfo || info is ComputingCommandInfo) { // 不需要特殊处理
                        } else if(info is SaveCommandInfo) { // Save更新数据命令的判断
                            var writerData = reader.readLine()
                            lineNum++

                            // 遍历读到结束符
                            while (writerData != null) {
                                // An empty line ends the save block; the outer readLine then moves
                                // to the next command.
                                if (writerData.isEmpty()) break

                                if (lineNum%10000 == 0) {
                                    println("文件 $fileName 已扫描 $lineNum 行")
                                }
                                if (!writerData.endsWith(']')) {
                                    hasError = true
                                    println("$fileName : $lineNum : $writerData")
                                    if (!showAllError) return
                                    // With showAllError, the rest of this block is then read by
                                    // the outer loop and parsed as commands.
                                    break
                                }

                                writerData = reader.readLine()
                                lineNum++
                            }
                        } else {
                            throw RuntimeException("无法识别的语句 : $line")
                        }
                    } catch (ex:Exception) { // 无法识别的语句认为有问题
                        hasError = true
                        println("$fileName : $lineNum : $line")
                        // This return leaves judgeTransaction entirely; use still closes the
                        // reader.
                        if (!showAllError) return
                    }
                    line = reader.readLine()
                    lineNum++
                }
                println("文件 $fileName 已完成扫描")
            }
        }
        if (!hasError) println("Congratulation! transaction 日志未损坏")
    }

    /**
     * Takes the JSON from the first '{' of the 1-based targetLine in a repair server log. The line
     * must match the dated INFO / executor / cube pattern and must deserialize. The method then
     * counts transaction-log lines whose text equals that JSON exactly.
     */
    fun searchFromTransaction(serverLogName:String, targetLine:Int){
        if(!serverLogName.startsWith("olap_server")) {
            println("参数有误，请选择 serverLog 类型文件")
            return
        }
        // 获取 serverLog 中的查询语句
        val serverLogFile = File(Paths.get(repairPath, serverLogName).toString())
        var serverLog:String? = null
        var date:String? = null
        val serverLogReader = BufferedReader(FileReader(serverLogFile))
        try {
            var line = serverLogReader.readLine()
            var lineNum = 1
            while (line != null) {
                // A targetLine below 1 never matches, so the whole file is read and the not-found
                // message prints.
                if(lineNum == targetLine) {
                    val regex = Regex("^\\d{4}-\\d{2}-\\d{2}.+INFO.+(?=HttpComputingCommandExecutor|HttpMetaCommandExecutor|HttpWriteCommandExecutor).+- $cubeName.+\\{")

                    // 查询语句需满足以上正则表达式
                    if(regex.containsMatchIn(line)){
                        val startChar = line.indexOf("{")
                        val serverLogJson = line.substring(startChar)
                        serverLog = serverLogJson
                        // The yyyy-MM-dd prefix the regex required; it picks the first transaction
                        // file to search.
                        date = line.substring(0, 10)
                        try {
                            JsonHelper.mapper.readValue(serverLogJson, CommandInfo::class.java)
                            // Leaves the loop with line non-null, so the not-found check below is
                            // passed over.
                            break
                        } catch (ex:Exception) {
                            println("$serverLogName : $lineNum 命令反序列化失败，命令可能丢失一部分内容")
                            println(line)
                            // Rethrown after printing; the finally block still closes the reader.
                            throw ex
                        }
                    }

                    println("该行的命令有问题，请选择属于 $cubeName 的 Computing、Metadata、Save 类型的命令")
                    println("$serverLogName : $lineNum : $line")
                    return
                }
                line = serverLogReader.readLine()
                lineNum++
            }
            // 未读到目标行
            if (line == null) {
                println("该行的命令有问题，请选择属于 $cubeName 的 Computing、Metadata、Save 类型的命令")
                println("$serverLogName : $lineNum : $line")
                return
            }
        } finally {
            serverLogReader.close()
        }

        val transactionList = sortTransactionLog(repairPath)
        if (transactionList == null) {
            println("$repairPath 目录下没有 transactionLog 日志")
            return
        }

        // 在日志中搜索查询语句
        var resultCount = 0
        // Once a file matches, every later file in sort order is searched whatever its name.
        var isStart = false
        transactionList.forEach { file ->
            if(!isStart){
                // 文件名中不含 date且不是 transaction.log的，跳过文件检查
                if(!file.name.contains(date as String) && file.name != "transaction.log") {
                    return@forEach
                }
                isStart = true
            }
            // 在日志中搜索查询语句
            BufferedReader(FileReader(file)).use { reader ->
                var line = reader.readLine()
                var lineNum = 1
                while (line != null) {
                    // 1. 过滤非命令
                    // 2. 命令转为字符串后比较
                    while (line != null && (line == "" || line[0] == '[')) {
                        line = reader.readLine()
                        lineNum++
                    }
                    // Exact text equality: differences in spacing or key order in the JSON mean no
                    // match.
                    if (line != null && line.compareTo(serverLog as String) == 0) {
                        resultCount++
                        println("在文件 ${file.name} 第 $lineNum 行匹配到该命令")
                    }
                    line = reader.readLine()
                    lineNum++
                }
            }
        }
        if(resultCount == 0) println("抱歉，没有搜索到匹配的结果")
        else println("搜索结束，总共搜索到 $resultCount 个匹配结果")
    }

    /**
     * Replays the sorted repair transaction logs through cubeRebuild, from fromFileName at
     * fromLine to toFileName at toLine, passing -1 for a bound not set here. A null fromFileName
     * starts at the first file, and fromLine is then ignored. If fromFileName is never found,
     * nothing runs. A toFileName that is null or never reached runs through the last file.
     */
    fun executeTransaction(fromFileName:String? = null, fromLine: Int = -1,
                           toFileName:String? = null, toLine: Int = -1,
                           printCount:Int) {
        var isStartExecute = fromFileName == null
        val logs = sortTransactionLog(repairPath)
        if (logs == null) {
            println("$repairPath 目录下没有 transaction 类型的日志")
            return
        }
        logs.forEach { file ->
            if(!isStartExecute) {
                if (file.name != fromFileName) return@forEach

                isStartExecute = true
                if (file.name != toFileName) {
                    cubeRebuild.rebuildCubeByLog(file, fromLine, -1, printCount)
                } else {
                    cubeRebuild.rebuildCubeByLog(file, fromLine, toLine, printCount)
                    // Stops at once when the start and end files are the same file.
                    return
                }
            } else {
                if (file.name != toFileName) {
                    cubeRebuild.rebuildCubeByLog(file, -1, -1, printCount)
                } else {
                    cubeRebuild.rebuildCubeByLog(file, -1, toLine, printCount)
                    return
                }
            }
        }
    }

    /**
     * Takes files in logPath whose names start with "transaction"; returns null when the folder
     * cannot be listed.
     */
    private fun sortTransactionLog(logPath: String):List<File>? {
        return File(logPath).listFiles { file ->
            file.name.startsWith("transaction")
        }?.sortedWith { o1, o2 -> compareTransactionFiles(o1, o2) }
    }

    /**
     * Closes the CubeRebuild created at construction.
     */
    override fun close() {
        cubeRebuild.close()
    }

    /**
     * transaction.log always sorts last. Other names are split on '.'. The first parts are
     * compared as text, then the second parts as integers, so "transaction_x.9.log" comes before
     * "transaction_x.10.log". A second part that is not a number throws NumberFormatException out
     * of the sort.
     */
    private fun compareTransactionFiles(o1: File, o2: File):Int {
        val o1Name = o1.name
        val o2Name = o2.name
        if (o1Name == "transaction.log") return 1
        if (o2Name == "transaction.log") return -1

        val o1Split = o1Name.split(".")
        val o2Split = o2Name.split(".")
        val dateCompare = o1Split[0].compareTo(o2Split[0])
        if (dateCompare != 0) {
            return dateCompare
        }
        return o1Split[1].toInt().compareTo(o2Split[1].toInt())
    }
}
