package org.velvonex.bbx.legacy

/**
 * What an import or upgrade of a [release] document of [version] had to turn into Body Text or plain
 * text, one line for each piece in [fallbacks].
 */
data class LegacyImportReport(val release: String, val version: String, val fallbacks: List<String>)
