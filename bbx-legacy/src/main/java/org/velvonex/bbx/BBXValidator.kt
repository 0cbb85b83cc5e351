package org.velvonex.bbx

import nu.xom.Document
import nu.xom.Element
import org.velvonex.utd.config.StyleDefinitions
import org.velvonex.utd.internal.xml.FastXPath

/** Checks a document against the BBX model. */
object BBXValidator {

    /** Throws on the first rule [doc] breaks: its format version, an unknown type or an undefined style. */
    fun validateDocument(doc: Document, styleDefs: StyleDefinitions) {
        val version = BBX.ATTRIB_VERSION.get(doc.rootElement)
        require(version == BBX.FORMAT_VERSION.toString()) { "Format version $version instead of ${BBX.FORMAT_VERSION}" }
        FastXPath.descendantOrSelf(BBX.getRoot(doc)).filterIsInstance<Element>()
            .filter { it.namespaceURI == BBX.BB_NAMESPACE }
            .forEach { elem ->
                val coreType = BBX.getTypeOrNull(elem) ?: throw IllegalArgumentException("Unknown element ${elem.localName}")
                coreType.getSubType(elem)
                BBX._ATTRIB_OVERRIDE_STYLE.get(elem)?.let {
                    requireNotNull(styleDefs.getStyleByName(it)) { "Undefined style $it" }
                }
            }
    }
}
