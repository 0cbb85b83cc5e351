package org.velvonex.bbx.legacy

import java.io.StringReader
import nu.xom.Builder
import nu.xom.Document
import nu.xom.XPathContext

/** Parses test input and queries BBX output. */
internal object LegacyTestDocuments {

    private val CONTEXT = XPathContext("bb", "http://velvonex.org/ns/bb").apply {
        addNamespace("utd", "http://velvonex.org/ns/utd")
        addNamespace("m", "http://www.w3.org/1998/Math/MathML")
    }

    fun parse(xml: String): Document = Builder().build(StringReader(xml))

    /** A 2.x document with [head] entries after its version and [blocks] in its blocklist. */
    fun v2(blocks: String, head: String = ""): Document = parse(
        """<bbdoc xmlns="http://velvonex.org/ns/bb" xmlns:utd="http://velvonex.org/ns/utd"
            xmlns:m="http://www.w3.org/1998/Math/MathML"><head><version>2.0</version>$head</head>
            <blocklist>$blocks</blocklist></bbdoc>"""
    )

    /** A BBX document whose ROOT section holds [content]; [rootAttributes] go on the bbdoc element. */
    fun bbx(content: String, rootAttributes: String = ""): Document = parse(
        """<bbdoc xmlns="http://velvonex.org/ns/bb" xmlns:bb="http://velvonex.org/ns/bb" $rootAttributes>
            <head/><SECTION bb:type="ROOT">$content</SECTION></bbdoc>"""
    )

    fun Document.values(xpath: String): List<String> = query(xpath, CONTEXT).let { nodes ->
        (0 until nodes.size()).map { nodes.get(it).value }
    }

    fun Document.count(xpath: String): Int = query(xpath, CONTEXT).size()
}
