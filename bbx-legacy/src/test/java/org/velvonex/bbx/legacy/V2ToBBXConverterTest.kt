/*
 * Tests V2ToBBXConverter, which detects 2.x documents and converts them to BBX, returning the new
 * document with a LegacyImportReport. Sources come from LegacyTestDocuments.v2, and content with
 * no BBX equivalent is expected as Body Text plus a report line. Passing checkTranslation = false
 * skips the translation check that the last three tests exercise.
 */
package org.velvonex.bbx.legacy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.velvonex.bbx.legacy.LegacyTestDocuments.count
import org.velvonex.bbx.legacy.LegacyTestDocuments.parse
import org.velvonex.bbx.legacy.LegacyTestDocuments.v2
import org.velvonex.bbx.legacy.LegacyTestDocuments.values

class V2ToBBXConverterTest {

    /**
     * A plain block needing no fallback, used as filler and as content the translation check must
     * keep.
     */
    private val paragraph = """<block type="DEFAULT"><tme>Plain text.</tme></block>"""

    @Test
    fun detectsV2Documents() {
        assertTrue(V2ToBBXConverter.isV2Document(v2(paragraph)))
        // A head version element is enough even without a blocklist, while the converter's own
        // output must not count as 2.x.
        assertTrue(V2ToBBXConverter.isV2Document(parse(
            """<bbdoc xmlns="http://velvonex.org/ns/bb"><head><version>2.15</version></head></bbdoc>""")))
        assertFalse(V2ToBBXConverter.isV2Document(V2ToBBXConverter.convert(v2(paragraph), false).first))
    }

    @Test
    fun convertsBlocksToBbx() {
        val (doc, report) = V2ToBBXConverter.convert(v2(
            """<block type="DEFAULT" overrideStyle="Centered_Heading" overrideOption-dontSplit="true">
                 <tme emphasis="BOLD">Big</tme><tme> news</tme></block>
               <block><tme type="pageind">12</tme></block>
               <block><tme type="newpage"/></block>
               <block><tme type="boxline"/></block>
               <block><tme>Boxed</tme><tme type="math"><m:math><m:mi>x</m:mi><m:mo>+</m:mo><m:mn>1</m:mn></m:math></tme></block>
               <block><tme type="boxline"/></block>
               <block type="LIST" overrideStyle="L3-5"><tme>deep item</tme><tme type="imgplaceholder" source="map.png"/></block>
               <block type="TABLEHEAD" row="0" col="0"><tme>a</tme></block>
               <block type="TABLECELL" row="1" col="0"><tme>1</tme></block>
               <block type="POETRY" level="0"><tme>A line</tme><tme type="imgdesc">a map</tme></block>
               <block type="TPAGE" section="title" category="author"><tme>Someone</tme></block>
               <block type="VOLUME" volumeType="preliminary"/>
               <block type="SPATIAL_MATH"><tme>1 2</tme><tme type="spmathlinebr"/><tme>3 4</tme></block>"""
        ), checkTranslation = false)

        val section = "/bb:bbdoc/bb:SECTION[@bb:type='ROOT']/bb:SECTION[@bb:type='OTHER']"
        // Converted blocks land in an OTHER section inside ROOT, and the style Centered_Heading
        // should come out as Centered Heading.
        assertEquals(listOf("Centered Heading"), doc.values("$section/bb:BLOCK[1]/@bb:overrideStyle"))
        assertEquals(listOf("true"), doc.values("$section/bb:BLOCK[1]/@*[contains(local-name(), 'dontSplit')]"))
        assertEquals(listOf("BOLD"), doc.values("$section/bb:BLOCK[1]/bb:INLINE[@bb:type='EMPHASIS']/@bb:emphasis"))
        assertEquals(listOf("12"), doc.values("$section/bb:BLOCK[@bb:type='PAGE_NUM']"))
        // The two boxline blocks should become one BOX container around the blocks between them.
        assertEquals(listOf("Box"), doc.values("$section/bb:CONTAINER[@bb:type='BOX']/@bb:overrideStyle"))
        // MathModuleUtils builds the alttext: mi, mo and mn give their trimmed text, joined
        // directly.
        assertEquals(listOf("x+1"), doc.values("$section/bb:CONTAINER[@bb:type='BOX']/bb:BLOCK/bb:INLINE[@bb:type='MATHML']/m:math/@alttext"))
        // Exactly one block in the box should carry a bb option- attribute whose value is 1.
        assertEquals(1, doc.count("$section/bb:CONTAINER[@bb:type='BOX']/bb:BLOCK[@bb:*[starts-with(local-name(), 'option-')]='1']"))
        assertEquals(listOf("1", "1"), doc.values("$section/bb:CONTAINER[@bb:listType='NORMAL']//@*[local-name()='listLevel' or local-name()='itemLevel']"))
        // The head cell at row 0 and the cell at row 1 should give a HEAD row, then a NORMAL one.
        assertEquals(listOf("HEAD", "NORMAL"), doc.values("$section/bb:CONTAINER[@bb:type='TABLE']/bb:CONTAINER/@bb:rowType"))
        assertEquals(listOf("map.png"), doc.values("$section/bb:CONTAINER[@bb:listType='NORMAL']/bb:BLOCK[@bb:type='IMAGE_PLACEHOLDER']/@bb:imgPath"))
        // POETRY becomes a POEM list; the imgdesc text stays as its own block yet is still
        // reported.
        assertEquals(listOf("A line", "a map"), doc.values("$section/bb:CONTAINER[@bb:listType='POEM']/bb:BLOCK"))
        assertEquals(listOf("Someone"), doc.values("$section/bb:CONTAINER[@bb:type='TPAGE']/*[@bb:tpageSection='TITLE_PAGE']/*[@bb:tpageCategory='AUTHOR']/bb:BLOCK"))
        assertEquals(listOf("End of Volume"), doc.values("$section/bb:CONTAINER[@bb:volumeType='VOLUME_PRELIMINARY']/bb:BLOCK"))
        // SPATIAL_MATH splits at each spmathlinebr into Body Text blocks, while its report line
        // joins the pieces without a space.
        assertEquals(listOf("1 2", "3 4"), doc.values("$section/bb:BLOCK[@bb:overrideStyle='Body Text']"))
        assertEquals(LegacyImportReport("2.0", "2.0", listOf("image description: tme imgdesc \"a map\"", "spatial math block SPATIAL_MATH \"1 23 4\"")), report)
    }

    @Test
    fun contentWithoutBbxEquivalentBecomesBodyText() {
        val (doc, report) = V2ToBBXConverter.convert(v2(
            """<block type="TABLECELL" row="0" col="0"><tme>corner</tme></block>
               <block type="TABLECELL" row="3" col="3"><tme>far</tme></block>
               <block type="LIST" level="two"><tme>item</tme></block>
               <block overrideStyle="No Such Style"><tme>styled</tme></block>
               <block><tme type="math">x<m:math><m:blink>x</m:blink></m:math></tme></block>
               <block type="MARGINALIA"><tme>aside</tme></block>"""
        ), checkTranslation = false)

        // Cells only at 0,0 and 3,3 leave the grid incomplete, so the table gives one line with
        // its cell count and each cell turns into Body Text. A non-numeric level, an undefined
        // style and an unknown type fall back in the same way.
        assertEquals(listOf(
            "table with an incomplete row/column grid (2 cells)",
            "list item level \"two\": block LIST \"item\"",
            "style \"No Such Style\": block \"styled\"",
            "math \"xx\"",
            "unknown block type MARGINALIA: block MARGINALIA \"aside\""
        ), report.fallbacks)
        assertEquals(listOf("corner", "far", "item", "styled", "aside"),
            doc.values("//bb:BLOCK[@bb:overrideStyle='Body Text']"))
        // The math with an unknown MathML element should survive as plain text in a DEFAULT block.
        assertEquals(listOf("xx"), doc.values("//bb:BLOCK[@bb:type='DEFAULT']"))
    }

    @Test
    fun dropsSettingsThatCannotBeRead() {
        val head = """<utd:pageSettings cellsPerLine="wide"/><utd:brailleSettings useAsciiBraille="true"/><utd:styleOptions/>"""
        val (doc, _) = V2ToBBXConverter.convert(v2(paragraph, head), checkTranslation = false)
        // The value wide for cellsPerLine can't be read, and the head should keep only
        // utd:styleOptions, losing its version element and both settings elements.
        assertEquals(1, doc.count("/bb:bbdoc/bb:head/*"))
        assertEquals(1, doc.count("/bb:bbdoc/bb:head/utd:styleOptions"))
    }

    @Test
    fun translationCheckKeepsATranslatableDocument() {
        // At 12 cells a line, the check should leave the conversion and its report exactly as they
        // are without it.
        val source = v2(paragraph + """<block type="LIST" level="0"><tme>Item 2, (see above)!</tme></block>""",
            """<utd:pageSettings cellsPerLine="12"/>""")
        val (unchecked, uncheckedReport) = V2ToBBXConverter.convert(source, checkTranslation = false)
        val (checked, checkedReport) = V2ToBBXConverter.convert(source)
        assertEquals(unchecked.toXML(), checked.toXML())
        assertEquals(uncheckedReport, checkedReport)
    }

    @Test
    fun translationCheckReplacesTheRefusedPart() {
        // Only the placeholder with skipLines 99 should be refused and replaced. It has no visible
        // text, hence the empty quotes, and Seen: keeps its block.
        val (doc, report) = V2ToBBXConverter.convert(v2(
            paragraph + """<block><tme>Seen:</tme><tme type="imgplaceholder" skipLines="99" alt="map"/></block>"""
        ))
        assertEquals(listOf("BLOCK IMAGE_PLACEHOLDER \"\""), report.fallbacks)
        assertEquals(0, doc.count("//bb:BLOCK[@bb:type='IMAGE_PLACEHOLDER']"))
        assertEquals(listOf("Plain text.", "Seen:"), doc.values("//bb:BLOCK[text()]"))
    }

    @Test
    fun translationCheckIsSkippedWhenBodyTextFailsToo() {
        // When even Body Text can't translate the euro sign, the check should keep the unchecked
        // result and report nothing.
        val source = v2("""<block><tme>Costs 5 €</tme></block>""")
        val (unchecked, _) = V2ToBBXConverter.convert(source, checkTranslation = false)
        val (checked, report) = V2ToBBXConverter.convert(source)
        assertEquals(unchecked.toXML(), checked.toXML())
        assertEquals(emptyList<String>(), report.fallbacks)
    }
}
