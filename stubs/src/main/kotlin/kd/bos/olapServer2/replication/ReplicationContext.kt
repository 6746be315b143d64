// Stand-in for the OLAP server's replication context (kd.bos.olapServer2 can't be had): a holder.
package kd.bos.olapServer2.replication

class ReplicationContext(val lsn: Long, val redoPath: String)
