package com.obmenia.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipExtractorTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private fun zipOf(vararg entries: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    @Test
    fun entriesLeavingTheTargetDirAreSkipped() {
        val out = File(tmp.root, "out")
        File(tmp.root, "out2").mkdirs()
        val zip = zipOf(
            "../evil.txt" to "x",
            "../out2/sibling.txt" to "x",
            "index.html" to "page",
        )
        ZipExtractor.unzip(ByteArrayInputStream(zip), out.absolutePath)
        assertEquals("page", File(out, "index.html").readText())
        assertFalse(File(tmp.root, "evil.txt").exists())
        assertFalse(File(tmp.root, "out2/sibling.txt").exists())
    }
}
