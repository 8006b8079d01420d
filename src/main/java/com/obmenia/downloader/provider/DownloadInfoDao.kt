package com.obmenia.downloader.provider

interface DownloadInfoDao {

	fun queryAll(): List<DownloadInfo>

	fun queryByTag(value: String): List<DownloadInfo>

	fun queryByUri(value: String): List<DownloadInfo>

	fun insert(data: DownloadInfo)

	fun delete(data: DownloadInfo): Int

	fun update(data: DownloadInfo): Int
}
