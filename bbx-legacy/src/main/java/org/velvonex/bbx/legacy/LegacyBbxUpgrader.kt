/*
 * Upgrades a legacy BBX document in place through an ordered list of format steps, then a live
 * fixer pass, clean-up of unknown element types, a final version stamp and a validation check.
 * Each step goes through runStep, which snapshots the document, rolls back when the step throws,
 * binary-searches the content parts for the one whose fallback lets the step pass, replaces it
 * with Body Text and retries. Every fallback description goes into one shared list, which is
 * logged and returned as the LegacyImportReport. Indentation is stripped before any step runs, and
 * the nodeexception.save property is off for the whole run.
 */
package org.velvonex.bbx.legacy

import nu.xom.Document
import nu.xom.Element
import nu.xom.Text
import org.velvonex.BBIni
import org.velvonex.bbx.BBX
import org.velvonex.bbx.BBXValidator
import org.velvonex.bbx.BookToBBXConverter
import org.velvonex.bbx.fixers.ImportFixerMap
import org.velvonex.bbx.fixers2.BBXTo4Upgrader
import org.velvonex.bbx.fixers2.BBXTo5Upgrader
import org.velvonex.bbx.fixers2.BBXTo6Upgrader
import org.velvonex.bbx.fixers2.LiveFixer
import org.velvonex.settings.UTDManager
import org.velvonex.utd.internal.xml.FastXPath
import org.velvonex.utd.internal.xml.XMLHandler
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Upgrades VelvoNex 1.x BBX documents to BBX format 6 by running the upgrade steps in order.
 * When a step fails, the content part that causes it is replaced with a "Body Text" block and the
 * step is retried; every replacement is recorded as a fallback.
 *
 * The fallbacks are logged at warn level and also returned as a [LegacyImportReport]. The document
 * is modified in place; a step that cannot be made to pass is skipped, leaving the document
 * partially upgraded.
 */
object LegacyBbxUpgrader {

    private val log: Logger = LoggerFactory.getLogger(LegacyBbxUpgrader::class.java)

    /**
     * Used in the log messages and as the release field of the returned report.
     */
    const val RELEASE = "1.x"

    // Guard against upgrade steps that keep failing: each pass replaces one more bad part, so a
    // step that never passes would otherwise never terminate.
    private const val MAX_FALLBACKS_PER_STEP = 200

    /** One upgrade step; [toVersion] is the format version the document has after it. */
    private class Step(val toVersion: Int, val name: String, val run: (Document) -> Unit)

    /**
     * Steps run in list order and are filtered by toVersion. Both version 3 steps run only when
     * fromVersion is below 3, and the SPAN_WRAPPER step runs first. The 2-to-3 step loads its
     * fixer map and style definitions each time its lambda runs, including every trial run made
     * during the search.
     */
    private val steps: List<Step> = listOf(
        Step(3, "SPAN_WRAPPER blocks") { replaceSpanWrappers(it) },
        Step(3, "2 to 3", { doc ->
            BookToBBXConverter(
                null,
                ImportFixerMap.load(BBIni.loadAutoProgramDataFile("utd", "bbx2to3.fixerMap.xml")),
                UTDManager.loadStyleDefinitions(UTDManager.getPreferredFormatStandard())
            ).doUpgrade(doc, "Upgrade from 2 to 3", 3)
        }),
        Step(4, "3 to 4") { BBXTo4Upgrader.upgrade(it) },
        Step(5, "4 to 5") { BBXTo5Upgrader.upgrade(it) },
        Step(6, "5 to 6") { BBXTo6Upgrader.upgrade(it) }
    )

    // whitespace run containing a line break
    private val LINE_BREAK_RUN = Regex("\\s*[\\r\\n]\\s*")

    /**
     * Upgrades [doc] from BBX format [fromVersion] to BBX format 6. A document without a format
     * version is first given [fromVersion].
     */
    fun upgrade(doc: Document, fromVersion: Int): LegacyImportReport {
        log.info("Upgrading VelvoNex {} document from BBX format {}", RELEASE, fromVersion)
        val fallbacks = mutableListOf<String>()
        // The property stays off for every trial run the fallback search makes, and it is restored
        // even when an exception escapes.
        withoutNodeExceptionDumps {
            // The stated version is only written when the root has none, so an existing version
            // text is kept as it is.
            if (LegacyFormat.versionText(doc.rootElement) == null) {
                BBX.setFormatVersion(doc, fromVersion)
            }

            // line breaks and indentation between tags would otherwise end up in the content
            removeIndentation(doc)

            // Each step retries with fallbacks until it passes; later steps work on the document
            // as the earlier steps left it.
            for (step in steps.filter { it.toVersion > fromVersion }) {
                // The version is set inside the action, so a rollback also undoes it. For example,
                // with fromVersion 4 only the "4 to 5" and "5 to 6" steps run.
                runStep(doc, step.name, fallbacks) { d -> step.run(d); BBX.setFormatVersion(d, step.toVersion) }
            }

            // the live fixer runs after all format steps
            runStep(doc, "live fixer", fallbacks) { LiveFixer.fix(BBX.getRoot(it)) }

            // elements whose type is unknown are renamed, unwrapped or replaced
            fallbacks += replaceUnknownTypes(doc)

            // This runs even when a step was skipped, so the document is stamped 6 whether or not
            // every step passed.
            BBX.setFormatVersion(doc, BBX.FORMAT_VERSION)

            // Validation failures are only logged and do not change the returned report.
            reportValidation(doc)
        }
        // The warnings are written after the property has been restored.
        fallbacks.forEach { fallback ->
            log.warn("Converted to Body Text while upgrading {} document: {}", RELEASE, fallback)
        }
        return LegacyImportReport(RELEASE, fromVersion.toString(), fallbacks)
    }

    /**
     * Runs one upgrade step against [doc]. When the step throws, [doc] is rolled back to its state
     * before the attempt, the content part that makes it fail is replaced with a "Body Text" block
     * and the step is retried. The step is skipped when the failure cannot be isolated or after
     * [MAX_FALLBACKS_PER_STEP] fallbacks.
     */
    internal fun runStep(doc: Document, name: String, fallbacks: MutableList<String>,
                         action: (Document) -> Unit) {
        for (attempt in 0 until MAX_FALLBACKS_PER_STEP) {
            // The snapshot is taken fresh for each attempt, so it already holds the fallbacks from
            // earlier attempts.
            val pristine = doc.copy()
            // A successful attempt returns at once, and nothing is added to fallbacks.
            val error = runCatching { action(doc) }.exceptionOrNull() ?: return
            log.warn("Upgrade step '{}' failed, looking for the content that causes it", name, error)
            // The document gets a copy of the root, because the snapshot's root element still
            // belongs to the snapshot document.
            doc.rootElement = pristine.rootElement.copy()
            // The search only runs the action on copies, so doc is back in its state from before
            // this attempt when a part is chosen.
            val origin = findFailingUnit(doc, action)
            if (origin == null) {
                log.error("Upgrade step '{}' failed and could not be isolated; skipping it", name, error)
                return
            }

            // Each attempt replaces at most one part in the real document, and the next loop pass
            // retries the step with it.
            fallbacks.add(LegacyFallback.replaceWithBodyText(origin))
        }
        // Reached only after the last allowed replacement. The step is not run again after that,
        // so the document keeps the rolled-back state plus all replacements.
        log.error("Upgrade step '{}' still failing after {} fallbacks; skipping it", name, MAX_FALLBACKS_PER_STEP)
    }

    /**
     * Finds the single content part whose conversion makes [action] fail, without perturbing
     * [doc]: it binary searches for the shortest prefix of parts that, replaced by fallbacks, let
     * the rest convert. Returns null when even replacing every part cannot make it pass or when
     * there are no parts to try.
     */
    private fun findFailingUnit(doc: Document, action: (Document) -> Unit): Element? {
        val units = contentUnits(doc)
        // Checking that replacing every part passes establishes the upper side of the invariant.
        // If even that fails, no single part can be blamed.
        if (units.isEmpty() || !passesWithFirstUnitsReplaced(doc, action, units.size)) return null
        // invariant: replacing lo - 1 units fails; replacing hi units passes
        var lo = 1
        var hi = units.size
        while (lo < hi) {
            // Example with 10 parts, where replacing 4 fails and replacing 5 passes: mid 5 passes
            // (hi 5), mid 3 fails (lo 4), mid 4 fails (lo 5), and the loop ends.
            val mid = (lo + hi) / 2
            if (passesWithFirstUnitsReplaced(doc, action, mid)) hi = mid else lo = mid + 1
        }
        // lo is the smallest count that passes, so the part at index lo - 1 is the last one that
        // had to be replaced. In the example above that is the fifth part.
        return units[lo - 1]
    }

    /**
     * Handles text nodes containing line breaks outside the UTD namespace: blank ones are removed,
     * and in the others every whitespace run containing a line break becomes a single space.
     */
    internal fun removeIndentation(doc: Document) {
        // The matches are collected into a list before any node is detached or changed, so the
        // traversal is not disturbed. Text under any element in the UTD namespace is left alone.
        val indentation = FastXPath.descendant(doc.rootElement)
            .filterIsInstance<Text>()
            .filter { text -> text.value.any { it == '\n' || it == '\r' } }
            .filterNot { text -> text.ancestors().any { ancestor -> ancestor.namespaceURI == "http://velvonex.org/ns/utd" } }
            .toList()
        for (text in indentation) {
            val value = text.value
            // Whitespace-only text with a line break is removed entirely, not shrunk to a space.
            if (value.isBlank()) {
                text.detach()
            } else {
                // For example, "foo\n    bar" becomes "foo bar", and "a  \r\n  b" also becomes "a
                // b" because the whole run matches.
                text.value = LINE_BREAK_RUN.replace(value, " ")
            }
        }
    }

    /**
     * Walks from the direct parent up to the root element and stops at the Document, which is not
     * an Element.
     */
    private fun Text.ancestors(): Sequence<Element> =
        generateSequence(parent as? Element) { ancestor -> ancestor.parent as? Element }

    /** Turns SPAN_WRAPPER blocks into default blocks without an override style. */
    private fun replaceSpanWrappers(doc: Document) {
        // Matches are listed before they are changed, so the attribute updates do not affect the
        // traversal.
        FastXPath.descendant(doc.rootElement)
            .filterIsInstance<Element>()
            .filter { it.localName == BBX.BLOCK.name && it.getAttributeValue("type", "http://velvonex.org/ns/bb") == "SPAN_WRAPPER" }
            .toList()
            .forEach { el ->
                BBX._ATTRIB_TYPE.set(el, BBX.BLOCK.DEFAULT.name)
                // The override style is only detached when it is present.
                if (BBX._ATTRIB_OVERRIDE_STYLE.has(el)) BBX._ATTRIB_OVERRIDE_STYLE.detach(el)
            }
    }

    /**
     * Lists the content parts, the non-section BB elements directly inside sections, that can be
     * replaced by fallback content.
     */
    internal fun contentUnits(doc: Document): List<Element> =
        FastXPath.descendant(doc.rootElement)
            .filterIsInstance<Element>()
            .filter { it.namespaceURI == "http://velvonex.org/ns/bb" }
            .filter { !BBX.SECTION.isA(it) }
            .filter { BBX.SECTION.isA(it.parent) }
            .toList()

    /**
     * Handles BB elements whose type is unknown: sections get the type `OTHER`, containers,
     * inlines, spans and elements inside a block are unwrapped, and anything else is replaced by
     * a Body Text block. The affected content is returned as report entries.
     */
    internal fun replaceUnknownTypes(doc: Document): List<String> {
        // Only the BBX root is scanned, not the whole document.
        val root = BBX.getRoot(doc)
        // descendants are handled before their ancestors
        return FastXPath.descendant(root)
            .filterIsInstance<Element>()
            .filter { it.namespaceURI == "http://velvonex.org/ns/bb" && !hasKnownType(it) }
            .toList()
            .asReversed()
            .mapNotNull { elem ->
                when {
                    // Skips an element that an earlier entry in this pass has already taken out of
                    // the document.
                    elem.document == null -> null // already removed from the document
                    BBX.SECTION.isA(elem) -> {
                        // The description is taken before the type changes, so the entry shows the
                        // original content.
                        val entry = LegacyFallback.describe(elem)
                        BBX._ATTRIB_TYPE.set(elem, "OTHER")
                        entry
                    }
                    BBX.CONTAINER.isA(elem) || BBX.INLINE.isA(elem) || BBX.SPAN.isA(elem) ||
                        insideBlock(elem) -> {
                        // The description is taken before unwrapping, because the element itself
                        // is gone afterwards.
                        val entry = LegacyFallback.describe(elem)
                        XMLHandler.unwrapElement(elem)
                        entry
                    }
                    else -> LegacyFallback.replaceWithBodyText(elem)
                }
            }
    }

    private fun hasKnownType(elem: Element): Boolean {
        // Without a recognised core type, the element counts as unknown.
        val coreType = BBX.getTypeOrNull(elem) ?: return false
        // A subtype lookup that throws also makes the element count as unknown.
        return runCatching { coreType.getSubType(elem) }.isSuccess
    }

    private fun insideBlock(elem: Element): Boolean {
        // A detached element is never inside a block. The check starts at the parent, so an
        // unknown block does not count as inside itself.
        val parent = elem.parent ?: return false
        return XMLHandler.ancestorVisitorElement(parent) { e -> BBX.BLOCK.isA(e) } != null
    }

    /** Validates the upgraded document; problems are only logged. */
    private fun reportValidation(doc: Document) {
        runCatching {
            // Any exception from validation, including a failure to load the style definitions, is
            // caught and logged.
            BBXValidator.validateDocument(doc, UTDManager.loadStyleDefinitions(UTDManager.getPreferredFormatStandard()))
        }.onFailure {
            log.warn("Upgraded {} document has validation warnings", RELEASE, it)
        }
    }

    /**
     * Turns off the nodeexception.save property while [block] runs and restores it afterwards.
     */
    private inline fun <T> withoutNodeExceptionDumps(block: () -> T): T {
        val previous = System.getProperty("nodeexception.save")
        System.setProperty("nodeexception.save", "false")
        return try {
            block()
        } finally {
            // An unset property is cleared again rather than left as "false".
            if (previous == null) System.clearProperty("nodeexception.save") else System.setProperty("nodeexception.save", previous)
        }
    }

    /**
     * Runs [action] on a copy of [doc] that has the first [count] content parts replaced by
     * fallbacks and returns whether it passes.
     */
    private fun passesWithFirstUnitsReplaced(doc: Document, action: (Document) -> Unit, count: Int): Boolean {
        // The trial runs on a copy, so doc stays unchanged whatever the action does.
        val trial = doc.copy()
        // The parts are listed on the copy in document order, so the first count parts match the
        // same positions in contentUnits(doc) that findFailingUnit indexes.
        for (unit in contentUnits(trial).take(count)) {
            LegacyFallback.replaceWithBodyText(unit)
        }
        return runCatching { action(trial) }.isSuccess
    }
}
