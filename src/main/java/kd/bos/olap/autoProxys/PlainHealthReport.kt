package kd.bos.olap.autoProxys

/**
 * The fields every health report carries; date is the time text, or null.
 */
internal open class PlainHealthReport(
    val id: String,
    val cube: String?,
    val message: String,
    val level: HealthReportLevel,
    val date: String?
)
