package org.velvonex.utd.internal.xml

import nu.xom.Element
import nu.xom.Node

object XMLHandler {

    /** Puts the children of [elem] in its place. */
    fun unwrapElement(elem: Element) {
        val parent = elem.parent
        var index = parent.indexOf(elem)
        while (elem.childCount > 0) parent.insertChild(elem.removeChild(0), ++index)
        elem.detach()
    }

    /** The nearest element from [node] up to the root, [node] included, that [matches]. */
    fun ancestorVisitorElement(node: Node, matches: (Element) -> Boolean): Element? =
        generateSequence(node) { it.parent }.filterIsInstance<Element>().firstOrNull(matches)
}
