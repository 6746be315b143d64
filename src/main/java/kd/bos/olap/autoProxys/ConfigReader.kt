/*
 * Loads key/value settings for the auto-proxy tasks from an XML file and builds task configuration
 * objects from them. confMap parses the file and collects the key and value attributes of config
 * elements into a map that the typed getters read. The server addresses and executeComparisonTask
 * are read during construction, so a missing file or key fails the constructor. The comparison
 * config is built lazily and only when executeComparisonTask is true. The synchronization config
 * uses fixed schedule values.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olap.autoProxys

import com.sun.org.apache.xerces.internal.parsers.DOMParser
import java.io.File
import java.io.FileInputStream
import org.w3c.dom.Element
import org.xml.sax.InputSource

internal class ConfigReader(private val xmlFilePath: String) {

	private val serverIP1 = getStringConfigValue("serverIP1")
	private val serverIP2 = getStringConfigValue("serverIP2")

	val executeComparisonTask = getBoolConfigValue("executeComparisonTask")

	/**
	 * These stay null until the matching property is first read, when its getter builds and stores
	 * the value.
	 */
	private var _comparisonTaskConfig: ComparisonTaskConfig? = null
	private var _synchronizationTaskConfig: SynchronizationTaskConfig? = null

	val comparisonTaskConfig: ComparisonTaskConfig
		get() {
			val config = _comparisonTaskConfig
			if (config == null) {
				if (executeComparisonTask) {
					// The comparison keys are read only here, so a missing or non-numeric key
					// surfaces on first access rather than at construction.
					val config = ComparisonTaskConfig(serverIP1,
													serverIP2,
													getIntConfigValue("comparisonHour"),
													getIntConfigValue("comparisonMinute"),
													getIntConfigValue("comparisonSecond"),
													getLongConfigValue("comparisonTaskInterval"),
													getIntConfigValue("comparisonNumber"),
													getIntConfigValue("comparisonInterval"))
					_comparisonTaskConfig = config
					return config
				} else {
					// Reading comparisonTaskConfig while executeComparisonTask is false throws,
					// which is why toString checks the flag first.
					throw RuntimeException()
				}
			}
			return config
		}

	val synchronizationTaskConfig: SynchronizationTaskConfig
		get() {
			val config = _synchronizationTaskConfig
			if (config == null) {
				// The schedule values are fixed here, and only the two server addresses come from
				// the file.
				val config = SynchronizationTaskConfig(serverIP1,
												serverIP2,
												-1,
												0,
												0,
												300L)
				_synchronizationTaskConfig = config
				return config
			}
			return config
		}

	private fun <T> getConfigValue(key: String, transform: (String) -> T): T {
		// An absent key throws. A key that is present with an empty value still reaches transform.
		val value = confMap[key] ?: throw RuntimeException("$key 未在配置文件配置")
		return try {
			transform(value)
		} catch (ex: Exception) {
			// Any exception from transform is rethrown with this message, whatever the target
			// type, and the original exception is not attached.
			throw RuntimeException("$key 应配置为数值类型")
		}
	}

	private fun getStringConfigValue(key: String): String {
		return getConfigValue(key) {
			value -> value
		}
	}

	private fun getBoolConfigValue(key: String): Boolean {
		return getConfigValue(key) {
			// The match ignores case, so "TRUE" gives true, while any other text, an empty value
			// included, gives false instead of failing.
			value -> value.equals("true", true)
		}
	}

	private fun getIntConfigValue(key: String): Int {
		return getConfigValue(key) {
			// toInt rejects text such as "5.0" or " 5", and getConfigValue turns that into the
			// numeric-type error.
			value -> value.toInt()
		}
	}

	private fun getLongConfigValue(key: String): Long {
		return getConfigValue(key) {
			value -> value.toLong()
		}
	}

	private var _confMap: HashMap<String, String>? = null
	private val confMap: HashMap<String, String>
		get() {
			val cachedConfMap = _confMap
			if (cachedConfMap != null) {
				return cachedConfMap
			}

			val confMap = HashMap<String, String>()

			val xmlFile = File(xmlFilePath)
			if (!xmlFile.exists()) {
				throw RuntimeException("$xmlFilePath not found!")
			}
			FileInputStream(xmlFile).use { input ->
				val parser = DOMParser()
				// 禁止加载外部实体和外部DTD
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false)
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
				parser.parse(InputSource(input))
				val doc = parser.document
				val root = doc.documentElement

				// This matches config elements at any depth below the root, in document order.
				val nodeList = root.getElementsByTagName("config")
				val confNum = nodeList.length
				for (i in 0 until confNum) {
					val ele = nodeList.item(i) as Element
					// getAttribute returns an empty string for a missing attribute, so elements
					// without a key are skipped and a missing value is stored as empty. For a
					// repeated key, the last element wins.
					if (ele.getAttribute("key") != "") {
						val key = ele.getAttribute("key")
						val value = ele.getAttribute("value")
						confMap[key] = value
					}
				}
			}

			_confMap = confMap
			return confMap
		}

	override fun toString(): String {
		val strBuilder = StringBuilder()
		// The synchronization config is always printed, and the comparison config is added only
		// when enabled, which avoids the throw in its getter.
		strBuilder.append("\n" + synchronizationTaskConfig)
		if (executeComparisonTask) {
			strBuilder.append("\n" + comparisonTaskConfig)
		}
		return strBuilder.toString()
	}
}
