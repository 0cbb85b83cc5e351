package org.velvonex.math.mathml

import nu.xom.Attribute
import nu.xom.Element

/** The print text of MathML, kept as AsciiMath in the alttext attribute of the math element. */
object MathModuleUtils {

    fun getMathText(math: Element): String = math.getAttributeValue("alttext") ?: ""

    /** Makes AsciiMath from the MathML and keeps it as the alttext; throws on MathML it can't read. */
    fun setASCIIText(math: Element) = math.addAttribute(Attribute("alttext", asciiMath(math)))

    private fun asciiMath(elem: Element): String {
        val args = elem.childElements.map { asciiMath(it) }
        fun arg(index: Int) = args.getOrElse(index) { throw IllegalArgumentException("${elem.localName} needs ${index + 1} children") }
        return when (elem.localName) {
            "mi", "mn", "mo", "mtext", "ms" -> elem.value.trim()
            "mfrac" -> "(${arg(0)})/(${arg(1)})"
            "msup" -> "${arg(0)}^(${arg(1)})"
            "msub" -> "${arg(0)}_(${arg(1)})"
            "msubsup" -> "${arg(0)}_(${arg(1)})^(${arg(2)})"
            "msqrt" -> "sqrt(${args.joinToString("")})"
            "mroot" -> "root(${arg(1)})(${arg(0)})"
            else -> args.joinToString("")
        }
    }
}
