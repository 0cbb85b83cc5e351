package org.velvonex.bbx.fixers2

import nu.xom.Element
import nu.xom.Node
import nu.xom.Text
import org.velvonex.bbx.BBX
import org.velvonex.utd.internal.xml.FastXPath

/**
 * Repairs a BBX tree so that it follows the model: text, spans and inlines standing directly in a
 * section or container go into a DEFAULT block, neighbours sharing one block.
 */
object LiveFixer {

    fun fix(root: Element) {
        FastXPath.descendantOrSelf(root).filterIsInstance<Element>()
            .filter { BBX.SECTION.isA(it) || BBX.CONTAINER.isA(it) }
            .toList()
            .forEach { parent ->
                var block: Element? = null
                for (child in (0 until parent.childCount).map { parent.getChild(it) }) {
                    if (needsBlock(child) || (block != null && child is Text)) {
                        val target = block ?: BBX.BLOCK.DEFAULT.create().also { parent.insertChild(it, parent.indexOf(child)) }
                        child.detach()
                        target.appendChild(child)
                        block = target
                    } else {
                        block = null
                    }
                }
            }
    }

    private fun needsBlock(node: Node) = (node is Text && node.value.isNotBlank()) || BBX.SPAN.isA(node) || BBX.INLINE.isA(node)
}
