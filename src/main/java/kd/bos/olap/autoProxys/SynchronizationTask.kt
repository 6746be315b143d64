/*
 * Each scheduled run reads the replication status of two configured OLAP servers to pick a slave
 * and a master. It then copies the slave's health reports tagged "fromOtherServer" onto the
 * master. If no slave is found but a master is, or the slave's reports can't be read, it commits a
 * warning or error report to the master instead. Every remote call goes through dealException, so
 * one failing call is logged and the run carries on.
 */
package kd.bos.olap.autoProxys

import kd.bos.olapServer2.tools.getCurrentTime

import org.slf4j.Logger

class SynchronizationTask(
    private val config: SynchronizationTaskConfig,
    logger: Logger
) : ScheduleTask(config.synchronizationHour, config.synchronizationMinute, config.synchronizationSecond, config.synchronizationTaskInterval, logger) {
    override val taskName: String
        get() = "SynchronizationTask"

    override fun executeCore() {
        logger.selfInfo("Start SynchronizationTask.")
        val server1 = OlapServerHelper(config.synchronizationServer1)
        val server2 = OlapServerHelper(config.synchronizationServer2)
        // Server1 is checked before server2; a status read that throws yields null, which is not
        // true, so that server does not qualify.
        val slaveServer = if (dealException({ server1.replicationStatus in arrayOf("Slave", "Backup") }) == true) {
            server1
        } else if (dealException({ server2.replicationStatus in arrayOf("Slave", "Backup") }) == true) {
            server2
        } else {
            logger.selfError("Neither ${server1.serverIP} nor ${server2.serverIP} is Slave")
            null
        }
        // The master is chosen the same way, independently of the slave; with no master found,
        // only error logs are written this run.
        val masterServer = if (dealException({ server1.replicationStatus == "Master" }) == true) {
            server1
        } else if (dealException({ server2.replicationStatus == "Master" }) == true) {
            server2
        } else {
            logger.selfError("Neither ${server1.serverIP} nor ${server2.serverIP} is Master")
            null
        }
        val tag = "fromOtherServer"
        if (slaveServer == null && masterServer != null) {
            // 发送健康报告提示，暂时无法确定slave服务器
            val newReport = HealthReport("AutoProxy-SynchronizationTask-NoSlave", null, "AutoProxy-SynchronizationTask-NoSlave: 无法确定 Slave 服务（Slave 服务停止或者没有状态为 Slave/Backup 的服务）", HealthReportLevel.Warning, hashSetOf(tag), null, 0, null)
            logger.selfInfo("Commit a health report To ${masterServer.serverIP}: $newReport")
            dealException({ masterServer.commitHealthReport(newReport) })
        }
        if (slaveServer != null && masterServer != null) {
            // Filled by the beforeLogException hook so the error report below can quote why
            // fetching failed.
            var exception = ""
            val slaveReports = dealException({
                slaveServer.getHealthReport(tag)
            }, {
                exception = it.message ?: "No Exception Message."
            })
            if (slaveReports == null) {
                // 无法获取slave的健康报告
                val newReport = HealthReport("AutoProxy-SynchronizationTask-GetSlaveReportError-${getCurrentTime()}", null, "AutoProxy-SynchronizationTask-GetSlaveReportError: 获取slave的健康报告出错：$exception", HealthReportLevel.Error, hashSetOf(tag), null, 0, null)
                logger.selfInfo("Commit a health report from ${slaveServer.serverIP} To ${masterServer.serverIP}: $newReport")
                dealException({ masterServer.commitHealthReport(newReport) })
            } else {
                // Runs before the copying, even when the slave has no reports; a failure here is
                // logged and the copying still goes ahead.
                dealException({ masterServer.solveAccessStrategy(tag) })
                if (slaveReports.isNotEmpty()) {
                    for (report in slaveReports) {
                        // The copy keeps the slave report's cube, level and date, prefixes the id
                        // and message, and carries only the tag, so a report with id r1 arrives as
                        // FromOtherServer-r1.
                        val newReport = HealthReport(
                            "FromOtherServer-${report.id}",
                            report.cube,
                            "FromOtherServer-${report.message}",
                            report.level,
                            hashSetOf(tag),
                            null,
                            0,
                            report.date
                        )
                        logger.selfInfo("Commit a health report from ${slaveServer.serverIP} To ${masterServer.serverIP}: $newReport")
                        // Each report is committed separately, so one rejected report doesn't stop
                        // the rest.
                        dealException({ masterServer.commitHealthReport(newReport) })
                    }
                }
            }
        }
        logger.selfInfo("End SynchronizationTask.")
    }
}
