// Stand-in for the OLAP server's session (kd.bos.olapServer2 can't be had): a holder of the cube name.
package kd.bos.olapServer2.server

class OlapSession(val cubeName: String)
