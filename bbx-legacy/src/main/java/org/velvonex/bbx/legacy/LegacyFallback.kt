package org.velvonex.bbx.legacy

import nu.xom.Element
import nu.xom.Text
import org.velvonex.bbx.BBX

/** Turns content that can't be kept as it is into Body Text, and describes it for the report. */
object LegacyFallback {

    private const val DESCRIPTION_LENGTH = 60

    private val WHITESPACE = Regex("\\s+")

    /** Replaces [elem] with a Body Text block of its visible text and returns the report line. */
    fun replaceWithBodyText(elem: Element): String {
        val entry = describe(elem)
        elem.parent.replaceChild(elem, bodyTextBlock(collapsedText(elem)))
        return entry
    }

    /** The element's name and type, then the start of its visible text, as `BLOCK STYLE "text"`. */
    fun describe(elem: Element): String {
        val type = elem.getAttributeValue("type", BBX.BB_NAMESPACE) ?: elem.getAttributeValue("type")
        val text = collapsedText(elem)
        val shown = if (text.length > DESCRIPTION_LENGTH) text.take(DESCRIPTION_LENGTH) + "..." else text
        return "${elem.localName}${type?.let { " $it" }.orEmpty()} \"$shown\""
    }

    /** The text of [elem], leaving out everything inside elements of the UTD namespace. */
    fun visibleText(elem: Element): String = (0 until elem.childCount).joinToString("") { i ->
        when (val child = elem.getChild(i)) {
            is Text -> child.value
            is Element -> if (child.namespaceURI == BBX.UTD_NAMESPACE) "" else visibleText(child)
            else -> ""
        }
    }

    private fun collapsedText(elem: Element) = visibleText(elem).replace(WHITESPACE, " ").trim()

    fun bodyTextBlock(text: String): Element =
        BBX.BLOCK.STYLE.create("Body Text").also { if (text.isNotEmpty()) it.appendChild(text) }
}
