package org.velvonex.bbx.utd

import nu.xom.Attribute
import nu.xom.Element
import org.velvonex.bbx.BBX
import org.velvonex.utd.Style

/** Style options on BBX elements, each kept as a `bb:option-<optionName>` attribute. */
object BBXDynamicOptionStyleMap {

    fun setStyleOptionAttrib(elem: Element, option: Style.StyleOption, value: Any) =
        elem.addAttribute(Attribute("bb:option-${option.optionName}", BBX.BB_NAMESPACE, value.toString()))
}
