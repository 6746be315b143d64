package kd.bos.olap.autoProxys

/**
 * The first run is at comparisonHour:comparisonMinute:comparisonSecond, then every
 * comparisonTaskInterval seconds. Each run makes comparisonNumber attempts, comparisonInterval
 * seconds apart.
 */
data class ComparisonTaskConfig(
    val comparisonServerIP1: String,
    val comparisonServerIP2: String,
    val comparisonHour: Int,
    val comparisonMinute: Int,
    val comparisonSecond: Int,
    val comparisonTaskInterval: Long,
    val comparisonNumber: Int,
    val comparisonInterval: Int
)
