/*
 * Holds one shared appending log writer: open targets service.log in the given directory, writeLog
 * flushes each line at once, and writes before open or after close are dropped.
 */
package vpn

import java.io.File
import java.io.FileWriter

class PluginHost {

    companion object {
        private val instance = PluginHost()

        fun getInstance(): PluginHost {
            return instance
        }
    }

    private var log: FileWriter? = null

    fun open(path: String) {
        log = FileWriter(File(path, "service.log"), true)
    }

    fun writeLog(line: String) {
        log?.run {
            write(line + "\n")
            flush()
        }
    }

    fun close() {
        log?.close()
        log = null
    }
}
