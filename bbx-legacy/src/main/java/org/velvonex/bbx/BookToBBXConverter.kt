package org.velvonex.bbx

import nu.xom.Document
import nu.xom.Element
import org.velvonex.bbx.fixers.ImportFixerMap
import org.velvonex.utd.config.StyleDefinitions
import org.velvonex.utd.internal.xml.FastXPath
import org.slf4j.LoggerFactory

/**
 * Brings documents to BBX by applying fixer maps: the fixes of [bookFixerMap], which a book import
 * has and an upgrade of a BBX document doesn't, then those of [fixerMap]. A fix may only give a
 * style that [styleDefs] defines.
 */
class BookToBBXConverter(
    private val bookFixerMap: ImportFixerMap?,
    private val fixerMap: ImportFixerMap,
    private val styleDefs: StyleDefinitions
) {
    private val log = LoggerFactory.getLogger(BookToBBXConverter::class.java)

    /** Applies the fixes to [doc] and stamps it with format [version]. */
    fun doUpgrade(doc: Document, description: String, version: Int) {
        val fixes = listOfNotNull(bookFixerMap, fixerMap).flatMap { it.fixes }
        fixes.mapNotNull { it.style }.forEach {
            requireNotNull(styleDefs.getStyleByName(it)) { "Fixer map gives the unknown style $it" }
        }
        val fixed = FastXPath.descendant(doc.rootElement).filterIsInstance<Element>().toList().count { elem ->
            val fix = fixes.firstOrNull { BBX._ATTRIB_TYPE.get(elem) == it.type && BBX.getTypeOrNull(elem)?.name == it.element }
                ?: return@count false
            BBX._ATTRIB_TYPE.set(elem, fix.newType)
            fix.style?.let { BBX._ATTRIB_OVERRIDE_STYLE.set(elem, it) }
            true
        }
        BBX.setFormatVersion(doc, version)
        log.info("{}: fixed {} elements", description, fixed)
    }
}
