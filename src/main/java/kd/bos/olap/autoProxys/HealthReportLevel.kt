/*
 * Severity levels a HealthReport carries in its level field.
 */
package kd.bos.olap.autoProxys

internal enum class HealthReportLevel {
    Error,
    Warning,
    Information
}
