/*
 * Looks styles up by name; among duplicate names, the last style wins.
 */
package org.velvonex.utd.config

import org.velvonex.utd.Style

class StyleDefinitions(styles: List<Style>) {

    private val stylesByName = styles.associateBy { it.name }

    fun getStyleByName(name: String): Style? = stylesByName[name]
}
