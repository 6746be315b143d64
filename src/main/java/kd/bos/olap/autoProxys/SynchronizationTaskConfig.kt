/*
 * Holds both server strings for OlapServerHelper, the first-run clock time and the repeat interval
 * in seconds.
 */
package kd.bos.olap.autoProxys

data class SynchronizationTaskConfig(
    val synchronizationServer1: String,
    val synchronizationServer2: String,
    val synchronizationHour: Int,
    val synchronizationMinute: Int,
    val synchronizationSecond: Int,
    val synchronizationTaskInterval: Long
)
