package org.velvonex.utd.internal.xml

import nu.xom.Node

/** The XPath axes that the BBX code walks, as lazy sequences in document order. */
object FastXPath {

    fun descendant(node: Node): Sequence<Node> = sequence {
        for (i in 0 until node.childCount) {
            val child = node.getChild(i)
            yield(child)
            yieldAll(descendant(child))
        }
    }

    fun descendantOrSelf(node: Node): Sequence<Node> = sequenceOf(node) + descendant(node)
}
