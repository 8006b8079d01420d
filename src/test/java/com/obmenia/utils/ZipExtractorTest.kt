/*
 * Checks ZipExtractor.unzip on entries whose paths climb out of the target directory and on
 * entries whose folders have no entry of their own.
 */
package com.obmenia.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import com.obrovan.AppTest
import java.io.ByteArrayInputStream
import java.io.File

class ZipExtractorTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun entriesLeavingTheTargetDirAreSkipped() {
        val out = File(tmp.root, "out")
        // The sibling's name starts with "out", so a plain string-prefix check on the target path
        // would let ../out2 through.
        File(tmp.root, "out2").mkdirs()
        val zip = AppTest.zip(
            "../evil.txt" to "x",
            "../out2/sibling.txt" to "x",
            "index.html" to "page",
        )
        // The target folder out does not exist beforehand.
        ZipExtractor.unzip(ByteArrayInputStream(zip), out.absolutePath)
        assertEquals("page", File(out, "index.html").readText())
        assertFalse(File(tmp.root, "evil.txt").exists())
        assertFalse(File(tmp.root, "out2/sibling.txt").exists())
    }

    @Test
    fun foldersWithoutTheirOwnEntriesAreMade() {
        val out = File(tmp.root, "out")
        // The zip holds only the file entry js/app.js, so unzip has to make the js folder itself.
        ZipExtractor.unzip(ByteArrayInputStream(AppTest.zip("js/app.js" to "code")), out.absolutePath)
        assertEquals("code", File(out, "js/app.js").readText())
    }
}
