/*
 * Supplies the site flag of a download; returns null unless a subclass overrides it.
 */
package com.obmenia.downloader;

import com.obmenia.downloader.provider.DownloadInfo;

public class DownloadDelegate {

    /**
     * 获取分站标志
     * @param downloadInfo
     * @return
     */
    public String getSite(DownloadInfo downloadInfo){
        return null;
    }
}
