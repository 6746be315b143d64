package kd.bos.olap.autoProxys

/**
 * A difference found between the two servers; logged as a warning, not as an error.
 */
class ComparisonException(message: String) : RuntimeException(message)
