package org.velvonex.settings

import nu.xom.Builder
import nu.xom.Document
import org.velvonex.BBIni
import org.velvonex.utd.Style
import org.velvonex.utd.UTDTranslationEngine
import org.velvonex.utd.config.DocumentUTDConfig
import org.velvonex.utd.config.StyleDefinitions

/** Sets up the braille translation engine and loads the style definitions. */
class UTDManager {

    /** The engine that [loadEngineFromDoc] set up. */
    lateinit var engine: UTDTranslationEngine
        private set

    /** Sets up [engine] from the page and braille settings in the head of [doc]; [name] names it in its errors. */
    fun loadEngineFromDoc(doc: Document, name: String) {
        val page = DocumentUTDConfig.NIMAS.loadPageSettings(doc)
        val braille = DocumentUTDConfig.NIMAS.loadBrailleSettings(doc)
        engine = UTDTranslationEngine(name, page.cellsPerLine, page.linesPerPage, braille.useAsciiBraille)
    }

    companion object {
        @JvmStatic
        fun getPreferredFormatStandard(): String = "bana"

        /** Loads the style definitions of [formatStandard], shipped as utd/<formatStandard>.styles.xml. */
        @JvmStatic
        fun loadStyleDefinitions(formatStandard: String): StyleDefinitions {
            val file = BBIni.loadAutoProgramDataFile("utd", "$formatStandard.styles.xml")
            val root = file.openStream().use { Builder().build(it) }.rootElement
            return StyleDefinitions(root.getChildElements("style").map { Style(it.getAttributeValue("name")) })
        }
    }
}
