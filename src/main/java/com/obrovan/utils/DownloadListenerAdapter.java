/*
 * Implements eight DownloadListener callbacks with empty bodies. A subclass that overrides only
 * onSuccess, for example, ignores start, progress, pause, fail, delete, pending and step events
 * without writing any code for them.
 */
package com.obrovan.utils;

import com.obmenia.downloader.provider.DownloadInfo;
import com.obmenia.downloader.task.DownloadListener;

/**
 * Empty DownloadListener; subclasses override only the events they need.
 */
public class DownloadListenerAdapter implements DownloadListener {

    @Override
    public void onStart(DownloadInfo downloadInfo) {
    }

    @Override
    public void onProgress(DownloadInfo downloadInfo) {
    }

    @Override
    public void onSuccess(DownloadInfo downloadInfo) {
    }

    @Override
    public void onPause(DownloadInfo downloadInfo) {
    }

    @Override
    public void onFail(DownloadInfo downloadInfo) {
    }

    @Override
    public void onDelete(DownloadInfo downloadInfo) {
    }

    @Override
    public void onPending(DownloadInfo downloadInfo) {
    }

    @Override
    public void onStep(DownloadInfo downloadInfo) {
    }
}
