// Stand-in for the OLAP server's time helper (kd.bos.olapServer2 can't be had).
package kd.bos.olapServer2.tools

import java.text.SimpleDateFormat
import java.util.Date

fun getCurrentTime(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date())
