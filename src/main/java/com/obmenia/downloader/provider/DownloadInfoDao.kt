/*
 * Room access to the download_info table: reads all rows or those matching a tag or uri, and
 * inserts, deletes or updates single DownloadInfo rows. Delete and update return the count of rows
 * changed, which is zero when no row matches the entity's key.
 */
package com.obmenia.downloader.provider

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DownloadInfoDao {

	@Query("SELECT * FROM ${DownloadDatabase.TABLE_DOWNLOAD_INFO}")
	fun queryAll(): List<DownloadInfo>

	@Query("SELECT * FROM ${DownloadDatabase.TABLE_DOWNLOAD_INFO} WHERE tag = :value")
	fun queryByTag(value: String): List<DownloadInfo>

	@Query("SELECT * FROM ${DownloadDatabase.TABLE_DOWNLOAD_INFO} WHERE uri = :value")
	fun queryByUri(value: String): List<DownloadInfo>

	// One row per uri (the key): each record() replaces it.
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insert(data: DownloadInfo)

	@Delete
	fun delete(data: DownloadInfo): Int

	@Update
	fun update(data: DownloadInfo): Int
}
