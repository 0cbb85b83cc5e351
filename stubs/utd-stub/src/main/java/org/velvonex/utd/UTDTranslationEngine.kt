// Stand-in for the braille translation and formatting engine, which can't be had here (see the
// README). It translates the text of each block by a small character table and lays it out in
// lines of the page width; it throws on text or layout it cannot handle.
package org.velvonex.utd

import nu.xom.Document
import nu.xom.Element
import nu.xom.Nodes

class UTDTranslationEngine(
    private val name: String,
    private val cellsPerLine: Int,
    private val linesPerPage: Int,
    private val asciiBraille: Boolean,
) {

    /** Adds a utd:brl element with the braille lines of its text to every block of [doc]. */
    fun translateAndFormatDocument(doc: Document): Document {
        val blocks = doc.query("//*[local-name()='BLOCK' and namespace-uri()='$BB']")
        for (i in 0 until blocks.size()) {
            val block = blocks.get(i) as Element
            val skip = block.getAttributeValue("skipLines", BB)?.toInt() ?: 0
            if (skip > linesPerPage) throw IllegalArgumentException("$name: $skip blank lines do not fit a page of $linesPerPage lines")
            val cells = translate(visibleText(block))
            block.appendChild(Element("utd:brl", UTD).apply { appendChild(layout(cells).joinToString("\n")) })
        }
        return doc
    }

    private fun visibleText(elem: Element): String {
        val texts: Nodes = elem.query(".//text()[not(ancestor::*[namespace-uri()='$UTD'])]")
        return (0 until texts.size()).joinToString("") { texts.get(it).value }.replace(Regex("""\s+"""), " ").trim()
    }

    private fun translate(text: String): String = buildString {
        for (c in text) {
            when {
                c in 'A'..'Z' -> append(CAPITAL).append(dots(c.lowercaseChar()))
                c in '0'..'9' -> append(NUMBER).append(dots(LETTERS[if (c == '0') 9 else c - '1']))
                else -> append(dots(c))
            }
        }
    }

    private fun dots(c: Char): Char {
        val cell = TABLE[c] ?: throw IllegalArgumentException("$name: no braille for '$c'")
        return if (asciiBraille) ASCII[cell - '\u2800'] else cell
    }

    private fun layout(cells: String): List<String> {
        val blank = dots(' ')
        val lines = mutableListOf<String>()
        var line = ""
        for (word in cells.split(blank).filter { it.isNotEmpty() }) {
            if (word.length > cellsPerLine) throw IllegalArgumentException("$name: word of ${word.length} cells exceeds a line of $cellsPerLine")
            line = when {
                line.isEmpty() -> word
                line.length + 1 + word.length <= cellsPerLine -> line + blank + word
                else -> { lines.add(line); word }
            }
        }
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }

    private companion object {
        const val BB = "http://velvonex.org/ns/bb"
        const val UTD = "http://velvonex.org/ns/utd"
        const val LETTERS = "abcdefghij"
        const val CAPITAL = '\u2820'
        const val NUMBER = '\u283C'
        /** North American ASCII braille, indexed by the dot pattern of the cell. */
        const val ASCII = " A1B'K2L@CIF/MSP\"E3H9O6R^DJG>NTQ,*5<-U8V.%[\$+X!&;:4\\0Z7(_?W]#Y)="
        val TABLE: Map<Char, Char> = (('a'..'z').zip("⠁⠃⠉⠙⠑⠋⠛⠓⠊⠚⠅⠇⠍⠝⠕⠏⠟⠗⠎⠞⠥⠧⠺⠭⠽⠵".toList()) +
            " ,;:.!?'-()/+=".toList().zip("⠀⠂⠆⠒⠲⠖⠦⠄⠤⠷⠾⠌⠬⠶".toList())).toMap()
    }
}
