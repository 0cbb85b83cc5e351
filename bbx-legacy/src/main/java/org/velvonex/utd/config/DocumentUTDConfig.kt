package org.velvonex.utd.config

import nu.xom.Document
import nu.xom.Element
import org.velvonex.bbx.BBX

/** Page size in braille cells a line and lines a page. */
data class PageSettings(val cellsPerLine: Int, val linesPerPage: Int)

/** Whether braille is written in ASCII braille rather than in Unicode braille cells. */
data class BrailleSettings(val useAsciiBraille: Boolean)

/**
 * Reads the UTD settings that a document keeps in its head, `utd:pageSettings` and
 * `utd:brailleSettings`; a document without them gets the defaults. Settings that can't be read
 * throw.
 */
enum class DocumentUTDConfig {
    NIMAS;

    fun loadPageSettings(doc: Document): PageSettings {
        val settings = settingsElement(doc, "pageSettings")
        return PageSettings(positive(settings, "cellsPerLine", 40), positive(settings, "linesPerPage", 25))
    }

    fun loadBrailleSettings(doc: Document): BrailleSettings =
        BrailleSettings((settingsElement(doc, "brailleSettings")?.getAttributeValue("useAsciiBraille") ?: "false").toBooleanStrict())

    private fun settingsElement(doc: Document, name: String): Element? =
        BBX.getHead(doc).getFirstChildElement(name, BBX.UTD_NAMESPACE)

    private fun positive(settings: Element?, name: String, default: Int): Int {
        val value = settings?.getAttributeValue(name)?.trim()?.toInt() ?: default
        require(value > 0) { "$name must be positive, not $value" }
        return value
    }
}
