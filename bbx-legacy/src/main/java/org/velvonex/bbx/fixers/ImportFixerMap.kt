package org.velvonex.bbx.fixers

import java.net.URL
import nu.xom.Builder
import nu.xom.Element

/**
 * The fixes of a fixer map file: each `fix` element gives BBX elements of core type `element` and
 * subtype `type` the subtype `newType`, and the override style `style` when it has one.
 */
class ImportFixerMap(val fixes: List<Fix>) {

    class Fix(val element: String, val type: String, val newType: String, val style: String?)

    companion object {
        @JvmStatic
        fun load(file: URL): ImportFixerMap = ImportFixerMap(
            file.openStream().use { Builder().build(it) }.rootElement.getChildElements("fix").map {
                Fix(it.required("element"), it.required("type"), it.required("newType"), it.getAttributeValue("style"))
            }
        )

        private fun Element.required(name: String): String =
            getAttributeValue(name) ?: throw IllegalArgumentException("Fix without $name in fixer map")
    }
}
