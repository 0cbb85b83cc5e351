/*
 * The BBX document model: a bbdoc root holding a head and a ROOT section. Every BBX element is in
 * the bb namespace; its local name is its core type and its subtype is in the bb:type attribute.
 * The format version is the bb:version attribute of the root.
 */
package org.velvonex.bbx

import java.util.EnumSet
import nu.xom.Attribute
import nu.xom.Document
import nu.xom.Element
import nu.xom.Node
import org.velvonex.utd.properties.EmphasisType

object BBX {
    const val BB_NAMESPACE = "http://velvonex.org/ns/bb"
    const val UTD_NAMESPACE = "http://velvonex.org/ns/utd"

    /** The format version of new documents, and the one that upgrades end at. */
    const val FORMAT_VERSION = 6

    enum class ListType { NORMAL, POEM }
    enum class TableRowType { NORMAL, HEAD }
    enum class TPageSection { TITLE_PAGE, SECOND_TITLE_PAGE, SPECIAL_SYMBOLS, TRANSCRIBER_NOTES }
    enum class TPageCategory { TITLE, AUTHOR, PUBLISHER, TRANSCRIPTION, VOLUMES }
    enum class VolumeType { VOLUME, VOLUME_PRELIMINARY, VOLUME_SUPPLEMENTAL }

    /** An attribute in the bb namespace, written with toString and read back with [parse]. */
    class BBXAttribute<T : Any>(val name: String, private val parse: (String) -> T) {
        fun newAttribute(value: T) = Attribute("bb:$name", BB_NAMESPACE, value.toString())
        fun set(elem: Element, value: T) = elem.addAttribute(newAttribute(value))
        fun get(elem: Element): T? = elem.getAttributeValue(name, BB_NAMESPACE)?.let(parse)
        fun has(elem: Element) = elem.getAttribute(name, BB_NAMESPACE) != null
        fun detach(elem: Element) {
            elem.getAttribute(name, BB_NAMESPACE)?.let { elem.removeAttribute(it) }
        }
    }

    @JvmField val _ATTRIB_TYPE = BBXAttribute("type") { it }
    @JvmField val _ATTRIB_OVERRIDE_STYLE = BBXAttribute("overrideStyle") { it }
    @JvmField val ATTRIB_VERSION = BBXAttribute("version") { it }

    open class SubType(val core: CoreType, val name: String) {
        fun create(): Element = Element(core.name, BB_NAMESPACE).also { _ATTRIB_TYPE.set(it, name) }
        fun isA(node: Node?) = core.isA(node) && _ATTRIB_TYPE.get(node as Element) == name
    }

    /** A subtype whose elements are created with a value of [E], kept in the attribute [attribName]. */
    open class EnumSubType<E : Enum<E>>(core: CoreType, name: String, attribName: String, parse: (String) -> E) :
        SubType(core, name) {
        private val attrib = BBXAttribute(attribName, parse)
        fun create(value: E): Element = create().also { attrib.set(it, value) }
    }

    abstract class CoreType(val name: String) {
        protected abstract val subTypes: List<SubType>
        fun isA(node: Node?) = node is Element && node.namespaceURI == BB_NAMESPACE && node.localName == name
        /** Throws when [elem] has no subtype or one that this core type lacks. */
        fun getSubType(elem: Element): SubType = _ATTRIB_TYPE.get(elem).let { type ->
            subTypes.firstOrNull { it.name == type } ?: throw IllegalArgumentException("Unknown $name type $type")
        }
    }

    object SECTION : CoreType("SECTION") {
        val ROOT = SubType(this, "ROOT")
        val OTHER = SubType(this, "OTHER")
        override val subTypes by lazy { listOf(ROOT, OTHER) }
    }

    object CONTAINER : CoreType("CONTAINER") {
        val BOX = SubType(this, "BOX")
        val TABLE = SubType(this, "TABLE")
        val TABLE_ROW = EnumSubType(this, "TABLE_ROW", "rowType", TableRowType::valueOf)
        val TABLETN = SubType(this, "TABLETN")
        val PRODNOTE = SubType(this, "PRODNOTE")
        val TPAGE = SubType(this, "TPAGE")
        val TPAGE_SECTION = EnumSubType(this, "TPAGE_SECTION", "tpageSection", TPageSection::valueOf)
        val TPAGE_CATEGORY = EnumSubType(this, "TPAGE_CATEGORY", "tpageCategory", TPageCategory::valueOf)
        val VOLUME = EnumSubType(this, "VOLUME", "volumeType", VolumeType::valueOf)

        object LIST : EnumSubType<ListType>(CONTAINER, "LIST", "listType", ListType::valueOf) {
            val ATTRIB_LIST_LEVEL = BBXAttribute("listLevel", String::toInt)
        }

        override val subTypes by lazy {
            listOf(BOX, LIST, TABLE, TABLE_ROW, TABLETN, PRODNOTE, TPAGE, TPAGE_SECTION, TPAGE_CATEGORY, VOLUME)
        }
    }

    object BLOCK : CoreType("BLOCK") {
        val DEFAULT = SubType(this, "DEFAULT")
        val PAGE_NUM = SubType(this, "PAGE_NUM")
        val TABLE_CELL = SubType(this, "TABLE_CELL")
        val VOLUME_END = SubType(this, "VOLUME_END")

        object STYLE : SubType(BLOCK, "STYLE") {
            fun create(style: String): Element = create().also { _ATTRIB_OVERRIDE_STYLE.set(it, style) }
        }

        object LIST_ITEM : SubType(BLOCK, "LIST_ITEM") {
            val ATTRIB_ITEM_LEVEL = BBXAttribute("itemLevel", String::toInt)
        }

        object IMAGE_PLACEHOLDER : SubType(BLOCK, "IMAGE_PLACEHOLDER") {
            val ATTRIB_SKIP_LINES = BBXAttribute("skipLines", String::toInt)
            val ATTRIB_IMG_PATH = BBXAttribute("imgPath") { it }
            val ATTRIB_ALT_TEXT = BBXAttribute("altText") { it }
        }

        override val subTypes by lazy {
            listOf(DEFAULT, STYLE, PAGE_NUM, IMAGE_PLACEHOLDER, LIST_ITEM, TABLE_CELL, VOLUME_END)
        }
    }

    object SPAN : CoreType("SPAN") {
        val PAGE_NUM = SubType(this, "PAGE_NUM")
        val GUIDEWORD = SubType(this, "GUIDEWORD")
        val PROSE_LINE_NUMBER = SubType(this, "PROSE_LINE_NUMBER")

        object TAB : SubType(SPAN, "TAB") {
            val ATTRIB_VALUE = BBXAttribute("value", String::toInt)
        }

        object IMAGE : SubType(SPAN, "IMAGE") {
            val ATTRIB_SOURCE = BBXAttribute("source") { it }
        }

        override val subTypes by lazy { listOf(PAGE_NUM, TAB, GUIDEWORD, PROSE_LINE_NUMBER, IMAGE) }
    }

    object INLINE : CoreType("INLINE") {
        val MATHML = SubType(this, "MATHML")

        /** Emphasis inline; its emphasis types are listed, space separated, in bb:emphasis. */
        object EMPHASIS : SubType(INLINE, "EMPHASIS") {
            fun create(emphasis: EnumSet<EmphasisType>): Element = create().also {
                it.addAttribute(Attribute("bb:emphasis", BB_NAMESPACE, emphasis.joinToString(" ")))
            }
        }

        override val subTypes by lazy { listOf(EMPHASIS, MATHML) }
    }

    private val CORE_TYPES = listOf(SECTION, CONTAINER, BLOCK, SPAN, INLINE)

    /** A document of the current format with an empty head and no sections yet. */
    fun newDocument(): Document {
        val root = Element("bbdoc", BB_NAMESPACE)
        root.addNamespaceDeclaration("bb", BB_NAMESPACE)
        root.addNamespaceDeclaration("utd", UTD_NAMESPACE)
        root.appendChild(Element("head", BB_NAMESPACE))
        return Document(root).also { setFormatVersion(it, FORMAT_VERSION) }
    }

    fun getHead(doc: Document): Element =
        doc.rootElement.getFirstChildElement("head", BB_NAMESPACE) ?: throw IllegalArgumentException("Document has no head")

    /** The ROOT section, the first section under the document root. */
    fun getRoot(doc: Document): Element =
        doc.rootElement.childElements.firstOrNull { SECTION.isA(it) } ?: throw IllegalArgumentException("Document has no root section")

    fun setFormatVersion(doc: Document, version: Int) = ATTRIB_VERSION.set(doc.rootElement, version.toString())

    fun getTypeOrNull(elem: Element): CoreType? = CORE_TYPES.firstOrNull { it.isA(elem) }
}
