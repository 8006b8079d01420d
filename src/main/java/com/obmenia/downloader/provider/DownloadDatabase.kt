/*
 * Room database with one download_info table of DownloadInfo rows, reached through a lazily built
 * process-wide instance. getInstance uses double-checked locking on the volatile field so only one
 * database is built. It is built from the application context and allows queries on the main
 * thread, so DAO calls may run there.
 */
package com.obmenia.downloader.provider

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.obmenia.utils.AppContext

@Database(entities = [DownloadInfo::class], version = DownloadDatabase.VERSION, exportSchema = false)
abstract class DownloadDatabase : RoomDatabase() {

    abstract fun downloadInfoDao(): DownloadInfoDao

    companion object {
        const val NAME = "download_db"

        const val VERSION = 1

        const val TABLE_DOWNLOAD_INFO = "download_info"

        @Volatile
        private var sInstance: DownloadDatabase? = null

        fun getInstance(): DownloadDatabase {
            return sInstance ?: synchronized(this) {
                sInstance ?: buildDatabase().also { sInstance = it }
            }
        }

        private fun buildDatabase(): DownloadDatabase {
            @Suppress("DEPRECATION")
            return Room.databaseBuilder(
                AppContext.getAppContext(),
                DownloadDatabase::class.java,
                NAME
            ).allowMainThreadQueries().build()
        }
    }
}
