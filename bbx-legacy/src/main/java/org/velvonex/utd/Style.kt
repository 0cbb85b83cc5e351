package org.velvonex.utd

/** A style of the style definitions, known by its [name]. */
class Style(val name: String) {

    /** Options that a block carries beside its style; [optionName] is the name in documents. */
    enum class StyleOption(val optionName: String) {
        NEW_PAGES_BEFORE("newPagesBefore"),
        SKIP_NUMBER_LINES("skipNumberLines"),
        KEEP_WITH_NEXT("keepWithNext"),
        GUIDE_WORDS("guideWords"),
        DONT_SPLIT("dontSplit")
    }
}
