/*
 * Joins collection elements with a divider, and overwrites a file with text, optionally followed
 * by a line separator, while ignoring any failure.
 */
package org.tallelin.shadowwavevpn.shadowsocks.injector.utils

import java.io.File
import java.io.PrintWriter

object Utils {
    /**
     * Example: listOf(1, 2) with ", " gives "1, 2".
     */
    fun makeString(list: Collection<Any>, divider: String) = list.joinToString(divider)

    fun printToFile(file: File, content: String, isPrintln: Boolean = false) {
        var out: PrintWriter? = null
        try {
            out = PrintWriter(file)
            if (isPrintln) {
                out.println(content)
            } else {
                out.print(content)
            }
            out.flush()
        } catch (e: Exception) {
            // Write failures are ignored
        } finally {
            out?.close()
        }
    }
}
