package com.obmenia.downloader.urlparser;

import com.obmenia.downloader.provider.DownloadInfo;

/**
 * Because parse declares Throwable, callers must catch every kind of throwable, not only
 * exceptions.
 */
public interface UrlParser {

    /**
     * Resolves the url to download for the given info.
     */
    String parse(DownloadInfo info) throws Throwable;

}
