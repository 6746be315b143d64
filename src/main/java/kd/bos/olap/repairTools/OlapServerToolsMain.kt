/*
 * Console maintenance tool for the multidimensional database: main reads the arguments, may refuse
 * to start when a "database" directory sits in the working directory, then either calls one named
 * handler through reflection or runs interactive menus. Each handler that accepts a nullable
 * CommandLineParser takes its inputs positionally from it, or otherwise prompts on the console,
 * and then hands the work to OLAPRepairTool, CubeRebuild, CubeTool, ReplicationTool or
 * BitMapCheckTool. The only shared state is the working directory and a cube name that interactive
 * prompts reuse once entered.
 */
package kd.bos.olap.repairTools

import java.io.File
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date

import kd.bos.olapServer2.tools.BitMapCheckTool
import kd.bos.olapServer2.tools.CubeTool
import kd.bos.olapServer2.tools.ReplicationTool

/**
 * A singleton object, so the reflective call in main can pass the object instance itself as the
 * receiver.
 */
object OlapServerToolsMain {
    /**
     * The JVM working directory; every path shown in prompts and the guard in main is resolved
     * against it.
     */
    private val rootPath = System.getProperty("user.dir")
    /**
     * Set only by getCubeName. It holds the first name typed in the new-version menu so later
     * backup, recovery and redo steps in the same session do not ask again. The old-version menu
     * keeps its own local name and never sets this field.
     */
    private var cubeName: String? = null

    @JvmStatic
    fun main(args: Array<String>) {
        // The same parser is later passed unchanged to the reflectively chosen handler, which
        // reads its positional values from it.
        val commandLineParser = CommandLineParser(args)

        // 如果存在数据库目录，则不允许运行
        val databaseFile = File(Paths.get(rootPath, "database").toString())
        val allowRunWithDatabase = commandLineParser.getArg("allowRunWithDatabase")
        // The database-directory guard applies when allowRunWithDatabase is "false" in any letter
        // case, which is also the parser's default when the argument is absent. Any other value
        // lets the tool run beside a database directory.
        if (allowRunWithDatabase != null && allowRunWithDatabase.equals("false", true)) {
            // Only the presence of the directory is tested, so even an empty "database" folder
            // blocks the run.
            if (databaseFile.exists()) {
                println("请不要在数据库所在目录运行，请将 bin 目录和相应版本文件夹复制到其他目录运行！")
                return
            }
        }

        // 执行特定函数
        val functionName = commandLineParser.getArg("function")
        // An absent or empty "function" argument falls back to the console menus.
        if (functionName != null && functionName.isNotEmpty()) {
            val clazz = OlapServerToolsMain::class.java
            // The lookup matches a method declared in this object that takes exactly one
            // CommandLineParser. A handler whose parameter is "CommandLineParser? = null" has that
            // signature, so it qualifies. Methods taking other parameters, such as recoveryV1,
            // cannot be reached this way, and an unmatched name makes getDeclaredMethod throw
            // NoSuchMethodException.
            val method = clazz.getDeclaredMethod(functionName, CommandLineParser::class.java)
            method.invoke(OlapServerToolsMain, commandLineParser)
        } else {
            // 执行交互模式
            interactiveMode()
        }
    }

    /**
     * Two separate loops: "0" opens the old tool set bound to one cube name, and "1" opens the new
     * tool set. Any other first answer ends the method, and therefore the program, without doing
     * anything.
     */
    private fun interactiveMode() {
        print( """
            |###########################################################
            |欢迎使用示例平台多维数据库工具
            |工作目录为 $rootPath
            |###########################################################
            |
            |***请确认您需要旧版本的工具或者新版本工具 [0：旧版本  1：新版本]（0/1）***
            |""".trimMargin())
        when (readLine()) {
            "0" -> {
                // 输入数据库名称
                print("""
                    |***请输入您需要操作的数据库名称***
                    |""".trimMargin())
                // This local name shadows the cached field, so choosing the old tools never fills
                // the cache used by getCubeName.
                val cubeName = readLine()
                if (cubeName == null || cubeName.isEmpty())
                    return
                // One OLAPRepairTool is built per session and shared by every old-menu action
                // until "0" is chosen.
                val tool = OLAPRepairTool(rootPath, cubeName)
                while (true) {
                    // 打印工具清单
                    print("""
                        |
                        |-----------------------------------------------------------
                        |示例平台多维数据库工具
                        |1 还原最新备份文件到特定目录
                        |2 批量解压缩功能（旧版本使用）
                        |3 检查 transactionLog 日志是否完整（旧版本使用）
                        |4 transactionLog 搜索（旧版本使用）
                        |5 执行命令（旧版本使用）
                        |0 退出
                        |
                        |数据库名称: $cubeName    工作目录: $rootPath
                        |-----------------------------------------------------------
                        |***请选择您需要的工具编号***
                        |""".trimMargin())
                    // Unrecognised input matches no branch, so the loop simply prints the menu
                    // again.
                    when (readLine()) {
                        "0" -> return
                        "1" -> recoveryV1(tool, rootPath, cubeName)
                        "2" -> unzipAndCopy(tool, rootPath)
                        "3" -> judgeTransaction(tool, rootPath)
                        "4" -> search(tool)
                        "5" -> execute(tool, rootPath)
                    }
                }
            }
            "1" -> {
                while (true) {
                    print("""
                        |
                        |-----------------------------------------------------------
                        |示例平台多维数据库工具
                        |1 数据库备份
                        |2 数据库还原
                        |3 事务日志redo
                        |4 全量备份，仅对数据库进行全量备份，未涉及控制文件和redo.record
                        |5 全量恢复
                        |6 指定数据库元数据降级（由 MMF 版本降级为 json 版本）
                        |7 所有数据库元数据降级（由 MMF 版本降级为 json 版本）
                        |8 解析 lsn.control 文件
                        |9 更改 lsn.control 文件
                        |10 解析 redo 日志
                        |11 数据库脱敏
                        |12 全数据库redo
                        |13 主数据虚拟位图与实际位图对比
                        |0 退出
                        |
                        |工作目录: $rootPath
                        |-----------------------------------------------------------
                        |***请选择您需要的工具编号***
                        |""".trimMargin())
                    // Each entry calls the handler with no parser, which switches that handler
                    // into prompt mode.
                    when (readLine()) {
                        "0" -> return
                        "1" -> backup()
                        "2" -> recovery()
                        "3" -> transactionLogRedo()
                        "4" -> totalBackup()
                        "5" -> totalRecovery()
                        "6" -> singleDatabaseDowngradeMetadata()
                        "7" -> allDatabaseDowngradeMetadata()
                        "8" -> readLSNControl()
                        "9" -> updateLSNControl()
                        "10" -> parseRedo()
                        "11" -> databaseDesensitization()
                        "12" -> totalTransactionLogRedo()
                        "13" -> checkBitMap()
                    }
                }
            }
        }
    }

    /**
     * Prompts until a non-empty line arrives, unless allowNull is set, and maps a null read to an
     * empty string. With allowNull, an empty answer is returned as "".
     */
    private fun getParameter(message: String, allowNull: Boolean = false): String {
        print("""
            |***$message***
            |""".trimMargin())

        var parameter = readLine()
        while (!allowNull && (parameter == null || parameter.isEmpty())) {
            print("输入有误！不能为空，请重新输入：\n")
            parameter = readLine()
        }
        return parameter ?: ""
    }

    /**
     * Returns null on non-numeric input after printing a message. Callers use "?: return" to
     * abandon the whole action rather than prompting again. For example, "12a" prints the error
     * and the update is skipped.
     */
    private fun getLongParameter(message: String): Long? {
        val parameter = getParameter(message)
        try {
            return parameter.toLong()
        }
        catch (ex: NumberFormatException) {
            print("输入有误，不能为转为数值类型！\n")
            return null
        }
    }

    private fun getCubeName(): String {
        // Asks only on the first call; every later call returns the cached value without
        // prompting.
        return cubeName ?: getParameter("请输入您需要操作的数据库名称").also { cubeName = it }
    }

    /**
     * Restores the newest complete backup of the chosen cube through OLAPRepairTool, but only
     * after the user confirms.
     */
    private fun recoveryV1(tool: OLAPRepairTool, rootPath: String, cubeName: String) {
        print("""
            |数据库还原工具：
            |还原最新的完整备份文件到 ${Paths.get(rootPath, "repair", "repairOlap")} 目录
            |请确保备份文件已复制到 ${Paths.get(rootPath, "backup", cubeName)} 目录
            |注意备份文件名格式为 $cubeName-yyyyMMddHHmmss.backup
            |Y/N （Y:已做好准备工作，可以开始还原  N:终止流程）：""".trimMargin())
        val sure = readLine()
        // Only "y" or "Y" proceeds; anything else, including end of input, quietly returns to the
        // menu.
        if (sure == null || !sure.equals("Y", true))
            return

        tool.recoveryLatestAndComplete()
    }

    private fun unzipAndCopy(tool: OLAPRepairTool, rootPath: String) {
        print("""
            |批量解压缩工具：
            |用于将 $rootPath 目录下的两个子目录 serverLog 和 transactionLog 的日志文件解压缩到 repair 目录下
            |olap_server.log 和 transaction.log 则直接复制
            |请确保相关的 serverLog 复制到 ${Paths.get(rootPath, "serverLog")}
            |相关的 transactionLog 复制到 ${Paths.get(rootPath, "transactionLog")}
            |
            |***输入参数***
            |   1、需要输入开始解压缩的日期，格式为 yyyy-mm-dd
            |""".trimMargin())

        // The date text is passed through as typed; the prompt asks for yyyy-mm-dd but no format
        // check happens here.
        val date = readLine()
        if (date == null || date.isEmpty())
            return
        tool.copyLogToRepairDatabase(date)
    }

    private fun judgeTransaction(tool: OLAPRepairTool, rootPath: String) {
        print("""
            |transactionLog 验证工具工具：
            |验证 ${Paths.get(rootPath, "repair")} 目录下所有 transaction 类型日志是否完整
            |Y/N （Y:打印所有错误行  N:仅打印第一条错误行）：""".trimMargin())
        val sure = readLine()
        // Only Y or N in either case is accepted. The answer selects between printing every faulty
        // line (true) and only the first (false).
        if (sure == null || (!sure.equals("Y", true) && !sure.equals("N", true))) {
            println("参数 sure 错误，结束流程")
            return
        }

        if (sure.equals("Y", true))
            tool.judgeTransaction(true)
        else
            tool.judgeTransaction(false)
    }

    private fun search(tool: OLAPRepairTool) {
        print("""
            |transactionLog 查找工具：
            |指定要查找的命令所在的 serverLog 文件名，行号
            |将在产生这些命令当天的 transactionLog 进行搜索，显示在 transactionLog 的具体行数
            |注意只支持 Computing、Metadata、Save 类型的命令，因为 transactionLog 只有这三种命令
            |
            |***输入参数***
            |   1、serverLog 文件
            |   2、行号
            |   示例：olap_server_2020-03-13.0.log 1
            |""".trimMargin())
        val line = readLine()
        if (line == null || line.isEmpty())
            return

        val args = line.split(' ')
        tool.searchFromTransaction(args[0], args[1].toInt())
    }

    private fun execute(tool: OLAPRepairTool, rootPath: String) {
        print("""
            |执行 transactionLog 工具： 
            |执行 ${Paths.get(rootPath, "repair")} 目录下两个 transactionLog 文件具体行号之间的命令
            |数据库目录：${Paths.get(rootPath, "repair", "repairOlap")}
            |
            |***输入参数*** 
            |   1、开始执行文件 
            |   2、开始执行行数（-1表示从第一行开始） 
            |   3、结束执行文件 
            |   4、结束执行行数（-1表示执行到最后一行）
            |   5、每隔具体行数打印已完成行数
            |   示例：transaction_2020-03-10.0.log -1 transaction_2020-03-10.1.log -1 100
            |""".trimMargin())
        val line = readLine()
        if (line == null || line.isEmpty())
            return

        // Five space-separated fields in a fixed order: start file, start line, end file, end
        // line, progress interval. With the sample line, -1 and -1 mean from the first line to the
        // last, and progress is reported every 100 lines.
        val args = line.split(' ')
        tool.executeTransaction(args[0], args[1].toInt(), args[2], args[3].toInt(), args[4].toInt())
    }

    /**
     * Sets every measure of the cube at the given directory to null. The confirmation below is
     * read from the console even when the path comes from the command line, so a scripted call
     * still needs a "Y" on standard input.
     */
    private fun databaseDesensitization(commandLineParser: CommandLineParser? = null) {
        val cubePath = if (commandLineParser != null) {
            commandLineParser.getFunctionParameter(0)
        } else {
            print("""
                |数据库脱敏工具：
                |将指定的数据库所有度量值置为 null
                |""".trimMargin())
            getParameter("请输入您需要操作数据库目录，一般是跟 cube 同名的目录")
        }
        print("数据库脱敏不可逆，请再次确认是否将 $cubePath 所在的数据库进行脱敏？（Y/N）：")
        val sure = readLine()
        if (sure != null && sure.equals("Y", true)) {
            val cubeTool = CubeTool()
            print("""
                |开始对 $cubePath 所在的数据库进行脱敏...
                |""".trimMargin())
            cubeTool.databaseDesensitization(cubePath)
            print("已完成脱敏！\n")
        } else {
            print("""
                |结束流程，未对 $cubePath 所在的数据库进行脱敏！
                |""".trimMargin())
        }
    }

    /**
     * Positional order in function mode: 0 cube name, 1 parent database directory, 2 backup output
     * directory.
     */
    private fun backup(commandLineParser: CommandLineParser? = null) {
        val cubeName: String
        val backupPath: String
        val databasePath: String
        if (commandLineParser != null) {
            cubeName = commandLineParser.getFunctionParameter(0)
            databasePath = commandLineParser.getFunctionParameter(1)
            backupPath = commandLineParser.getFunctionParameter(2)
        }
        else {
            print("数据库备份工具：\n对指定数据库进行备份。\n")
            cubeName = getCubeName()
            databasePath = getParameter("请输入备份数据库所在的父目录，一般是名称为 “database” 的目录")
            backupPath = getParameter("请输入生成的备份文件存放目录")
        }

        // 如果备份目录不存在则创建目录备份文件
        val backupDirectoryFile = File(backupPath)
        // mkdirs creates any missing parent directories too, so a nested output path works on a
        // first run.
        if (!backupDirectoryFile.exists()) {
            backupDirectoryFile.mkdirs()
        }

        // 执行备份
        CubeRebuild(databasePath, cubeName).use { cubeRebuild ->
            val backupName = cubeName + "-" + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + ".backup"
            // The file name is the cube name, a dash, 14 digits of local
            // year-month-day-hour-minute-second, and ".backup". For cube "sales" it reads "sales-"
            // followed by those digits and ".backup", matching the pattern that recoveryV1 tells
            // users to expect.
            print("""
                |备份文件名为 $backupName
                |""".trimMargin())
            print("""
                |正在对数据库 $cubeName 进行备份...
                |""".trimMargin())
            // The CubeRebuild instance is closed by use when this block ends, whether backup
            // succeeds or throws.
            val backupFile = File(Paths.get(backupPath, backupName).toString())
            cubeRebuild.backup(backupFile)
            print("""
                |数据库 $cubeName 备份完成！
                |""".trimMargin())
        }
    }

    /**
     * Positional order in function mode: 0 cube name, 1 target parent database directory, 2
     * absolute path of the backup file.
     */
    private fun recovery(commandLineParser: CommandLineParser? = null) {
        val cubeName: String
        val databasePath: String
        val backupFilePath: String
        if (commandLineParser != null) {
            cubeName = commandLineParser.getFunctionParameter(0)
            databasePath = commandLineParser.getFunctionParameter(1)
            backupFilePath = commandLineParser.getFunctionParameter(2)
        }
        else {
            print("数据库还原工具：\n将指定备份文件还原。\n")
            cubeName = getCubeName()
            databasePath = getParameter("请输入还原到的目标数据库父目录，一般是名称为 “database” 的目录")
            backupFilePath = getParameter("请输入进行还原的备份文件的绝对路径")
        }

        // 如果备份目录不存在则创建目录备份文件
        val backupDirectoryFile = File(backupFilePath)
        if (!backupDirectoryFile.exists()) {
            backupDirectoryFile.mkdirs()
        }

        // 执行还原
        CubeRebuild(databasePath, cubeName).use { cubeRebuild ->
            print("""
                |正在对数据库 $cubeName 进行还原...
                |""".trimMargin())
            // The same path string from the input is used as the backup file handed to
            // CubeRebuild.recovery.
            val backupFile = File(backupFilePath)
            cubeRebuild.recovery(backupFile)
            print("""
                |数据库 $cubeName 还原完成！
                |""".trimMargin())
        }
    }

    /**
     * Positional order in function mode: 0 cube name, 1 target parent directory, 2 transaction log
     * directory, 3 backup file. CubeTool receives them in a different order: target, cube, backup,
     * log.
     */
    private fun transactionLogRedo(commandLineParser: CommandLineParser? = null) {
        val cubeName: String
        val targetPath: String
        val transactionLogPath: String
        val backupFilePath: String
        if (commandLineParser != null) {
            cubeName = commandLineParser.getFunctionParameter(0)
            targetPath = commandLineParser.getFunctionParameter(1)
            transactionLogPath = commandLineParser.getFunctionParameter(2)
            backupFilePath = commandLineParser.getFunctionParameter(3)
        }
        else {
            print("事务日志 redo 工具：\n根据备份文件和事务日志进行重建数据库。\n")
            cubeName = getCubeName()
            targetPath = getParameter("请输入新建数据库父目录的绝对路径")
            transactionLogPath = getParameter("请输入事务日志目录绝对路径")
            // allowNull permits an empty answer, which reaches CubeTool as "" and, per the prompt,
            // means the redo starts from the beginning of the log with no backup.
            backupFilePath = getParameter("请输入备份文件绝对路径（空表示没有备份文件，事务日志从头开始redo）", true)
        }
        print("""
            |正在对数据库 $cubeName 进行重建...
            |""".trimMargin())

        val cubeTool = CubeTool()
        cubeTool.transactionLogRedo(targetPath, cubeName, backupFilePath, transactionLogPath)
        print("""
            |数据库 $cubeName 已重建成功!
            |""".trimMargin())
    }

    private fun singleDatabaseDowngradeMetadata(commandLineParser: CommandLineParser? = null) {
        val cubePath = if (commandLineParser != null) {
            commandLineParser.getFunctionParameter(0)
        } else {
            print("指定数据库元数据降级（由 MMF 版本降级为 json 版本）工具：\n执行指定目录下所在的数据库的元数据降级。\n")
            getParameter("请输入您需要操作数据库目录，一般是跟 cube 同名的目录")
        }

        print("正在对数据库的元数据降级...\n")
        val tool = CubeTool()
        try {
            tool.downgradeMetadata(cubePath)
        }
        catch (ex: Exception) {
            print("数据库元数据降级过程中出现问题，报错堆栈信息如下：\n")
            ex.printStackTrace()
        }
        print("已完成对数据库的元数据降级！\n")
    }

    /**
     * Downgrades metadata for every immediate subdirectory of the given parent. Plain files are
     * skipped, and a failure in one cube is printed and does not stop the others.
     */
    private fun allDatabaseDowngradeMetadata(commandLineParser: CommandLineParser? = null) {
        val databasePath = if (commandLineParser != null) {
            commandLineParser.getFunctionParameter(0)
        } else {
            print("所有数据库元数据降级（由 MMF 版本降级为 json 版本）工具：\n执行指定目录下所有数据库的元数据降级。\n")
            getParameter("请输入您需要操作所有数据库父目录，一般是名称为 “database” 的目录")
        }
        print("请再次确认是否执行 $databasePath 目录下所有数据库的元数据降级？（Y/N）：")
        val readWord = readLine()
        // Only "y" or "Y" continues; in function mode this answer is still read from standard
        // input.
        if (readWord == null || !readWord.equals("Y", true)) {
            print("取消执行元数据降级！\n")
            return
        }

        print("正在对所有数据库的元数据降级...\n")
        val tool = CubeTool()
        // listFiles returns null when the path is not a directory or cannot be read, which is
        // reported as "not found" here.
        val files = File(databasePath).listFiles()
        if (files == null) {
            print("未能找到目录：$databasePath\n")
            return
        }
        for (file in files) {
            if (file.isDirectory) {
                try {
                    tool.downgradeMetadata(file.path)
                }
                catch (ex: Exception) {
                    print("""
                        |数据库 ${file.name} 元数据降级过程中出现问题，报错堆栈信息如下：
                        |""".trimMargin())
                    ex.printStackTrace()
                }
            }
        }
        print("已完成对所有数据库的元数据降级！\n")
    }

    /**
     * ReplicationTool returns a pair of start and end LSN, or null, which is reported here as a
     * missing control file.
     */
    private fun readLSNControl(commandLineParser: CommandLineParser? = null) {
        val controlFilePath = if (commandLineParser != null) {
            commandLineParser.getFunctionParameter(0)
        } else {
            print("解析 lsn.control 文件工具：\n解析二进制格式的 lsn.control 文件，展示其保存的 recoveryStartLSN 和 recoveryEndLSN。\n")
            getParameter("请输入您需要操作的 lsn.control 文件绝对路径")
        }
        val tool = ReplicationTool()
        val result = tool.readLSNControl(controlFilePath)
        if (result == null) {
            println("未能找到 control 文件：$controlFilePath")
        }
        else {
            println("recoveryStartLSN = ${result.first}, recoveryEndLSN = ${result.second}")
        }
    }

    private fun updateLSNControl(commandLineParser: CommandLineParser? = null) {
        val controlFilePath: String
        val recoveryStartLSN: Long
        val recoveryEndLSN: Long
        if (commandLineParser != null) {
            controlFilePath = commandLineParser.getFunctionParameter(0)
            // In function mode the LSN values are converted with toLong, so non-numeric text
            // throws NumberFormatException. In prompt mode the same input only cancels the action.
            recoveryStartLSN = commandLineParser.getFunctionParameter(1).toLong()
            recoveryEndLSN = commandLineParser.getFunctionParameter(2).toLong()
        } else {
            print("更改 lsn.control 文件工具：\n更改 lsn.control 文件，更新为指定的 recoveryStartLSN 和 recoveryEndLSN。\n")
            controlFilePath = getParameter("请输入您需要操作的 lsn.control 文件绝对路径")
            recoveryStartLSN = getLongParameter("请输入更新后的 recoveryStartLSN") ?: return
            recoveryEndLSN = getLongParameter("请输入更新后的 recoveryEndLSN") ?: return
        }
        val tool = ReplicationTool()
        tool.updateLSNControl(controlFilePath, recoveryStartLSN, recoveryEndLSN)
        println("完成更新 control 文件！")
    }

    /**
     * Positional order in function mode: 0 redo directory, 1 output text file, 2 start LSN, 3 end
     * LSN. ReplicationTool.parseRedo takes the two LSNs first.
     */
    private fun parseRedo(commandLineParser: CommandLineParser? = null) {
        val redoPath: String
        val parseFilePath: String
        val startLSN: Long
        val endLSN: Long
        if (commandLineParser != null) {
            redoPath = commandLineParser.getFunctionParameter(0)
            parseFilePath = commandLineParser.getFunctionParameter(1)
            startLSN = commandLineParser.getFunctionParameter(2).toLong()
            endLSN = commandLineParser.getFunctionParameter(3).toLong()
        } else {
            print("解析 redo 日志工具：\n将指定 LSN 范围的二进制格式的 redo 日志解析为文本格式。\n")
            redoPath = getParameter("请输入您需要操作的 redo 日志目录绝对路径")
            parseFilePath = getParameter("请输入解析后文本的存放文件绝对路径")
            startLSN = getLongParameter("请输入 startLSN") ?: return
            endLSN = getLongParameter("请输入 endLSN") ?: return
        }
        val tool = ReplicationTool()
        // The LSN range and both paths are passed as given; no check here that startLSN is not
        // greater than endLSN.
        tool.parseRedo(startLSN, endLSN, redoPath, parseFilePath)
        println("完成解析 LSN（$startLSN - $endLSN）的 redo 文件！")
    }

    /**
     * Positional order in function mode: 0 database directory, 1 backup target directory.
     */
    private fun totalBackup(commandLineParser: CommandLineParser? = null) {
        val databasePath: String
        val backupPath: String
        if (commandLineParser != null) {
            databasePath = commandLineParser.getFunctionParameter(0)
            backupPath = commandLineParser.getFunctionParameter(1)
        } else {
            print("全量备份工具：\n全量备份，仅对数据库进行全量备份，未涉及控制文件和redo.record。\n")
            databasePath = getParameter("请输入您需要操作的数据库目录，一般是名称为 “database” 的目录")
            backupPath = getParameter("请输入备份的目标目录")
        }
        println("开始全量备份...")
        val tool = ReplicationTool()
        tool.totalBackup(databasePath, backupPath)
        println("完成全量备份！")
    }

    /**
     * The argument order is the reverse of totalBackup: 0 backup file, 1 target database
     * directory.
     */
    private fun totalRecovery(commandLineParser: CommandLineParser? = null) {
        val backupPath: String
        val databasePath: String
        if (commandLineParser != null) {
            backupPath = commandLineParser.getFunctionParameter(0)
            databasePath = commandLineParser.getFunctionParameter(1)
        } else {
            print("全量恢复工具：\n根据全量备份文件进行全量恢复。\n")
            backupPath = getParameter("请输入您需要全量恢复的备份文件绝对路径")
            databasePath = getParameter("请输入恢复的目标数据库目录，一般是名称为 “database” 的目录")
        }
        println("开始全量恢复...")
        val tool = ReplicationTool()
        tool.totalRecovery(backupPath, databasePath)
        println("完成全量恢复！")
    }

    /**
     * Positional order in function mode: 0 source parent directory holding the original cubes, 1
     * target parent directory where the rebuilt cubes go.
     */
    private fun totalTransactionLogRedo(commandLineParser: CommandLineParser? = null) {
        val sourcePath: String
        val targetPath: String
        if (commandLineParser != null) {
            sourcePath = commandLineParser.getFunctionParameter(0)
            targetPath = commandLineParser.getFunctionParameter(1)
        } else {
            print("所有数据库事务日志 redo 工具：\n将所有保存所有事务日志的 cube 进行重做（不包含从其他地方还原过来的 cube）。\n")
            sourcePath = getParameter("请输入原始数据库父目录的绝对路径")
            targetPath = getParameter("请输入新建数据库父目录的绝对路径")
        }

        print("正在对数据库进行重建...\n")
        val cubeTool = CubeTool()
        cubeTool.totalTransactionLogRedo(sourcePath, targetPath)
        print("数据库已重建成功!\n")
    }

    /**
     * Takes a single parent directory, from parameter 0 or a prompt, and hands it to
     * BitMapCheckTool.
     */
    private fun checkBitMap(commandLineParser: CommandLineParser? = null) {
        val sourcePath: String
        if (commandLineParser != null) {
            sourcePath = commandLineParser.getFunctionParameter(0)
        } else {
            print("所有数据库位图对比工具：")
            sourcePath = getParameter("请输入数据库父目录的绝对路径")
        }

        print("正在对数据库进行位图对比...\n")
        // Called on the class name with no instance, so no tool object is created here, unlike the
        // other handlers.
        BitMapCheckTool.checkBitMap(sourcePath)
        print("数据库位图对比成功!\n")
    }
}
