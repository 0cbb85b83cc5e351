package org.velvonex.bbx.fixers2

import nu.xom.Document
import nu.xom.Element
import org.velvonex.bbx.BBX
import org.velvonex.utd.internal.xml.FastXPath

/**
 * Format 4 moved the level of a list item from `bb:level` to `bb:itemLevel`, and gave each list
 * its `bb:listLevel`, the deepest level of its items. A level that is not a number can't be upgraded.
 */
object BBXTo4Upgrader {

    fun upgrade(doc: Document) {
        val elements = FastXPath.descendant(doc.rootElement).filterIsInstance<Element>().toList()
        elements.filter { BBX.BLOCK.LIST_ITEM.isA(it) }.forEach { item ->
            item.getAttribute("level", BBX.BB_NAMESPACE)?.let { level ->
                BBX.BLOCK.LIST_ITEM.ATTRIB_ITEM_LEVEL.set(item, level.value.trim().toInt())
                item.removeAttribute(level)
            }
        }
        elements.filter { BBX.CONTAINER.LIST.isA(it) }.forEach { list ->
            val levels = list.childElements.mapNotNull { BBX.BLOCK.LIST_ITEM.ATTRIB_ITEM_LEVEL.get(it) }
            BBX.CONTAINER.LIST.ATTRIB_LIST_LEVEL.set(list, levels.maxOrNull() ?: 0)
        }
    }
}
