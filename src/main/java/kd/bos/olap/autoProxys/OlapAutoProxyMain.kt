/*
 * Starts the auto proxy. Loading the object reads conf/autoProxyConf.xml under the working
 * directory, and main logs and prints that configuration. It always builds a SynchronizationTask,
 * adds a ComparisonTask only when executeComparisonTask is set, and then calls execute on each
 * task in that order. executorService is a two-thread scheduled pool shared within the module.
 */
package kd.bos.olap.autoProxys

import java.nio.file.Paths
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import org.slf4j.LoggerFactory

object OlapAutoProxyMain {
    private val logger = LoggerFactory.getLogger("autoProxyLog")
    private val autoProxyConfXmlPath =
            Paths.get(System.getProperty("user.dir"), "conf", "autoProxyConf.xml").toString()
    private val configReader = ConfigReader(autoProxyConfXmlPath)

    internal val executorService: ScheduledExecutorService = Executors.newScheduledThreadPool(2)

    @JvmStatic
    fun main(args: Array<String>) {
        logger.info(configReader.toString())
        println("==============================================================================================")
        print("Kingdee MDD Auto Proxy Starting....")
        println(configReader.toString())
        println("==============================================================================================")
        val tasks = mutableListOf<ScheduleTask>()
        val synchronizationTaskConfig = configReader.synchronizationTaskConfig
        tasks.add(SynchronizationTask(synchronizationTaskConfig, logger))
        if (configReader.executeComparisonTask) {
            val comparisonTaskConfig = configReader.comparisonTaskConfig
            tasks.add(ComparisonTask(comparisonTaskConfig, logger))
        }
        tasks.forEach { it.execute() }
    }
}
