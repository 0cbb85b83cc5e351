package org.velvonex.bbx.fixers2

import nu.xom.Document
import nu.xom.Element
import org.velvonex.bbx.utd.BBXDynamicOptionStyleMap
import org.velvonex.utd.Style
import org.velvonex.utd.internal.xml.FastXPath

/**
 * Format 6 keeps style options as BBXDynamicOptionStyleMap writes them; format 5 had them as
 * `overrideOption-<name>` attributes without a namespace. An option name that format 6 doesn't
 * know can't be upgraded.
 */
object BBXTo6Upgrader {

    private const val PREFIX = "overrideOption-"

    fun upgrade(doc: Document) {
        FastXPath.descendantOrSelf(doc.rootElement).filterIsInstance<Element>().toList().forEach { elem ->
            (0 until elem.attributeCount).map { elem.getAttribute(it) }
                .filter { it.namespaceURI.isEmpty() && it.localName.startsWith(PREFIX) }
                .forEach { attrib ->
                    val name = attrib.localName.removePrefix(PREFIX)
                    val option = Style.StyleOption.values().firstOrNull { it.optionName == name }
                        ?: throw IllegalArgumentException("Unknown style option $name")
                    elem.removeAttribute(attrib)
                    BBXDynamicOptionStyleMap.setStyleOptionAttrib(elem, option, attrib.value)
                }
        }
    }
}
