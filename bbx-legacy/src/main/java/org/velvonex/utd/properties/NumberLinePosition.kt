package org.velvonex.utd.properties

/** Where the page number lines are that a block may skip. */
enum class NumberLinePosition { NONE, TOP, BOTTOM, BOTH }
