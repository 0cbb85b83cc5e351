package org.velvonex.bbx.legacy

import nu.xom.Element
import org.velvonex.bbx.BBX

/** Recognises VelvoNex documents, BBX and 2.x alike, and reads their version. */
object LegacyFormat {

    fun isBbDoc(root: Element): Boolean = root.localName == "bbdoc" && root.namespaceURI == BBX.BB_NAMESPACE

    /** The BBX format version of the root, or else the text of the head's version element (2.x). */
    fun versionText(root: Element): String? = BBX.ATTRIB_VERSION.get(root)
        ?: root.getFirstChildElement("head", BBX.BB_NAMESPACE)?.childElements
            ?.firstOrNull { it.localName == "version" }?.value?.trim()
}
