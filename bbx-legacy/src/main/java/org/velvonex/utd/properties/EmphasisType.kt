/*
 * The emphasis kinds that an EMPHASIS inline lists in bb:emphasis.
 */
package org.velvonex.utd.properties

enum class EmphasisType {
    BOLD, ITALICS, UNDERLINE, SCRIPT, TRANS_1, TRANS_2, TRANS_3, TRANS_4, TRANS_5, TRANS_NOTE, NO_CONTRACT, NO_TRANSLATE
}
