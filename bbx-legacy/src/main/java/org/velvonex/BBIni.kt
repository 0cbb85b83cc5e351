package org.velvonex

import java.io.FileNotFoundException
import java.net.URL

/** Finds the program data that ships with VelvoNex, under programData/ on the class path. */
object BBIni {

    @JvmStatic
    fun loadAutoProgramDataFile(dir: String, name: String): URL =
        BBIni::class.java.getResource("/programData/$dir/$name")
            ?: throw FileNotFoundException("No program data file $dir/$name")
}
