/*
 * Turns a VelvoNex 2.x document, a blocklist of blocks that hold tme text segments, into a
 * new BBX document plus a report of everything that had to become Body Text. convert creates one
 * Conversion per document. The Conversion copies the UTD head, then walks each blocklist,
 * gathering neighbouring blocks into tables, lists, poems and title pages, and emits BBX elements
 * into a single section. After that it runs the live fixer and unknown-type replacement, and
 * optionally a translation check. Inside the Conversion, the fallbacks list, the pending new-page
 * count and the open box are shared by every step, so blocks must be converted in document order.
 */
package org.velvonex.bbx.legacy

import java.util.EnumSet
import nu.xom.Attribute
import nu.xom.Document
import nu.xom.Element
import nu.xom.Text
import org.velvonex.bbx.BBX
import org.velvonex.bbx.fixers2.LiveFixer
import org.velvonex.bbx.utd.BBXDynamicOptionStyleMap
import org.velvonex.math.mathml.MathModuleUtils
import org.velvonex.settings.UTDManager
import org.velvonex.utd.Style
import org.velvonex.utd.config.DocumentUTDConfig
import org.velvonex.utd.config.StyleDefinitions
import org.velvonex.utd.internal.xml.FastXPath
import org.velvonex.utd.properties.EmphasisType
import org.velvonex.utd.properties.NumberLinePosition
import org.slf4j.LoggerFactory

/**
 * Converts VelvoNex 2.x documents (a `blocklist` of `block` elements holding `tme` text
 * segments) into BBX.
 *
 * Text that has no BBX equivalent is kept as Body Text and listed in the import report.
 */
object V2ToBBXConverter {
    private val log = LoggerFactory.getLogger(V2ToBBXConverter::class.java)

    /**
     * Used as the label in log lines and as the release field of the import report.
     */
    const val RELEASE = "2.0"
    /** Version text of a 2.x document. */
    private val V2_VERSION = Regex("""^2\.\d+$""")

    /**
     * Block types treated as parts of a table; convertBlocks groups them by gid, or into a run of
     * neighbours when they have no gid.
     */
    private val TABLE_TYPES = setOf("TABLE", "TABLEHEAD", "TABLECELL")

    /** Tme types that describe an image instead of being text. */
    private val IMAGE_TMES = setOf("imgref", "imgplaceholder", "imgdesc")

    /** Tme types padded with spaces when a block is flattened to body text. */
    private val SPACED_TMES = setOf("tocpagenum", "pageind", "pronunciation", "linenumber")

    /**
     * Matches list and poem styles such as "L5-7" or "P1-1": group 1 is the prefix and group 2 the
     * first number. convertList turns the first number into a level.
     */
    private val LIST_STYLE = Regex("""^([LP])(\d+)-(\d+)$""")

    /** BB 2.x emphasis names that are dropped without a log line. */
    private val IGNORED_EMPHASIS = setOf("PLAIN", "MATH")

    /** BB 2.x emphasis names with a BB3 equivalent. */
    private val EMPHASIS: Map<String, EmphasisType> = mapOf(
        "BOLD" to EmphasisType.BOLD,
        "ITALIC" to EmphasisType.ITALICS,
        "ITALICS" to EmphasisType.ITALICS,
        "UNDERLINE" to EmphasisType.UNDERLINE,
        "SCRIPT" to EmphasisType.SCRIPT,
        "TRANS_1" to EmphasisType.TRANS_1,
        "TRANS_2" to EmphasisType.TRANS_2,
        "TRANS_3" to EmphasisType.TRANS_3,
        "TRANS_4" to EmphasisType.TRANS_4,
        "TRANS_5" to EmphasisType.TRANS_5,
        "TRANS_NOTE" to EmphasisType.TRANS_NOTE,
        "NO_CONTRACT" to EmphasisType.NO_CONTRACT,
        "NO_TRANSLATE" to EmphasisType.NO_TRANSLATE
    )

    private val TABLE_FORMATS = mapOf(
        "SIMPLE" to "simple",
        "LISTED" to "listed",
        "STAIRSTEP" to "stairstep",
        "LINEAR" to "linear"
    )

    private val TPAGE_SECTIONS = mapOf(
        "title" to BBX.TPageSection.TITLE_PAGE,
        "secondTitle" to BBX.TPageSection.SECOND_TITLE_PAGE,
        "specialSymbols" to BBX.TPageSection.SPECIAL_SYMBOLS,
        "transcriberNotes" to BBX.TPageSection.TRANSCRIBER_NOTES
    )

    private val TPAGE_CATEGORIES = mapOf(
        "title" to BBX.TPageCategory.TITLE,
        "author" to BBX.TPageCategory.AUTHOR,
        "publisher" to BBX.TPageCategory.PUBLISHER,
        "transcription" to BBX.TPageCategory.TRANSCRIPTION,
        "volume" to BBX.TPageCategory.VOLUMES
    )

    private val VOLUME_TYPES = mapOf(
        "NORMAL" to BBX.VolumeType.VOLUME,
        "PRELIMINARY" to BBX.VolumeType.VOLUME_PRELIMINARY,
        "SUPPLEMENTAL" to BBX.VolumeType.VOLUME_SUPPLEMENTAL
    )

    /** MathML element names accepted as valid math; anything else makes the math plain text. */
    private val MATHML_ELEMENTS = setOf(
        "math", "mi", "mn", "mo", "mtext", "mspace", "ms", "mglyph", "mrow", "mfrac", "msqrt", "mroot",
        "mstyle", "merror", "mpadded", "mphantom", "mfenced", "menclose", "msub", "msup", "msubsup",
        "munder", "mover", "munderover", "mmultiscripts", "mprescripts", "none", "mtable", "mtr",
        "mlabeledtr", "mtd", "maligngroup", "malignmark", "mstack", "mlongdiv", "msgroup", "msrow",
        "mscarries", "mscarry", "msline", "maction", "semantics", "annotation", "annotation-xml"
    )

    /** True when [doc] is a 2.x file ([RELEASE]). */
    fun isV2Document(doc: Document): Boolean {
        val root = doc.rootElement
        // Anything that LegacyFormat does not accept as a VelvoNex document is rejected
        // before any 2.x marker is checked.
        if (!LegacyFormat.isBbDoc(root)) return false
        // A blocklist marks a 2.x document regardless of its version text.
        if (root.getFirstChildElement("blocklist", "http://velvonex.org/ns/bb") != null) return true
        // Without a blocklist, the version text must be "2." followed only by digits: "2.0" and
        // "2.15" match, while "2" and "2.0.1" do not.
        val version = LegacyFormat.versionText(root)
        return version != null && V2_VERSION.matches(version)
    }

    /** Convert a 2.x document. */
    fun convert(source: Document, checkTranslation: Boolean = true): Pair<Document, LegacyImportReport> {
        // A document without version text is reported as "unknown" rather than failing the import.
        val version = LegacyFormat.versionText(source.rootElement) ?: "unknown"
        log.info("Converting VelvoNex {} document (version {})", RELEASE, version)
        // The style definitions decide later whether a 2.x style name still exists; styles missing
        // from them become Body Text.
        val conversion = Conversion(
            styleDefs = UTDManager.loadStyleDefinitions(UTDManager.getPreferredFormatStandard()),
            checkTranslation = checkTranslation
        )
        val doc = conversion.run(source)
        // Each fallback line is logged once, after all steps, including the live fixer and
        // unknown-type replacement, have added theirs.
        conversion.fallbacks.forEach { log.warn("Converted to Body Text while converting {} document: {}", RELEASE, it) }
        return doc to LegacyImportReport(
            RELEASE,
            version,
            conversion.fallbacks.toList()
        )
    }

    // Carries the run state of a single 2.x document conversion through all its steps.
    private class Conversion(
        private val styleDefs: StyleDefinitions,
        private val checkTranslation: Boolean
    ) {
        /**
         * Report lines, one per piece of content that became Body Text or plain text. The upgrader
         * steps in run also add to this list.
         */
        val fallbacks = mutableListOf<String>()

        /** New-page marks awaiting the next block to carry the NEW_PAGES_BEFORE option. */
        private var pendingNewPages = 0

        /** The open BoxLine container; everything between BoxLine toggles lands in it. */
        private var openBox: Element? = null

        /** Non-block elements of the blocklist whose visible text is kept as body text. */
        private val pendingFallbackElements = linkedSetOf<Element>()

        fun run(source: Document): Document {
            // All converted content goes into one OTHER section inside a root section; boxes,
            // volumes and blocks are appended to that one section.
            val doc = BBX.newDocument()
            copyHead(source, doc)
            val section = BBX.SECTION.OTHER.create()
            doc.rootElement.appendChild(BBX.SECTION.ROOT.create().also { it.appendChild(section) })

            // The head is skipped because copyHead already handled it; any other non-blocklist
            // child becomes body text with a report line.
            for (child in source.rootElement.childElements.filter { it.localName != "head" }) {
                if (child.localName == "blocklist") {
                    convertBlocks(blockElements(child), section)
                } else {
                    bodyText(section, child, "unexpected element ${child.localName}")
                }
            }
            // A new-page mark is only carried by a later emitted block, so a trailing mark has
            // nothing to attach to and is only logged.
            if (pendingNewPages > 0) log.info("Dropped a page break at the end of the document")
            // Fixing runs only after every blocklist is converted, so it sees the whole tree.
            LegacyBbxUpgrader.runStep(doc, "live fixer", fallbacks) { LiveFixer.fix(BBX.getRoot(it)) }
            // replaceUnknownTypes returns its own report lines, which are added to this
            // conversion's list.
            fallbacks += LegacyBbxUpgrader.replaceUnknownTypes(doc)
            // Runs last, on the finished document, so any translation failure reflects the
            // document as it will be returned.
            if (checkTranslation) LegacyBbxUpgrader.runStep(doc, "translation check", fallbacks) { translate(it) }
            return doc
        }

        /** Copies the UTD head entries; settings that then fail to load are dropped again. */
        private fun copyHead(source: Document, doc: Document) {
            // Only direct head children in the UTD namespace are copied, except the version
            // element; every other entry is logged and left out.
            val dest = BBX.getHead(doc)
            source.rootElement.getFirstChildElement("head", "http://velvonex.org/ns/bb")?.childElements
                ?.filter { it.localName != "version" }
                ?.forEach { element ->
                    if (element.namespaceURI == "http://velvonex.org/ns/utd") dest.appendChild(element.copy())
                    else log.info("Not keeping 2.0 header entry {}", element.qualifiedName)
                }
            // Each loader is tried on the new document in turn. On a failure, every UTD element in
            // the head whose name ends in "Settings" is detached, so the document is not left with
            // settings that cannot be read. The second loader still runs after the first fails.
            listOf<(Document) -> Any?>(
                { DocumentUTDConfig.NIMAS.loadPageSettings(it) },
                { DocumentUTDConfig.NIMAS.loadBrailleSettings(it) }
            ).forEach { load ->
                runCatching { load(doc) }.onFailure { e ->
                    log.warn("Dropping unreadable settings from 2.0 header", e)
                    // The list of children is built before any detach, so removing elements does
                    // not disturb the filter.
                    dest.childElements
                        .filter { it.namespaceURI == "http://velvonex.org/ns/utd" && it.localName.endsWith("Settings") }
                        .forEach { it.detach() }
                }
            }
        }

        /**
         * Block elements of the blocklist, dropping UTD elements. Any other non-block element
         * with visible text is kept and later converted to body text.
         */
        private fun blockElements(blocklist: Element): List<Element> = blocklist.childElements.filter {
            // Checked in order: a block element is kept whatever its namespace, and a UTD element
            // is dropped even if it has visible text.
            when {
                it.localName == "block" -> true
                it.namespaceURI == "http://velvonex.org/ns/utd" -> false
                LegacyFallback.visibleText(it).isNotBlank() -> {
                    // Recording the element lets convertBlocks send it straight to body text
                    // instead of choosing by its type attribute.
                    pendingFallbackElements += it
                    true
                }
                else -> false
            }
        }

        /**
         * Blocks are visited in order, and each visit converts a whole unit: a table, a list, a
         * poem, a title page or a single block. The converted set skips blocks that an earlier
         * unit already took in.
         */
        private fun convertBlocks(blocks: List<Element>, section: Element) {
            // Table blocks with a gid belong together wherever they are; those without one
            // form a table with the table blocks that follow them.
            val tableCellsByGid = blocks
                .filter { typeOf(it) in TABLE_TYPES && it.getAttributeValue("gid") != null }
                .groupBy { it.getAttributeValue("gid") }
            // Holds every block already placed in a unit, for example later gid cells already
            // placed in their table, so they are not converted twice.
            val converted = linkedSetOf<Element>()
            var i = 0
            while (i < blocks.size) {
                val block = blocks[i]
                if (block in converted) {
                    i++
                    continue
                }
                val type = typeOf(block)
                val unit = when {
                    block in pendingFallbackElements -> listOf(block)
                    type in TABLE_TYPES -> tableCellsByGid[block.getAttributeValue("gid")]
                        ?: runOf(blocks, i) { typeOf(it) in TABLE_TYPES && it.getAttributeValue("gid") == null }
                    // sameGroup compares each block with the first one. With gids A, none, B, the
                    // run holds A and the block without a gid, and stops at B.
                    type == "LIST" -> runOf(blocks, i) { typeOf(it) == "LIST" && sameGroup(it, block) }
                    type == "POETRY" -> runOf(blocks, i) { typeOf(it) == "POETRY" && sameGroup(it, block) }
                    // Every consecutive TPAGE block joins one title page; gid plays no part here.
                    type == "TPAGE" -> runOf(blocks, i) { typeOf(it) == "TPAGE" }
                    else -> listOf(block)
                }
                when {
                    // target() sends output into the open box, if there is one. convertSingle
                    // instead receives the section and resolves the box itself through emit.
                    block in pendingFallbackElements -> bodyTextElement(section.target(), block)
                    type in TABLE_TYPES -> convertTable(unit, section.target())
                    type == "LIST" -> convertList(unit, BBX.ListType.NORMAL, section.target())
                    type == "POETRY" -> convertList(unit, BBX.ListType.POEM, section.target())
                    type == "TPAGE" -> convertTPage(unit, section.target())
                    else -> convertSingle(block, section)
                }
                // Only the current index advances; the other members of the unit are skipped on
                // later passes by the converted check.
                converted.addAll(unit)
                i++
            }
        }

        /** The blocks from [start] on, as long as they belong to the run. */
        private fun runOf(blocks: List<Element>, start: Int, belongs: (Element) -> Boolean): List<Element> =
            blocks.drop(start).takeWhile(belongs)

        private fun sameGroup(a: Element, b: Element): Boolean {
            val ga = a.getAttributeValue("gid")
            val gb = b.getAttributeValue("gid")
            // A missing gid on either side counts as a match, so blocks without a gid join any
            // neighbouring list or poem run.
            return ga == null || gb == null || ga == gb
        }

        /**
         * While a box is open, everything aimed at the section goes into the box instead.
         */
        private fun Element.target(): Element = openBox ?: this

        /**
         * A block whose tmes all share one type, and whose text is blank, is a layout marker. A
         * pageind block is treated as a marker even when it has text. For example, a block with
         * only a pageind tme "12" becomes a PAGE_NUM block with text "12". A block with no tmes
         * has no single type and goes on to convertBlockByType.
         */
        private fun convertSingle(block: Element, section: Element) {
            // Blocks made of a single marker tme type.
            when (block.tmes().map { it.tmeType() }.toSet().singleOrNull()
                ?.takeIf { block.textOf().isBlank() || it == "pageind" }) {
                "newpage" -> { pendingNewPages += 1; return }
                "boxline" -> { toggleBox(section); return }
                "sepline" -> { log.info("Dropped a 2.0 separation line (no text)"); return }
                "pageind" -> {
                    // The page number is emitted through the section, so it lands in an open box
                    // and takes any pending new-page option.
                    section.emit(
                        BBX.BLOCK.PAGE_NUM.create().also { it.appendChild(block.textOf().trim()) }
                    )
                    return
                }
            }
            // Blocks that are not markers are converted by their uppercased type attribute.
            convertBlockByType(block, typeOf(block), section)
        }

        private fun convertBlockByType(block: Element, type: String?, section: Element) {
            // out is the open box or the section; it is used by the branches that append
            // containers directly.
            val out = section.target()
            when (type) {
                // A missing type is treated like DEFAULT, so blocks without a type attribute
                // become ordinary paragraphs.
                null, "DEFAULT", "IMGDESC", "END_OF_DOC", "PROSE", "STYLE", "EMPTY_DOC" -> {
                    // blank blocks without images carry nothing to keep
                    if (block.textOf().isBlank() && block.tmes().none { it.tmeType() in IMAGE_TMES }) return
                    // The paragraph is given the section, not out; emit then places it in the open
                    // box when there is one.
                    convertParagraph(block, section)
                }
                "TOCVOL", "TOCVOLSPLIT", "TOC", "PAGE_TYPE_INDICATOR" ->
                    bodyText(out, block, "${block.getAttributeValue("type")} block")
                "TABLETN" -> BBX.CONTAINER.TABLETN.create().also {
                    // The container is appended directly, without emit, so it does not take a
                    // pending new-page option; its content is emitted into it.
                    out.appendChild(it)
                    convertParagraph(block, it)
                }
                "VOLUME" -> convertVolume(block, section)
                "SPATIAL_MATH" -> convertSpatialMath(block, out)
                "PROD_NOTE" -> BBX.CONTAINER.PRODNOTE.create().also {
                    out.appendChild(it)
                    convertParagraph(block, it)
                }
                else -> bodyText(out, block, "unknown block type $type")
            }
        }

        /**
         * Emits the paragraph text first, then one placeholder block per imgplaceholder tme, then
         * each imgdesc tme as body text with its own report line.
         */
        private fun convertParagraph(block: Element, parent: Element) {
            // imagePlaceholders holds the imgplaceholder tmes; otherTmes holds every other tme,
            // whatever its type.
            val (imagePlaceholders, otherTmes) = block.tmes().partition { it.tmeType() == "imgplaceholder" }
            val descriptions = otherTmes.filter { it.tmeType() == "imgdesc" }
            val paragraph = styledBlock(block.getAttributeValue("overrideStyle"), block)
            block.applyOptions(paragraph)
            // The paragraph gets every tme except placeholders and descriptions, in their original
            // order.
            fillInline(paragraph, otherTmes - descriptions.toSet())
            // A block that holds only images or descriptions adds no empty paragraph; option
            // attributes alone do not count as content.
            if (paragraph.childCount > 0) parent.emit(paragraph)
            imagePlaceholders.forEach { parent.emit(imagePlaceholder(it)) }
            descriptions.forEach { bodyText(parent, it, "image description") }
        }

        /** Emit a finished block, attaching any pending new-page option. */
        private fun Element.emit(elem: Element) {
            // Pending page breaks go to the first emitted BBX block. A list, a table or a title
            // page emitted through here is not a block, so the count waits for a later one.
            if (pendingNewPages > 0 && BBX.BLOCK.isA(elem)) {
                BBXDynamicOptionStyleMap.setStyleOptionAttrib(
                    elem, Style.StyleOption.NEW_PAGES_BEFORE, pendingNewPages
                )
                // The count is reset so consecutive blocks don't each repeat the same page break.
                pendingNewPages = 0
            }
            // A list, a title-page section or another container receives the element directly. The
            // section, or the box itself, goes through target(), so an open box collects the
            // element.
            if (this !== openBox && !BBX.SECTION.isA(this)) appendChild(elem)
            else target().appendChild(elem)
        }

        /**
         * The first boxline opens a BOX container styled "Box" under the section, and the next one
         * closes it. Boxes never nest, and a box that is never closed simply stays open for the
         * rest of that conversion.
         */
        private fun toggleBox(section: Element) {
            openBox = if (openBox == null) {
                BBX.CONTAINER.BOX.create()
                    .also { container ->
                        BBX._ATTRIB_OVERRIDE_STYLE.set(container, "Box")
                        section.appendChild(container)
                    }
            } else {
                null
            }
        }

        /** A V2 style becomes a styled block when its definition still exists, Body Text otherwise. */
        private fun styledBlock(rawStyle: String?, source: Element): Element {
            // Underscores become spaces and whitespace is collapsed, so "Body_Text" is treated the
            // same as "Body Text".
            val style = rawStyle.normaliseStyle()
            // A missing style or Body Text gives a plain DEFAULT block with no style name.
            if (style == null || style == "Body Text") return BBX.BLOCK.DEFAULT.create()
            return if (styleDefs.getStyleByName(style) != null) {
                BBX.BLOCK.STYLE.create(style)
            } else {
                // The report keeps the raw 2.x name, so the line shows the spelling found in the
                // source.
                fallbacks += "style \"$rawStyle\": ${LegacyFallback.describe(source)}"
                BBX.BLOCK.STYLE.create("Body Text")
            }
        }

        /**
         * overrideOption-* attributes carried over as style options. Unknown names or invalid
         * values are dropped with a log line.
         */
        private fun Element.applyOptions(block: Element) {
            (0 until attributeCount).map { getAttribute(it) }
                .filter { it.localName.startsWith("overrideOption-") }.forEach { attrib ->
                val name = attrib.localName.removePrefix("overrideOption-")
                // The attribute name after the prefix must match a StyleOption optionName exactly.
                val option = Style.StyleOption.values().firstOrNull { it.optionName == name }
                // Only these four names have a value check; any other option name is dropped even
                // when it matches a StyleOption. For example, dontSplit="TRUE" is dropped because
                // only lowercase true or false pass, and skipNumberLines must equal a
                // NumberLinePosition name exactly.
                val valid = when (name) {
                    "skipNumberLines" -> attrib.value.trim().let { v -> NumberLinePosition.entries.any { it.name == v } }
                    "keepWithNext", "guideWords", "dontSplit" -> attrib.value.trim() == "true" || attrib.value.trim() == "false"
                    else -> false
                }
                if (option != null && valid) {
                    // The trimmed value is stored, so surrounding spaces in the 2.x attribute do
                    // not reach BBX.
                    BBXDynamicOptionStyleMap.setStyleOptionAttrib(block, option, attrib.value.trim())
                } else {
                    log.info("Dropped 2.0 style option {}=\"{}\"", attrib.localName, attrib.value.trim())
                }
            }
        }

        /**
         * Turns each tme into inline content in source order: text through appendText with
         * emphasis, spans for page numbers, images, tabs, guide words and line numbers, and math
         * through appendMath.
         */
        private fun fillInline(parent: Element, tmes: List<Element>) {
            tmes.forEach { tme ->
                val text = tme.tmeText()
                when (tme.tmeType()) {
                    "text", "tablecell", "tabtext" -> parent.appendText(text, tme)
                    "prosenumber", "spmathtme" -> parent.appendText(text, tme)
                    "pageind" -> parent.appendChild(
                        BBX.SPAN.PAGE_NUM.create().also { it.appendChild(text.trim()) }
                    )
                    "imgref" -> parent.appendChild(imageSpan(tme))
                    "math" -> parent.appendMath(tme)
                    "tab" -> parent.appendChild(
                        BBX.SPAN.TAB.create().also { tab ->
                            tme.getAttributeValue("tabValue")?.toIntOrNull()
                                ?.let { BBX.SPAN.TAB.ATTRIB_VALUE.set(tab, it) }
                        }
                    )
                    "guideword" -> parent.appendChild(
                        BBX.SPAN.GUIDEWORD.create().also { it.appendChild(text) }
                    )
                    "linenumber" -> parent.appendChild(
                        BBX.SPAN.PROSE_LINE_NUMBER.create().also { it.appendChild(text) }
                    )
                    "tocpagenum" -> parent.appendPlain(" $text")
                    // Layout marker tmes; any text they have is kept as plain text.
                    "newpage", "boxline", "sepline", "spmathlinebr", "spamathwhitesp",
                    "tablecellsep", "tabletnsep", "emptydoc", "endofdoc" -> if (text.isNotBlank()) parent.appendPlain(text)
                    else -> if (text.isNotBlank()) {
                        // Unknown V2 types travel as text, spaced so words keep their boundary.
                        fallbacks += "tme type \"${tme.getAttributeValue("type")}\" \"${text.trim()}\""
                        // The leading space keeps the unknown text from running into the word
                        // before it in the merged text node.
                        parent.appendPlain(" $text")
                    }
                }
            }
        }

        private fun Element.appendText(text: String, tme: Element) {
            // Empty text adds nothing even when it has emphasis; text made only of whitespace is
            // kept.
            if (text.isEmpty()) return
            val emphasis = emphasisOf(tme.getAttributeValue("emphasis"))
            // Without a known emphasis, the text merges into the previous text node. Otherwise one
            // EMPHASIS element carries the whole set.
            if (emphasis.isEmpty()) appendPlain(text)
            else appendChild(
                BBX.INLINE.EMPHASIS.create(emphasis).also { it.appendChild(text) }
            )
        }

        /** Append plain text to the last text node instead of adding a text node per tme. */
        private fun Element.appendPlain(text: String) {
            // When the last child is an element, such as an emphasis or a span, a new text node is
            // started instead of merging.
            val last = if (childCount > 0) getChild(childCount - 1) as? Text else null
            if (last != null) last.value += text else appendChild(text)
        }

        private fun emphasisOf(raw: String?): EnumSet<EmphasisType> {
            val result = EnumSet.noneOf(EmphasisType::class.java)
            // Tokens are split on whitespace and commas, so "bold, italic" yields BOLD and
            // ITALICS. A null attribute gives an empty set.
            raw?.split(Regex("[\\s,]+"))?.filter { it.isNotBlank() }?.forEach { token ->
                val upper = token.uppercase()
                // Names that aren't known as a whole are split into their underscore parts.
                val names = if (EMPHASIS[upper] != null) listOf(upper) else upper.split('_')
                names.forEach { name ->
                    when {
                        EMPHASIS.containsKey(name) -> EMPHASIS[name]?.let { result += it }
                        // Each unknown part is logged with the whole token; PLAIN and MATH parts
                        // are dropped silently.
                        name !in IGNORED_EMPHASIS -> log.info("Dropped unknown 2.0 emphasis \"{}\" (text kept)", token)
                    }
                }
            }
            return result
        }

        private fun Element.appendMath(tme: Element) {
            // Only a direct child named math in the MathML namespace is used; deeper MathML is not
            // searched.
            val mathml = tme.childElements.firstOrNull {
                it.localName == "math" && it.namespaceURI == "http://www.w3.org/1998/Math/MathML"
            }
            if (mathml == null || !mathml.isValidMathMl()) {
                // missing or invalid MathML: keep the tme text as plain text
                fallbacks += "math \"${tme.tmeText().trim()}\""
                appendPlain(tme.tmeText())
                return
            }
            // The MathML is copied, so removing UTD markup does not change the source document.
            val math = mathml.copy()
            // UTD markup inside the math is removed
            FastXPath.descendant(math).filterIsInstance<Element>()
                .filter { it.namespaceURI == "http://velvonex.org/ns/utd" }.toList().forEach { it.detach() }
            // Math with no text, even after an AsciiMath attempt, falls back to the tme text and
            // is reported.
            if (!math.hasPrintText()) {
                fallbacks += "math without print text \"${tme.tmeText().trim()}\""
                appendPlain(tme.tmeText())
                return
            }
            // Only MathML that passed both checks is wrapped in a MATHML inline.
            appendChild(BBX.INLINE.MATHML.create().also { it.appendChild(math) })
        }

        /** Every non-UTD element must be a known MathML element. */
        private fun Element.isValidMathMl() = FastXPath.descendantOrSelf(this).filterIsInstance<Element>()
            .filter { it.namespaceURI != "http://velvonex.org/ns/utd" }
            .all { it.namespaceURI == "http://www.w3.org/1998/Math/MathML" && it.localName in MATHML_ELEMENTS }

        private fun Element.hasPrintText(): Boolean {
            // AsciiMath is generated only when there is no math text yet; a failure is logged and
            // leaves the text blank.
            if (MathModuleUtils.getMathText(this).isBlank()) {
                runCatching { MathModuleUtils.setASCIIText(this) }
                    .onFailure { log.warn("Could not make AsciiMath for 2.0 math {}", value, it) }
            }
            // Checked again after the attempt, so a successful generation counts as print text.
            return MathModuleUtils.getMathText(this).isNotBlank()
        }

        private fun imageSpan(tme: Element) = BBX.SPAN.IMAGE.create().also { span ->
            // the image source is @source, or else the tme text
            BBX.SPAN.IMAGE.ATTRIB_SOURCE.set(span, tme.getAttributeValue("source") ?: tme.tmeText().trim())
            // alt is always set, and is empty when the tme has none.
            span.addAttribute(Attribute("alt", tme.getAttributeValue("alt") ?: ""))
        }

        private fun imagePlaceholder(tme: Element) = BBX.BLOCK.IMAGE_PLACEHOLDER.create().also { block ->
            block.addAttribute(
                BBX.BLOCK.IMAGE_PLACEHOLDER.ATTRIB_SKIP_LINES.newAttribute(
                    tme.getAttributeValue("skipLines")?.toIntOrNull() ?: 1
                )
            )
            (tme.getAttributeValue("source") ?: tme.getAttributeValue("imgID"))
                ?.let { block.addAttribute(BBX.BLOCK.IMAGE_PLACEHOLDER.ATTRIB_IMG_PATH.newAttribute(it)) }
            tme.getAttributeValue("alt")?.let {
                block.addAttribute(BBX.BLOCK.IMAGE_PLACEHOLDER.ATTRIB_ALT_TEXT.newAttribute(it))
            }
        }

        // Items without a usable level are kept as body text inside the list.
        private fun convertList(run: List<Element>, listType: BBX.ListType, parent: Element) {
            val container = BBX.CONTAINER.LIST.create(listType)
            // The prefix must match the list kind, so a poem style "P3-5" inside a normal list is
            // not decoded and gives level 0.
            val prefix = if (listType == BBX.ListType.POEM) "P" else "L"
            // @level when present; otherwise decoded from an "<prefix><n>-<m>" style, 0 if none.
            val levels = run.map { block ->
                val levelAttr = block.getAttributeValue("level")
                // An @level that is present but not an integer gives null, which sends the item to
                // body text below.
                if (levelAttr != null) {
                    levelAttr.trim().toIntOrNull()
                } else {
                    // The level is (first number - 1) / 2: "L5-7" gives (5-1)/2 = 2, and "L1-1"
                    // gives 0. The second number is not used.
                    block.getAttributeValue("overrideStyle").normaliseStyle()
                        ?.let { LIST_STYLE.matchEntire(it)?.takeIf { m -> m.groupValues[1] == prefix } }
                        ?.let { (it.groupValues[2].toInt() - 1) / 2 }
                        ?: 0
                }
            }
            // Items stay in source order. A null or negative level keeps the block as body text
            // inside the list container.
            run.zip(levels).forEach { (block, level) ->
                if (level == null || level < 0) {
                    bodyText(container, block, "list item level \"${block.getAttributeValue("level")}\"")
                    return@forEach
                }
                val item = BBX.BLOCK.LIST_ITEM.create().also {
                    BBX.BLOCK.LIST_ITEM.ATTRIB_ITEM_LEVEL.set(it, level)
                }
                // item styles are kept only when they still exist
                val style = block.getAttributeValue("overrideStyle").normaliseStyle()
                // An item style that no longer exists is dropped silently, unlike paragraphs,
                // which fall back to Body Text with a report line.
                if (style != null && styleDefs.getStyleByName(style) != null) {
                    BBX._ATTRIB_OVERRIDE_STYLE.set(item, style)
                }
                block.applyOptions(item)
                // Every tme goes inline except image placeholders and descriptions, which follow
                // the item as blocks, as they follow a paragraph.
                val (imagePlaceholders, otherTmes) = block.tmes().partition { it.tmeType() == "imgplaceholder" }
                val descriptions = otherTmes.filter { it.tmeType() == "imgdesc" }
                fillInline(item, otherTmes - descriptions.toSet())
                container.appendChild(item)
                imagePlaceholders.forEach { container.appendChild(imagePlaceholder(it)) }
                descriptions.forEach { bodyText(container, it, "image description") }
            }
            // the list level is the deepest item level
            BBX.CONTAINER.LIST.ATTRIB_LIST_LEVEL.set(container, levels.filterNotNull().maxOrNull() ?: 0)
            // A list is emitted only when it holds at least one item or body-text fallback.
            if (container.childCount > 0) parent.emit(container)
        }

        private fun convertTable(run: List<Element>, parent: Element) {
            // Cells are placed by @row/@col. A grid that can't be rebuilt keeps the block text
            // as fallback paragraphs.
            val cells = run.map { cell ->
                val row = cell.getAttributeValue("row")?.trim()?.toIntOrNull()
                val col = cell.getAttributeValue("col")?.trim()?.toIntOrNull()
                Triple(row, col, cell)
            }
            // Cells missing a row or a column are left out here, which makes the size check below
            // fail.
            val coordinates = cells.mapNotNull { (row, col, _) -> if (row != null && col != null) row to col else null }
            val rowNumbers = coordinates.map { it.first }.distinct().sorted()
            val columnNumbers = coordinates.map { it.second }.distinct().sorted()
            // The highest index plus one, so rows 0 and 2 give rowCount 3 and a blank row in
            // between.
            val rowCount = (rowNumbers.maxOrNull() ?: -1) + 1
            val columnCount = (columnNumbers.maxOrNull() ?: -1) + 1
            val uniqueCoordinates = coordinates.toSet()
            // Every cell needs both coordinates, none may be negative, and the distinct positions
            // must fill at least half the grid. Cells at (0,0), (0,1) and (1,0) pass, because 3 *
            // 2 >= 2 * 2. Cells at (0,0) and (3,3) fail, because 2 * 2 < 4 * 4.
            val coordinatesConsistent = coordinates.size == cells.size &&
                uniqueCoordinates.all { (row, col) -> row >= 0 && col >= 0 } &&
                uniqueCoordinates.size * 2 >= rowCount * columnCount
            if (!coordinatesConsistent) {
                fallbacks += "table with an incomplete row/column grid (${cells.size} cells)"
                // One report line covers the whole table, so each block is kept without its own
                // description.
                run.forEach { bodyTextElement(parent, it, describe = false) }
                return
            }
            val table = BBX.CONTAINER.TABLE.create()
            // Only the first block's @tableType sets the format.
            val tableType = run.first().getAttributeValue("tableType")?.uppercase()?.let { TABLE_FORMATS[it] }
            if (tableType != null) {
                table.addAttribute(Attribute("format", tableType))
            }
            for (r in 0 until rowCount) {
                val rowCells = cells.filter { it.first == r }
                // The coordinate check above ensures every cell here has a column.
                val cellsByColumn = rowCells.groupBy { it.second!! }
                // A row is a head row only when it has cells and every one of them is TABLEHEAD;
                // an empty row is NORMAL.
                val rowType = if (rowCells.isNotEmpty() && rowCells.all { typeOf(it.third) == "TABLEHEAD" }) {
                    BBX.TableRowType.HEAD
                } else {
                    BBX.TableRowType.NORMAL
                }
                table.appendChild(
                    BBX.CONTAINER.TABLE_ROW.create(rowType).also { row ->
                        for (col in 0 until columnCount) {
                            val tableCell = BBX.BLOCK.TABLE_CELL.create().also { cell ->
                                val sourceCells = cellsByColumn[col].orEmpty()
                                // Duplicate coordinates are allowed; their cells share one table
                                // cell, separated by a space.
                                sourceCells.forEachIndexed { index, (_, _, sourceCell) ->
                                    if (index > 0) cell.appendPlain(" ")
                                    fillInline(cell, sourceCell.tmes())
                                }
                            }
                            row.appendChild(tableCell)
                        }
                    }
                )
            }
            parent.emit(table)
        }

        // Title page blocks are grouped into sections and categories by their @section and
        // @category; unknown names are kept as body text.
        private fun convertTPage(run: List<Element>, parent: Element) {
            val page = BBX.CONTAINER.TPAGE.create()
            var section: Pair<String?, Element>? = null
            var category: Pair<String?, Element>? = null
            run.forEach { block ->
                val sectionName = block.getAttributeValue("section")
                val categoryName = block.getAttributeValue("category")
                val sectionType = sectionName?.let { TPAGE_SECTIONS[it] }
                val categoryType = categoryName?.let { TPAGE_CATEGORIES[it] }
                // An unknown section or category name puts the block straight into the page as
                // body text, and the current section and category remain open for later blocks.
                if ((sectionName != null && sectionType == null) || (categoryName != null && categoryType == null)) {
                    bodyText(page, block, "title page section \"$sectionName\" category \"$categoryName\"")
                    return@forEach
                }
                var target: Element = page
                if (sectionType != null) {
                    // A new section also resets the category, so categories never continue across
                    // sections.
                    if (section?.first != sectionName) {
                        BBX.CONTAINER.TPAGE_SECTION.create(sectionType)
                            .also { target.appendChild(it) }
                            .also { section = sectionName to it }
                        category = null
                    }
                    target = section!!.second
                }
                // A block with a category but no section gets its category directly under the
                // page.
                if (categoryType != null) {
                    // A new category is also started when the current one sits under a different
                    // parent. For example, a block with no section but the same category as the
                    // previous block gets a new category on the page.
                    if (category?.first != categoryName || category?.second?.parent !== target) {
                        BBX.CONTAINER.TPAGE_CATEGORY.create(categoryType)
                            .also { target.appendChild(it) }
                            .also { category = categoryName to it }
                    }
                    target = category!!.second
                }
                // The block is emitted into the section or category container, so it is appended
                // there directly rather than redirected to an open box.
                convertParagraph(block, target)
            }
            parent.emit(page)
        }

        private fun convertVolume(block: Element, section: Element) {
            // A missing or unlisted @volumeType gives a normal volume.
            val volume = BBX.CONTAINER.VOLUME.create(
                block.getAttributeValue("volumeType")?.uppercase()?.let { VOLUME_TYPES[it] } ?: BBX.VolumeType.VOLUME
            )
            // The volume goes into the section itself, outside any open box, and does not take a
            // pending new-page option.
            section.appendChild(
                volume.also {
                    // Blank block text gives the default "End of Volume".
                    it.appendChild(
                        BBX.BLOCK.VOLUME_END.create().also { end -> end.appendChild(block.textOf().trim().ifEmpty { "End of Volume" }) }
                    )
                }
            )
        }

        /**
         * Spatial math is always reported, then kept only as body text blocks.
         */
        private fun convertSpatialMath(block: Element, parent: Element) {
            // Each line break tme starts a new body text block.
            fallbacks += "spatial math ${LegacyFallback.describe(block)}"
            // Tmes "a", break, "b", break, break give parts "a", "b", "" and ""; empty parts are
            // dropped, leaving two blocks.
            val parts = mutableListOf(StringBuilder())
            block.tmes().forEach { tme ->
                if (tme.tmeType() == "spmathlinebr") parts.add(StringBuilder()) else parts.last().append(tme.tmeText())
            }
            parts.map { it.toString().trim() }.filter { it.isNotEmpty() }
                .forEach { parent.emit(LegacyFallback.bodyTextBlock(it)) }
        }

        /** Keep a V2 block's visible text as one body-text block, with a report line saying why. */
        private fun bodyText(parent: Element, source: Element, reason: String) {
            // The reason comes first in the report line, then the description of the source.
            fallbacks += "$reason: ${LegacyFallback.describe(source)}"
            // describe is false because the line above already reported this source.
            bodyTextElement(parent, source, describe = false)
        }

        /**
         * Keep the visible text of [source] as one body-text block; with [describe] the source
         * is also listed in [fallbacks].
         */
        private fun bodyTextElement(parent: Element, source: Element, describe: Boolean = true) {
            if (describe) fallbacks += LegacyFallback.describe(source)
            // Without tmes, the element's whole visible text is used, as for non-block elements of
            // the blocklist.
            val tmes = source.tmes().takeIf { it.isNotEmpty() }
            val text = tmes?.joinToString("") { tme ->
                if (tme.tmeType() in SPACED_TMES) " ${tme.tmeText()} " else tme.tmeText()
            } ?: LegacyFallback.visibleText(source)
            // Runs of spaces and tabs collapse to one, so "a  " plus " 5 " gives "a 5". Line
            // breaks are not collapsed.
            val visibleText = text.replace(Regex("""[ \t]+"""), " ").trim()
            // Nothing is emitted when no text is left, although the report line above has already
            // been added.
            if (visibleText.isNotEmpty()) parent.emit(LegacyFallback.bodyTextBlock(visibleText))
        }

        /**
         * Direct child elements named tme, in any namespace and in document order.
         */
        private fun Element.tmes() = childElements.toList().filter { it.localName == "tme" }
        /**
         * A tme without a type counts as text, and types are lowercased, so "TEXT" and "text"
         * match alike.
         */
        private fun Element.tmeType(): String = getAttributeValue("type")?.lowercase() ?: "text"
        /**
         * Trimmed and uppercased, and null when the attribute is missing, which convertBlockByType
         * treats as a paragraph.
         */
        private fun typeOf(block: Element): String? = block.getAttributeValue("type")?.trim()?.uppercase()
        /**
         * Tme texts are joined with no separator.
         */
        private fun Element.textOf(): String = tmes().joinToString("") { it.tmeText() }
        /** Visible text of a tme. */
        private fun Element.tmeText(): String = LegacyFallback.visibleText(this)

        /** "Body_Text" -> "Body Text" */
        private fun String?.normaliseStyle(): String? = this
            ?.replace('_', ' ')
            ?.replace(Regex("""\s+"""), " ")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        /** Translates a copy of [doc] so that translation errors show up during import. */
        private fun translate(doc: Document) {
            // The engine is set up from the document's own settings with the bbx name.
            val manager = UTDManager().also { it.loadEngineFromDoc(doc, "bbx") }
            // A copy is translated, so the returned document is unchanged; any exception from the
            // engine reaches the caller's runStep.
            manager.engine.translateAndFormatDocument(doc.copy())
        }
    }
}
