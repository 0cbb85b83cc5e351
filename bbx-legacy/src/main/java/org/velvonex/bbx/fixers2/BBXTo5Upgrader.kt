package org.velvonex.bbx.fixers2

import java.util.EnumSet
import nu.xom.Document
import nu.xom.Element
import org.velvonex.bbx.BBX
import org.velvonex.utd.internal.xml.FastXPath
import org.velvonex.utd.properties.EmphasisType

/**
 * Format 5 replaced the inlines of format 4 that each stood for one emphasis (an INLINE of type
 * BOLD, ITALICS, ...) with EMPHASIS inlines. An inline of any other type can't be upgraded.
 */
object BBXTo5Upgrader {

    fun upgrade(doc: Document) {
        FastXPath.descendant(doc.rootElement).filterIsInstance<Element>()
            .filter { BBX.INLINE.isA(it) && !BBX.INLINE.EMPHASIS.isA(it) && !BBX.INLINE.MATHML.isA(it) }
            .toList()
            .forEach { old ->
                val emphasis = EmphasisType.valueOf(BBX._ATTRIB_TYPE.get(old).orEmpty())
                val inline = BBX.INLINE.EMPHASIS.create(EnumSet.of(emphasis))
                old.parent.replaceChild(old, inline)
                while (old.childCount > 0) inline.appendChild(old.removeChild(0))
            }
    }
}
