/*
 * Tests LegacyBbxUpgrader, which upgrades a BBX document in place from a given format version to
 * format 6 and returns a report of what fell back to Body Text. Each test wraps content in a ROOT
 * section with LegacyTestDocuments.bbx and checks the result with XPath.
 */
package org.velvonex.bbx.legacy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.velvonex.bbx.legacy.LegacyTestDocuments.bbx
import org.velvonex.bbx.legacy.LegacyTestDocuments.count
import org.velvonex.bbx.legacy.LegacyTestDocuments.values

class LegacyBbxUpgraderTest {

    @Test
    fun upgradesFormat1ToFormat6() {
        val doc = bbx(
            """<BLOCK bb:type="SPAN_WRAPPER" bb:overrideStyle="Caption">Hello
                 <INLINE bb:type="BOLD">world</INLINE></BLOCK>
               <BLOCK bb:type="HEADING" overrideOption-dontSplit="true">Title</BLOCK>"""
        )
        val report = LegacyBbxUpgrader.upgrade(doc, 1)

        assertEquals(LegacyImportReport("1.x", "1", emptyList()), report)
        assertEquals(listOf("6"), doc.values("/bb:bbdoc/@bb:version"))
        assertEquals(listOf("Hello world"), doc.values("//bb:BLOCK[@bb:type='DEFAULT' and not(@bb:overrideStyle)]"))
        assertEquals(listOf("BOLD"), doc.values("//bb:INLINE[@bb:type='EMPHASIS']/@bb:emphasis"))
        // The format 1 HEADING subtype should become the Centered Heading style, and the bare
        // dontSplit option should become a namespaced option attribute.
        assertEquals(listOf("Centered Heading"), doc.values("//bb:BLOCK[.='Title']/@bb:overrideStyle"))
        assertEquals(listOf("true"), doc.values("//bb:BLOCK[.='Title']/@*[contains(local-name(), 'dontSplit')]"))
    }

    @Test
    fun failingPartBecomesBodyText() {
        val doc = bbx(
            """<CONTAINER bb:type="LIST" bb:listType="NORMAL"><BLOCK bb:type="LIST_ITEM" bb:level="1">good</BLOCK></CONTAINER>
               <CONTAINER bb:type="LIST" bb:listType="NORMAL"><BLOCK bb:type="LIST_ITEM" bb:level="one">bad</BLOCK></CONTAINER>"""
        )
        // The format 4 step can't parse level one, so the whole list holding that item should
        // become Body Text and be reported in LegacyFallback.describe form, while the other list
        // still upgrades.
        val report = LegacyBbxUpgrader.upgrade(doc, 3)

        assertEquals(listOf("CONTAINER LIST \"bad\""), report.fallbacks)
        assertEquals(listOf("1"), doc.values("//bb:BLOCK[.='good']/@bb:itemLevel"))
        assertEquals(listOf("bad"), doc.values("//bb:BLOCK[@bb:overrideStyle='Body Text']"))
    }

    @Test
    fun stepThatFailsWhateverIsReplacedIsSkipped() {
        // The unknown option sits on the bbdoc root, which can't be replaced, so the format 6 step
        // should be skipped outright: keepWithNext keeps its old attribute, yet nothing is
        // reported and the version still reads 6.
        val doc = bbx("""<BLOCK bb:type="DEFAULT" overrideOption-keepWithNext="true">text</BLOCK>""",
            """overrideOption-noSuchOption="1"""")
        val report = LegacyBbxUpgrader.upgrade(doc, 5)

        assertEquals(emptyList<String>(), report.fallbacks)
        assertEquals(listOf("6"), doc.values("/bb:bbdoc/@bb:version"))
        assertEquals(listOf("true"), doc.values("//bb:BLOCK/@overrideOption-keepWithNext"))
    }

    @Test
    fun upgradeFromVersion4RunsOnlyTheLaterSteps() {
        val doc = bbx(
            """<BLOCK bb:type="HEADING">kept heading</BLOCK>
               <CONTAINER bb:type="LIST" bb:listType="NORMAL"><BLOCK bb:type="LIST_ITEM" bb:level="2">item</BLOCK></CONTAINER>
               <BLOCK bb:type="DEFAULT"><INLINE bb:type="ITALICS">slanted</INLINE></BLOCK>"""
        )
        // Starting at 4 runs only the format 5 and 6 steps: there is no HEADING fix and no
        // bb:level move, but ITALICS still becomes EMPHASIS.
        LegacyBbxUpgrader.upgrade(doc, 4)

        assertEquals(0, doc.count("//bb:BLOCK[@bb:overrideStyle='Centered Heading']"))
        assertEquals(listOf("2"), doc.values("//bb:BLOCK[.='item']/@bb:level"))
        assertEquals(listOf("ITALICS"), doc.values("//bb:INLINE[@bb:type='EMPHASIS']/@bb:emphasis"))
    }

    @Test
    fun unknownTypesAreReplaced() {
        val doc = bbx(
            """<SECTION bb:type="CHAPTER"><BLOCK bb:type="DEFAULT">a <INLINE bb:type="SHOUT">loud</INLINE> word</BLOCK></SECTION>
               <BLOCK bb:type="MARGINALIA">aside</BLOCK>"""
        )
        val report = LegacyBbxUpgrader.upgrade(doc, 5)

        // The expected lines run BLOCK, INLINE, SECTION, not document order. The section survives
        // as OTHER with the inline flattened into its block's text, and only the block becomes
        // Body Text.
        assertEquals(listOf("BLOCK MARGINALIA \"aside\"", "INLINE SHOUT \"loud\"", "SECTION CHAPTER \"a loud word\""), report.fallbacks)
        assertEquals(listOf("a loud word"), doc.values("//bb:SECTION[@bb:type='OTHER']/bb:BLOCK[not(*)]"))
        assertEquals(listOf("aside"), doc.values("//bb:BLOCK[@bb:overrideStyle='Body Text']"))
    }
}
