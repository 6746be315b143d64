/*
 * Shares one Jackson ObjectMapper, which leaves null fields out when writing JSON, and one
 * JsonFactory.
 */
package kd.bos.olap.repairTools

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper {
    val mapper = ObjectMapper().apply {
        setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }
    val defaultFactory = JsonFactory()
}
