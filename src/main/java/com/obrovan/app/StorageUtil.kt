/*
 * Manages a temp folder inside the app cache directory and saves bitmaps to the shared image
 * store. The first access to the object queues a background sweep that deletes temp files older
 * than a day.
 */
package com.obrovan.app

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.MediaStore
import com.obmenia.utils.AppContext
import com.obmenia.utils.AsyncTaskUtils
import com.obmenia.utils.log.LogUtil
import java.io.File
import kotlin.jvm.JvmStatic
import kotlin.math.abs

object StorageUtil {
    private const val TAG = "StorageUtil"
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    private const val EXPIRED_THRESHOLD = 1000L * 60 * 60 * 24

    init {
        AsyncTaskUtils.executeRunnableAsync { clearExpired() }
    }

    private fun clearExpired() {
        val files = tempCacheDir.listFiles() ?: return
        val expired = files.filter {
            // Because of abs, a file timestamped more than a day in the future is also deleted;
            // subdirectories are always kept.
            it.isFile && abs(System.currentTimeMillis() - it.lastModified()) > EXPIRED_THRESHOLD
        }
        for (file in expired) {
            LogUtil.d(TAG, "[clearExpired] ${file.absolutePath}")
            file.delete()
        }
    }

    @JvmStatic
    val tempCacheDir: File
        get() = createIfNotExist(File(AppContext.getAppContext().cacheDir, "/temp"))

    private fun createIfNotExist(dir: File): File {
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Inserts an image row with empty values, then writes the bitmap as JPEG at quality 100;
     * returns true once the stream opened and compress was called, and false when insert or
     * openOutputStream gives null.
     */
    fun saveImageToMedia(contentResolver: ContentResolver, bitmap: Bitmap): Boolean {
        val contentValues = ContentValues()
        val uri =
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        if (uri != null) {
            contentResolver.openOutputStream(uri)?.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                return true
            }
        }
        return false
    }
}
