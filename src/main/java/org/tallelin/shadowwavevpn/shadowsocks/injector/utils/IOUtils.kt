/*
 * Stream and file helpers: copy and readString pull input in fixed-size chunks until read returns
 * -1, writeString replaces a file's content and reports success as a Boolean, and the close and
 * disconnect overloads accept null and swallow IOException so cleanup code needs no try block of
 * its own. copy and readString leave their streams open, so the caller must close them.
 */
package org.tallelin.shadowwavevpn.shadowsocks.injector.utils

import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.io.Writer
import java.net.HttpURLConnection

import kotlin.text.Charsets

object IOUtils {
    private const val TAG = "IOUtils"
    /**
     * Chunk size for each read in copy and readString is 32768 bytes (32 KiB), and each call
     * allocates one buffer of this size.
     */
    private const val BUFFER_SIZE = 32768

    @Throws(IOException::class)
    fun copy(inputStream: InputStream, out: OutputStream) {
        val buf = ByteArray(BUFFER_SIZE)
        while (true) {
            val read = inputStream.read(buf)
            if (read == -1) {
                break
            }
            // A read may fill less than the whole buffer, so only the first read bytes are
            // written.
            out.write(buf, 0, read)
        }
        // Flushes out but does not close it.
        out.flush()
    }

    @Throws(IOException::class)
    fun readString(inputStream: InputStream): String {
        // Collect all bytes first so multi-byte UTF-8 characters are not split between reads
        val bytes = ByteArrayOutputStream()
        val buf = ByteArray(BUFFER_SIZE)
        while (true) {
            val read = inputStream.read(buf)
            if (read == -1) {
                break
            }
            bytes.write(buf, 0, read)
        }
        // Empty input gives an empty string.
        return String(bytes.toByteArray(), Charsets.UTF_8)
    }

    /**
     * Returns false if opening, writing or closing fails.
     */
    fun writeString(file: String, content: String): Boolean {
        var fileWriter: FileWriter? = null // Initialize as null
        try {
            fileWriter = FileWriter(file)
            fileWriter.write(content)
            // Closing inside the try lets a failed flush return false, and the second close in
            // finally has no effect on a writer that is already closed.
            fileWriter.close()
            return true
        } catch (e: IOException) {
            Log.e(TAG, "writeString", e)
            return false
        } finally {
            if (fileWriter != null) { // Check if fileWriter is not null before closing
                try {
                    fileWriter.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun close(inputStream: InputStream?) {
        try {
            inputStream?.close()
        } catch (e: IOException) {
            // Ignore
        }
    }

    fun close(outputStream: OutputStream?) {
        try {
            outputStream?.close()
        } catch (e: IOException) {
            // Ignore
        }
    }

    fun close(writer: Writer?) {
        try {
            writer?.close()
        } catch (e: IOException) {
            // Ignore
        }
    }

    fun close(reader: Reader?) {
        try {
            reader?.close()
        } catch (e: IOException) {
            // Ignore
        }
    }

    fun disconnect(conn: HttpURLConnection?) {
        if (conn != null) {
            conn.disconnect()
        }
    }
}
