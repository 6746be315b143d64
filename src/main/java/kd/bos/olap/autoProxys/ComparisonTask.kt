/*
 * Runs a scheduled cross-check of two OLAP servers. executeCore repeats a DatabaseComparison
 * between the two configured addresses comparisonNumber times, pausing comparisonInterval seconds
 * between attempts. If no attempt gets through compare(), it looks for the server whose
 * replication status is Master and commits an error-level HealthReport to it, carrying the last
 * failure message.
 */
package kd.bos.olap.autoProxys

import kd.bos.olapServer2.tools.getCurrentTime
import org.slf4j.Logger

internal class ComparisonTask(private val config: ComparisonTaskConfig, logger: Logger)
	: ScheduleTask(config.comparisonHour
								, config.comparisonMinute
								, config.comparisonSecond
								, config.comparisonTaskInterval
								, logger) {

	override val taskName: String get() {
		return "ComparisonTask"
	}

	override fun executeCore() {
		// Set only when a compare() call returns normally, and one such pass is enough to skip the
		// alert.
		var hasOnePass = false
		var lastException = ""
		val server1 = OlapServerHelper(config.comparisonServerIP1)
		val server2 = OlapServerHelper(config.comparisonServerIP2)

		for (time in 0 until config.comparisonNumber) {
			logger.selfInfo("Start the $time time data comparison")
			dealException({
				DatabaseComparison(server1, server2).compare()
				hasOnePass = true
			}, {
				// Keeps only the latest failure's message for the report, because each failure
				// overwrites the one before.
				lastException = it.message ?: "No Exception Message."
			})
			// There is no sleep after the last attempt, so comparisonNumber 3 with
			// comparisonInterval 10 waits 20 seconds in total.
			if (time != config.comparisonNumber - 1) {
				Thread.sleep(config.comparisonInterval * 1000L)
			}
		}

		// 多次对比数据均不同步时，向主服务器提交告警
		if (!hasOnePass) {
			// server1 is checked first. A master check that yields anything but true, null
			// included, falls through to server2.
			val masterServer =
				if (dealException({ server1.replicationStatus == "Master" }) == true) {
					server1
				} else if (dealException({ server2.replicationStatus == "Master" }) == true) {
					server2
				} else {
					logger.selfError("Comparison failed! but no server is master")
					null
				}

			if (masterServer != null) {
				val reportId = "AutoProxy-ComparisonFailed-" + getCurrentTime()
				val report =
					HealthReport(reportId, null, "AutoProxy-ComparisonFailed: $lastException", HealthReportLevel.Error, 0)
				logger.selfInfo("Comparison failed! Commit a health report To ${masterServer.serverIP}: $report")
				dealException({ masterServer.commitHealthReport(report) })
				logger.selfInfo("Complete Commit a health report.")
			}
		}
	}

}
