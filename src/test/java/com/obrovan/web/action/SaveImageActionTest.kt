/*
 * Sends save_image with data, http and unsupported URLs. The test checks what reaches the gallery
 * through the activity's shadow content resolver and which toast appears. Registering an output
 * stream for the first inserted image URI captures the written bytes. Waiting for any toast marks
 * the end of each save, whether it succeeded or failed.
 */
package com.obrovan.web.action

import android.content.ContentUris
import android.graphics.Bitmap
import android.provider.MediaStore
import android.util.Base64
import com.obmenia.elisi.elisiwrapper.R
import com.obrovan.AppTest
import com.obrovan.MainActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SaveImageActionTest {

    /**
     * Encodes a 4x4 bitmap as PNG, giving real image bytes to send.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Sends save_image for url and returns what was written to the new gallery entry. */
    private fun saveAndCapture(main: MainActivity, url: String): ByteArrayOutputStream {
        // Receives whatever the app writes to the new gallery entry.
        val written = ByteArrayOutputStream()
        // The activity's resolver numbers its first insert 1.
        shadowOf(main.contentResolver)
            .registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written)
        AppTest.send(main, """{"action":"save_image","data":{"url":"$url"}}""")
        // Any toast marks the end of the save, whether it worked or failed.
        AppTest.waitFor { ShadowToast.getTextOfLatestToast() != null }
        return written
    }

    @Test
    fun dataUrlIsSavedToTheGalleryThenToasted() {
        val main = AppTest.startMain()
        // NO_WRAP keeps the base64 on one line, so it fits inside the JSON string.
        val url = "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP)
        val written = saveAndCapture(main, url)
        assertEquals(main.getString(R.string.picture_has_been_saved_gallery), ShadowToast.getTextOfLatestToast())
        // Exactly one insert, into the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(main.contentResolver).insertStatements.single().uri)
        assertTrue(written.size() > 0)
    }

    @Test
    fun httpUrlIsDownloadedThenSaved() {
        val image = png()
        // A loopback HTTP server on a free port serves the PNG at /a.png.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/a.png") { ex ->
            ex.responseHeaders.add("Content-Type", "image/png")
            // Sends the exact body length as Content-Length before writing the bytes.
            ex.sendResponseHeaders(200, image.size.toLong())
            ex.responseBody.use { it.write(image) }
        }
        server.start()
        try {
            val main = AppTest.startMain()
            val written = saveAndCapture(main, "http://127.0.0.1:${server.address.port}/a.png")
            assertEquals(main.getString(R.string.picture_has_been_saved_gallery), ShadowToast.getTextOfLatestToast())
            assertTrue(written.size() > 0)
        } finally {
            // Stopped in finally, so a failed assertion still frees the port.
            server.stop(0)
        }
    }

    @Test
    fun unsupportedOrBrokenUrlsToastTheError() {
        val main = AppTest.startMain()
        // The ftp scheme is rejected with an "unsupported data format" toast.
        saveAndCapture(main, "ftp://example.org/a.png")
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("unsupported data format"))
        // Clears the toast, so the next wait sees a new one instead of this one.
        ShadowToast.reset()
        // A data URL with no comma before any payload gives "not a data url".
        saveAndCapture(main, "data:image/png;base64")
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("not a data url"))
        // Neither bad URL led to an insert into the gallery.
        assertTrue(shadowOf(main.contentResolver).insertStatements.isEmpty())
    }
}
