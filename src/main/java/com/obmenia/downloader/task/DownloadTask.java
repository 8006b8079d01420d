/*
 * Runs one download described by a DownloadInfo on whatever thread calls run(). It checks the URL,
 * storage and network, then follows redirects to find the final URL and size. If a local file
 * already matches, it is reused; otherwise the bytes are fetched with a Range request that resumes
 * from the file's current length, and the result is checked against an MD5. Each step writes its
 * state, step and error into the shared DownloadInfo and reports synchronously to the registered
 * listeners. A failed attempt is retried as long as the RetryHandler returns a strategy, and
 * pause() sets a volatile flag that the redirect loop and the read loop poll, ending the run as a
 * pause.
 */
package com.obmenia.downloader.task;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.obmenia.downloader.Downloads;
import com.obmenia.downloader.provider.DownloadInfo;
import com.obmenia.downloader.retry.RetryHandler;
import com.obmenia.downloader.retry.RetryStrategy;
import com.obmenia.downloader.urlparser.UrlParser;
import com.obmenia.downloader.utils.ExceptionUtils;
import com.obmenia.downloader.utils.HttpConnUtils;
import com.obmenia.downloader.utils.NetworkUtils;
import com.obmenia.downloader.utils.SignatureUtils;
import com.obmenia.downloader.utils.StorageUtils;
import com.obmenia.ktx.extension.IOExKt;
import com.obmenia.utils.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载任务类
 */
public class DownloadTask implements Runnable {

    /**
     * Log tag passed to LogUtil for the pause and transfer-length messages.
     */
    private static final String TAG = "DownloadTask";
    private static final boolean SLOW_DOWN = false;
    /**
     * The count is incremented before the >= test, so with 5 the fifth redirect fails: four
     * Location hops are followed at most.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * HttpURLConnection has no named constant for 307, so the redirect switch uses this one.
     */
    private static final int HTTP_TEMP_REDIRECT = 307;
    /**
     * Bytes requested per read; each chunk written is followed by one progress notification.
     */
    private static final int BUFFER_SIZE = 8192;

    //异常控制:停止下载
    private class StopException extends Exception {
    }

    //下载文件信息
    private final DownloadInfo mDownloadInfo;

    //url解析器
    private final UrlParser mUrlParser;

    //重试策略
    private final RetryHandler mRetryHandler;

    //Context
    private final Context mContext;

    //是否已停止
    private volatile boolean mStopped;

    //是否运行中
    private boolean mRunning;

    //下载监听集合
    private final List<DownloadListener> mListeners;

    /**
     * mUrlParser may be null, in which case parseResourceInfo requests the stored URI unchanged;
     * the listener list starts empty.
     */
    public DownloadTask(Context context, DownloadInfo downloadInfo,
                        RetryHandler retryHandler, UrlParser urlParser) {
        mContext = context;
        mDownloadInfo = downloadInfo;
        mRetryHandler = retryHandler;
        mUrlParser = urlParser;
        mListeners = new ArrayList<>();
    }

    /**
     * Returns the same instance that run() keeps mutating, so readers see live state and progress.
     */
    public DownloadInfo getDownloadInfo() {
        return mDownloadInfo;
    }

    /**
     * 注册下载监听器
     *
     * @param listener 下载监听器
     */
    public void registerListener(DownloadListener listener) {
        // Null listeners are ignored rather than stored, so the notify loops never meet a null
        // element.
        if (listener == null) {
            return;
        }
        // Locks on the list itself, the same lock every notify method holds, so a registration
        // from another thread waits until the current round of callbacks ends.
        synchronized (mListeners) {
            //避免重复注册
            if (mListeners.contains(listener)) {
                // contains() compares with equals, so each listener gets each event once even if
                // registered repeatedly.
                return;
            }
            mListeners.add(listener);
        }
    }

    /**
     * 取消注册下载监听器
     *
     * @param listener 下载监听器
     */
    public void unregisterListener(DownloadListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mListeners) {
            // Removing a listener that was never registered changes nothing.
            mListeners.remove(listener);
        }
    }

    /**
     * 暂停下载
     */
    public synchronized void pause() {
        // Synchronized on this, the same monitor run() uses for its start check, so either run()
        // sees the flag and exits or pause() sees mRunning and leaves the stop to the running
        // loops.
        mStopped = true;
        // mRunning is never cleared, so once run() has begun, including after it has finished,
        // pause() only sets the flag and sends no callback from here.
        if (!mRunning) {
            // 任务还没执行,直接回调
            mDownloadInfo.setState(Downloads.State.PAUSE);
            LogUtil.d(TAG, mDownloadInfo.getUri() + " -> pause");
            // onFinish and the pause callback run on the thread that called pause, not the
            // download thread.
            onFinish();
            notifyStop();
        }
    }

    @Override
    public void run() {
        // Paired with pause(): checking mStopped and setting mRunning under one lock keeps a pause
        // from landing between the two.
        synchronized (this) {
            if (mStopped) {
                // A task paused before it started already got its pause callbacks from pause(), so
                // it returns silently.
                return;
            }
            mRunning = true;
        }

        // Start of the current attempt; each catch adds the elapsed time to the stored cost and
        // restarts this clock.
        long startTime = System.currentTimeMillis();

        // Sent once per run, not once per retry; retries only produce step, progress and the final
        // callback.
        notifyStart();

        boolean needRetry;
        // Each pass is one full attempt of the download flow; only a non-null retry strategy loops
        // again.
        do {
            needRetry = false;
            try {
                //下载流程
                executeDownloadFlow();
                //累加总耗时
                mDownloadInfo.setCostTime(mDownloadInfo.getCostTime() +
                        (System.currentTimeMillis() - startTime));
                //下载成功,赋成功时间
                // Kept when already set, so rerunning a finished task keeps its first completion
                // time.
                if (mDownloadInfo.getCompleteTime() == 0) {
                    // Set on both the web and the local-file paths, because both return normally
                    // from executeDownloadFlow.
                    mDownloadInfo.setCompleteTime(System.currentTimeMillis());
                }

                // 下载成功
                onFinish();
                // State is already SUCCESS here: verifyFile sets it on the web path and
                // checkIfHasDownloaded on the local path.
                notifySuccess();
                return;
            } catch (Throwable e) {
                //累加总耗时
                mDownloadInfo.setCostTime(mDownloadInfo.getCostTime() +
                        (System.currentTimeMillis() - startTime));
                // A retry counts its own time, including the wait below, from here.
                startTime = System.currentTimeMillis();
                // Every failure, including a pause, is printed before it is classified.
                e.printStackTrace();
                //如果是暂停任务
                if (e instanceof StopException) {
                    // StopException comes from the redirect loop or the read loop after pause()
                    // set mStopped; it never consults the retry handler.
                    mDownloadInfo.setState(Downloads.State.PAUSE);
                    LogUtil.d(TAG, mDownloadInfo.getUri() + " -> pause");
                    onFinish();
                    notifyStop();
                    return;
                }

                //判断是否需要重试
                RetryStrategy retryStrategy = mRetryHandler.getRetryStrategy(mDownloadInfo);
                // The handler sees the state, error, message and throwable that the failing step
                // left in mDownloadInfo; a null strategy means give up.
                needRetry = retryStrategy != null;
                if (needRetry) {
                    // An interrupt during the wait is printed and swallowed, so the retry starts
                    // at once instead of ending the task.
                    try {
                        //等待一会,再重试
                        Thread.sleep(retryStrategy.waitTime);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    //任务结束
                    onFinish();
                    // Final failure: onFinish runs before listeners get onFail, with the last
                    // error still set in the info.
                    notifyFail();
                }
            }
        } while (needRetry);
    }

    /**
     * 下载流程:
     * 1.检查url
     * 2.检查下载目录
     * 3.检查sd卡
     * 4.检查网络
     * 5.解析资源信息：获取真实url和文件大小{@link #parseResourceInfo()}
     * 6.检测是否存在已下载文件
     *
     * <p>
     * 以下纯下流程:
     * 7.删除错误文件
     * 8.创建本地文件
     * 9.传输数据
     * 10.验证文件
     * </p>
     *
     * @throws Throwable
     */
    private void executeDownloadFlow() throws Throwable {
        //下载中
        mDownloadInfo.setState(Downloads.State.RUNNING);

        //清空错误信息
        clearError();

        //1.检查url
        checkUrl();

        //2.检查下载目录
        checkDir();

        //3.检查sd卡
        checkSDCard();

        //4.检查网络
        checkNetwork();

        //5.解析资源信息：获取真实url和文件大小
        parseResourceInfo();

        //6.检测是否存在已下载文件
        boolean existFile = checkIfHasDownloaded();
        // The local path skips deletion, transfer and MD5 re-verification, since
        // checkIfHasDownloaded already compared length and MD5.
        if (existFile) {
            //本地获取
            mDownloadInfo.setFileFrom(Downloads.FileFrom.LOCAL);
        } else {
            //删除错误文件
            deleteErrorFile();
            //创建本地文件:文件 + 文件夹
            createLocalFile();
            //传输数据
            transferData();
            //验证文件
            verifyFile();
            //网络下载
            mDownloadInfo.setFileFrom(Downloads.FileFrom.WEB);
        }
    }

    /**
     * 清空错误信息
     */
    public void clearError() {
        // Must run first in each attempt: the catch blocks below only classify an error when it is
        // still NO, so a stale error from a previous attempt would otherwise be reported again.
        mDownloadInfo.setError(Downloads.Error.NO);
        mDownloadInfo.setErrorMsg(null);
        mDownloadInfo.setThrowable(null);
    }

    /**
     * 1.检查url
     *
     * @throws Exception
     */
    public void checkUrl() throws Exception {
        // setStep also notifies listeners, so each check below is visible as a step before it can
        // fail.
        setStep(Downloads.Step.CHECK_URL);
        // Null or empty URI fails with state FAILED; the thrown message is the enum's errorMsg.
        if (TextUtils.isEmpty(mDownloadInfo.getUri())) {
            mDownloadInfo.setState(Downloads.State.FAILED);
            mDownloadInfo.setError(Downloads.Error.INVALID_URL);
            throw new RuntimeException(Downloads.Error.INVALID_URL.errorMsg);
        }
    }

    /**
     * 2.检查下载目录
     */
    public void checkDir() {
        // Only reports the step; the directory itself is created or checked in createLocalFile.
        setStep(Downloads.Step.CHECK_DIR);
    }

    /**
     * 3.检查sd卡
     *
     * @throws Exception
     */
    public void checkSDCard() throws Exception {
        setStep(Downloads.Step.CHECK_SD_CARD);
        File file = new File(mDownloadInfo.getFilePath());
        //如果要下载到sd卡
        String parentPath = file.getParent();
        // The mount check applies only when the target's parent directory is on external storage;
        // internal paths skip it.
        if (StorageUtils.isExternalStoragePath(parentPath)) {
            //检测sd卡状态
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                mDownloadInfo.setState(Downloads.State.EXCEPTION);
                mDownloadInfo.setError(Downloads.Error.NO_SD_CARD);
                throw new RuntimeException(Downloads.Error.NO_SD_CARD.errorMsg);
            }
        }
    }

    /**
     * 4.检查网络
     *
     * @throws Exception
     */
    public void checkNetwork() throws Exception {
        setStep(Downloads.Step.CHECK_NETWORK);
        // An offline device fails early with EXCEPTION state, which the retry handler can read to
        // decide on a retry.
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            mDownloadInfo.setState(Downloads.State.EXCEPTION);
            mDownloadInfo.setError(Downloads.Error.NO_NETWORK);
            throw new RuntimeException(Downloads.Error.NO_NETWORK.errorMsg);
        }
    }

    /**
     * 5.解析资源信息：获取真实url和文件大小
     *
     * @throws Throwable
     */
    public void parseResourceInfo() throws Throwable {
        // Resolves the URL to request and the expected size; on normal return realUri and size are
        // set in mDownloadInfo.
        setStep(Downloads.Step.PARSE_RESOURCE_INFO);
        // Reset on every attempt, so a retry starts with a fresh redirect budget.
        mDownloadInfo.setRedirectCount(0);

        // parse orgin url
        String url;
        try {

            // 初始url真实地址
            if (mUrlParser == null) {
                url = mDownloadInfo.getUri();
            }

            // 自己处理url
            else {
                // The parser gets the whole info object and may return a different starting URL
                // than the stored URI.
                url = mUrlParser.parse(mDownloadInfo);
            }

        } catch (Throwable th) {
            // The parser's failure is classified after a one-second wait: no connectivity becomes
            // NO_NETWORK with a new exception, otherwise PARSE_EXCEPTION with the original
            // throwable kept.
            Throwable re = th;
            try {
                // 重连间隔
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // 网络异常
            mDownloadInfo.setState(Downloads.State.EXCEPTION);

            // 确认网络是否异常
            if (!NetworkUtils.isNetworkConnected(mContext)) {
                // The original exception is replaced, and the throwable field is left null on this
                // branch.
                re = new RuntimeException(Downloads.Error.NO_NETWORK.errorMsg);
                mDownloadInfo.setError(Downloads.Error.NO_NETWORK);
            }

            // 网络正常, 参数解析异常
            else {
                mDownloadInfo.setThrowable(re);
                mDownloadInfo.setErrorMsg(re.getMessage());
                mDownloadInfo.setError(Downloads.Error.PARSE_EXCEPTION);
            }

            throw re;
        }

        // 解析url
        HttpURLConnection conn = null;
        // Each pass makes one request; only a redirect falls through to another pass, and a pause
        // ends the loop before the next request.
        while (!mStopped) {
            try {

                //创建连接
                mDownloadInfo.setTask(Downloads.Task.CREATE_CONNECTION);
                conn = HttpConnUtils.buildConnection(url);
                // Redirects are handled by the switch below so each hop can be counted and the
                // final URL recorded as realUri.
                conn.setInstanceFollowRedirects(false);
                // Referer is the URL of the current hop, which changes after every redirect.
                conn.setRequestProperty("Referer", url);

                //连接URL
                mDownloadInfo.setTask(Downloads.Task.OPEN_CONNECTION);
                conn.connect();

                int responseCode;
                //获取响应码
                mDownloadInfo.setTask(Downloads.Task.GET_RESPONSE_CODE);
                responseCode = conn.getResponseCode();

                //200: success
                //206: partial content
                //301,302: moved(需要跳转)
                //303: other
                //307: temperary redirect
                switch (responseCode) {
                    // 206 is accepted as well as 200, since this request sends no Range header.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_PARTIAL:
                        //解析资源成功,跳出循环方法
                        mDownloadInfo.setRealUri(url);

                        //获取文件总长度
                        final int contentLength = conn.getContentLength();
                        // getContentLength returns -1 when the length is unknown or above
                        // Integer.MAX_VALUE, so those and a zero length all fail as EMPTY_CONTENT.
                        if (contentLength < 1) {
                            //数据异常
                            mDownloadInfo.setError(Downloads.Error.EMPTY_CONTENT);
                            throw new RuntimeException(Downloads.Error.EMPTY_CONTENT.errorMsg);
                        }
                        //没设置总大小，这里设置
                        if (mDownloadInfo.getSize() < 1) {
                            // Size unknown: adopt the server's length. Otherwise it must match
                            // exactly, e.g. stored 1000 against 1200 from the server fails as
                            // FILE_LENGTH_NOT_MATCH.
                            mDownloadInfo.setSize(conn.getContentLength());
                        } else {
                            //校验数据是否完全
                            if (mDownloadInfo.getSize() != contentLength) {
                                mDownloadInfo.setError(Downloads.Error.FILE_LENGTH_NOT_MATCH);
                                throw new RuntimeException(Downloads.Error.FILE_LENGTH_NOT_MATCH.errorMsg);
                            }
                        }

                        // Returning still runs the finally block, which disconnects this probe
                        // connection; transferData opens its own.
                        return;

                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case HTTP_TEMP_REDIRECT:
                        //跳转URL
                        url = conn.getHeaderField("Location");
                        if (TextUtils.isEmpty(url)) {
                            mDownloadInfo.setError(Downloads.Error.NO_RESOURCE_URL);
                            throw new RuntimeException(Downloads.Error.NO_RESOURCE_URL.errorMsg);
                        }
                        //设置跳转次数
                        mDownloadInfo.setRedirectCount(mDownloadInfo.getRedirectCount() + 1);
                        //超过最大跳转次数
                        if (mDownloadInfo.getRedirectCount() >= MAX_REDIRECTS) {
                            mDownloadInfo.setError(Downloads.Error.TOO_MANY_REDIRECTS);
                            throw new RuntimeException(Downloads.Error.TOO_MANY_REDIRECTS.errorMsg);
                        }
                        //跳转url
                        break;

                    default:
                        //错误响应码
                        mDownloadInfo.setError(Downloads.Error.ERROR_RESPONSE_CODE);
                        mDownloadInfo.setErrorMsg("wrong response code : " + responseCode);
                        // Any other code, 4xx and 5xx included, is recorded with its number in the
                        // message and thrown.
                        throw new RuntimeException(Downloads.Error.ERROR_RESPONSE_CODE.errorMsg);
                }

            } catch (Throwable th) {
                // This catch also receives the RuntimeExceptions thrown above for bad codes and
                // lengths, so those also wait one second and get the connectivity check.
                Throwable re = th;
                try {
                    // 重连间隔
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                // 网络异常
                mDownloadInfo.setState(Downloads.State.EXCEPTION);

                // 确认网络是否异常
                if (!NetworkUtils.isNetworkConnected(mContext)) {
                    // With no network, any earlier error is overwritten with NO_NETWORK and thrown
                    // without storing the throwable.
                    re = new RuntimeException(Downloads.Error.NO_NETWORK.errorMsg);
                    mDownloadInfo.setError(Downloads.Error.NO_NETWORK);
                    throw re;
                }

                //网络正常, 其他异常
                else if (mDownloadInfo.getError() == Downloads.Error.NO) {
                    mDownloadInfo.setError(getErrorByThrowable(th));
                    mDownloadInfo.setErrorMsg(th.getClass().getSimpleName());
                }

                mDownloadInfo.setThrowable(th);
                throw re;
            } finally {
                //断开连接
                HttpConnUtils.disconnect(conn);
            }
        }

        // Reached only when mStopped was seen before a request pass; run() turns this into a
        // pause.
        throw new StopException();
    }

    /**
     * Tests in order and returns the first match: timeout, then closed, then reset, else
     * UN_KNOWN_EXCEPTION.
     */
    private Downloads.Error getErrorByThrowable(Throwable ex) {
        if (ExceptionUtils.isTimeoutException(ex)) {
            return Downloads.Error.TIMEOUT;
        } else if (ExceptionUtils.isConnectionClosedException(ex)) {
            return Downloads.Error.CONNECTION_CLOSED;
        } else if (ExceptionUtils.isConnectionResetException(ex)) {
            return Downloads.Error.CONNECTION_RESET;
        } else {
            return Downloads.Error.UN_KNOWN_EXCEPTION;
        }
    }

    /**
     * 6.检测是否存在已下载文件
     *
     * @return true, 文件存在，不需要后续下载； false，文件不存在，需要后续下载
     */
    public boolean checkIfHasDownloaded() {
        // By now parseResourceInfo has set size to at least 1, so an empty file never counts as
        // complete.
        setStep(Downloads.Step.CHECK_EXIST_FILE);
        File file = new File(mDownloadInfo.getFilePath());
        long wantedSize = mDownloadInfo.getSize();
        // Length must equal the expected size exactly; a partial file returns false and is later
        // resumed.
        if (file.exists()
                && file.length() != 0
                && file.length() == wantedSize) {
            //MD5校验正确,文件已存在
            boolean neededVerifyMd5 = !TextUtils.isEmpty(mDownloadInfo.getMd5());
            String dbMd5 = mDownloadInfo.getMd5();
            if (!neededVerifyMd5 || dbMd5.equalsIgnoreCase(SignatureUtils.calculateMD5(file))) {
                mDownloadInfo.setState(Downloads.State.SUCCESS);
                // Progress is set equal to size so listeners see a finished download, and the
                // stored path becomes absolute.
                mDownloadInfo.setSize(file.length());
                mDownloadInfo.setProgress(mDownloadInfo.getSize());
                mDownloadInfo.setFilePath(file.getAbsolutePath());
                return true;
            }
        }
        return false;
    }

    /**
     * 7.删除错误文件
     *
     * @throws Exception
     */
    public void deleteErrorFile() throws Exception {
        // Keeps a shorter file for resuming and deletes one at least as long as expected, which
        // here means checkIfHasDownloaded already rejected it. E.g. expected 1000: a 400-byte file
        // is kept and resumed at byte 400; a 1000-byte file with a wrong MD5 is deleted.
        setStep(Downloads.Step.DELETE_ERROR_FILE);
        File file = new File(mDownloadInfo.getFilePath());
        long wantedSize = mDownloadInfo.getSize();
        if (file.exists() && file.length() >= wantedSize) {
            if (!file.delete()) {
                mDownloadInfo.setState(Downloads.State.FAILED);
                mDownloadInfo.setError(Downloads.Error.CAN_NOT_DELETE_FILE);
                throw new RuntimeException(Downloads.Error.CAN_NOT_DELETE_FILE.errorMsg);
            }
        }
    }

    /**
     * 8.创建本地文件:文件 + 文件夹
     */
    public void createLocalFile() {
        // Makes sure the parent directory and the target file exist and that free space covers the
        // remaining bytes.
        setStep(Downloads.Step.CREATE_LOCAL_FILE);
        File targetFile = new File(mDownloadInfo.getFilePath());
        String parent = targetFile.getParent();
        boolean createdDirSuccess = false;
        //创建文件夹
        if (!TextUtils.isEmpty(parent)) {
            File dir = new File(parent);

            if (dir.exists()) {
                // An existing path counts only if it is a directory; a plain file of that name
                // fails the step.
                createdDirSuccess = dir.isDirectory();
            } else {
                //创建文件夹
                createdDirSuccess = dir.mkdirs();
            }
        }

        if (!createdDirSuccess) {
            mDownloadInfo.setState(Downloads.State.EXCEPTION);
            mDownloadInfo.setError(Downloads.Error.CAN_NOT_CREATE_FOLDER);
            throw new RuntimeException(Downloads.Error.CAN_NOT_CREATE_FOLDER.errorMsg);
        }

        //检查空间是否足够
        long existingLength = targetFile.exists() ? targetFile.length() : 0;
        File dir = new File(parent);
        // Only the missing bytes are required: size 1000 with 400 already on disk asks for 600
        // free.
        if (!StorageUtils.hasEnoughSpace(dir, mDownloadInfo.getSize() - existingLength)) {
            mDownloadInfo.setState(Downloads.State.FAILED);
            mDownloadInfo.setError(Downloads.Error.NO_AVAILABLE_STORAGE);
            throw new RuntimeException(Downloads.Error.NO_AVAILABLE_STORAGE.errorMsg);
        }

        //文件存在,不删除(可以已经存在的文件断点续传)
        if (targetFile.exists()) {
            // An existing partial file is left intact so transferData can append to it.
            return;
        }

        //创建文件
        try {
            // The boolean result is not used; existence is checked instead. The RuntimeException
            // thrown below is caught by the catch here and rethrown with the same error and the
            // throwable stored.
            targetFile.createNewFile();
            if (!targetFile.exists()) {
                mDownloadInfo.setState(Downloads.State.EXCEPTION);
                mDownloadInfo.setError(Downloads.Error.CAN_NOT_CREATE_FILE);
                throw new RuntimeException(Downloads.Error.CAN_NOT_CREATE_FILE.errorMsg);
            }
        } catch (Throwable th) {
            mDownloadInfo.setState(Downloads.State.EXCEPTION);
            mDownloadInfo.setError(Downloads.Error.CAN_NOT_CREATE_FILE);
            mDownloadInfo.setThrowable(th);
            th.printStackTrace();
            throw new RuntimeException(Downloads.Error.CAN_NOT_CREATE_FILE.errorMsg);
        }
    }

    /**
     * 9.传输数据
     *
     * @throws Throwable
     */
    public void transferData() throws Throwable {
        // Fetches the body from realUri, appending to the partial file when the server honours the
        // Range header, then checks the final length.
        setStep(Downloads.Step.TRANSFER_DATA);
        File targetFile = new File(mDownloadInfo.getFilePath());

        //网络连接
        HttpURLConnection conn = null;
        //writer
        FileOutputStream writer = null;
        //网络流
        InputStream instream = null;

        try {
            // 创建连接
            mDownloadInfo.setTask(Downloads.Task.CREATE_CONNECTION);
            conn = HttpConnUtils.buildConnection(mDownloadInfo.getRealUri());
            // Resume offset is the current file length, e.g. 400 bytes on disk sends "bytes=400-";
            // an empty file sends "bytes=0-".
            final String range = "bytes=" + targetFile.length() + "-";
            conn.setRequestProperty("Range", range);

            // 连接URL
            mDownloadInfo.setTask(Downloads.Task.OPEN_CONNECTION);
            conn.connect();

            // 获取响应码
            mDownloadInfo.setTask(Downloads.Task.GET_RESPONSE_CODE);
            final int responseCode = conn.getResponseCode();

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:
                    //网络流
                    boolean supportPartial = responseCode == HttpURLConnection.HTTP_PARTIAL;
                    LogUtil.d(TAG, mDownloadInfo.getUri() + " -> supportPartial: " + supportPartial);

                    // 获取长度
                    final long totalLength = conn.getContentLength() +
                            (supportPartial ? targetFile.length() : 0);
                    final long wantedLength = mDownloadInfo.getSize();
                    LogUtil.d(TAG, mDownloadInfo.getUri() +
                            " -> totalLength: " + totalLength + ", wantedLength: " + wantedLength);
                    if (wantedLength != totalLength) {
                        // 不支持续传或者本地文件不对
                        mDownloadInfo.setError(Downloads.Error.FILE_LENGTH_NOT_MATCH);
                        throw new RuntimeException(Downloads.Error.FILE_LENGTH_NOT_MATCH.errorMsg);
                    }
                    //打开写文件
                    mDownloadInfo.setTask(Downloads.Task.CREATE_FILE_OUTPUT_STREAM);
                    // Append mode only for a partial response; with 200 the file is truncated and
                    // written from byte 0.
                    writer = new FileOutputStream(targetFile, supportPartial);
                    //打开流
                    mDownloadInfo.setTask(Downloads.Task.GET_IS_FROM_CONNECTION);
                    instream = conn.getInputStream();
                    //当前进度值(如果是断点续传,提前赋值进度)
                    long progress = supportPartial ? targetFile.length() : 0;
                    mDownloadInfo.setProgress(progress);
                    notifyProgress();
                    mDownloadInfo.setTask(Downloads.Task.TRANSFER_DATA);
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    while (true) {
                        // The stop flag is checked after each read, so a pause takes effect at the
                        // next chunk received, and that chunk is not written.
                        int bytesRead = instream.read(buffer);
                        if (bytesRead == -1) {
                            break;
                        }
                        if (mStopped) {
                            throw new StopException();
                        }
                        // Checked per chunk: if the file is removed while streaming, the transfer
                        // fails as FILE_MISS instead of writing to a detached stream.
                        if (!targetFile.exists()) {
                            //文件丢失
                            mDownloadInfo.setError(Downloads.Error.FILE_MISS);
                            throw new RuntimeException(Downloads.Error.FILE_MISS.errorMsg);
                        }
                        //写入文件
                        writer.write(buffer, 0, bytesRead);
                        progress += bytesRead;
                        mDownloadInfo.setProgress(progress);
                        //回调进度
                        notifyProgress();
                    }
                    // End of stream breaks out here; the finally block closes the stream and file
                    // before the length check below.
                    break;
                default:
                    //错误响应码
                    mDownloadInfo.setError(Downloads.Error.ERROR_RESPONSE_CODE);
                    mDownloadInfo.setErrorMsg("wrong response code : " + responseCode);
                    throw new RuntimeException(Downloads.Error.ERROR_RESPONSE_CODE.errorMsg);
            }

        } catch (Throwable th) {
            // A pause is rethrown at once, skipping the wait and error classification, so run()
            // can report it as a pause.
            Throwable re = th;
            //如果是停止任务,抛出暂停异常
            if (re instanceof StopException) {
                throw re;
            }

            try {
                // 重连间隔
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 网络异常
            mDownloadInfo.setState(Downloads.State.EXCEPTION);

            // 确认网络是否异常
            if (!NetworkUtils.isNetworkConnected(mContext)) {
                // No connectivity overrides any earlier error and throws a new exception; the
                // throwable field is not set on this branch.
                mDownloadInfo.setError(Downloads.Error.NO_NETWORK);
                throw new RuntimeException(Downloads.Error.NO_NETWORK.errorMsg);
            }

            // 网络正常, 其他异常
            else if (mDownloadInfo.getError() == Downloads.Error.NO) {
                mDownloadInfo.setError(getErrorByThrowable(re));
                mDownloadInfo.setErrorMsg(re.getClass().getSimpleName());
            }

            mDownloadInfo.setThrowable(re);
            throw re;
        } finally {
            //断开连接
            HttpConnUtils.disconnect(conn);
            //关闭写文件
            IOExKt.closeQuietly(writer);
            //关闭流
            IOExKt.closeQuietly(instream);
        }

        // 下载完成,校验长度
        long lengthDifference = targetFile.length() - mDownloadInfo.getSize();
        // Catches a stream that ended early or ran long, e.g. 900 bytes on disk against 1000
        // expected gives -100 and fails.
        if (lengthDifference != 0) {
            // 长度不匹配
            mDownloadInfo.setError(Downloads.Error.DOWNLOAD_FILE_LENGTH_NOT_MATCH);
            throw new RuntimeException(Downloads.Error.DOWNLOAD_FILE_LENGTH_NOT_MATCH.errorMsg);
        }
    }

    /**
     * 10.验证文件
     *
     * @throws Exception
     */
    public void verifyFile() throws Exception {
        // Sets the final state itself: SUCCESS when the file exists and any stored MD5 matches,
        // FAILED otherwise.
        setStep(Downloads.Step.VERIFY_FILE);
        //本地下载文件
        File targetFile = new File(mDownloadInfo.getFilePath());
        boolean success = true;
        //不存在
        if (!targetFile.exists()) {
            mDownloadInfo.setError(Downloads.Error.FILE_MISS);
            success = false;
        } else {
            //需要校验MD5
            String verifyMD5 = mDownloadInfo.getMd5();
            // With no stored MD5 the file's existence alone counts as success.
            if (!TextUtils.isEmpty(verifyMD5)) {
                String localMd5 = SignatureUtils.calculateMD5(targetFile);
                //不相等
                if (!verifyMD5.equalsIgnoreCase(localMd5)) {
                    // The computed hash is kept in the info beside the expected one for later
                    // inspection.
                    mDownloadInfo.setCalculatedMd5(localMd5);
                    mDownloadInfo.setError(Downloads.Error.VERIFY_FAILED);
                    success = false;
                }
            }
        }
        //赋值下载状态
        mDownloadInfo.setState(success ? Downloads.State.SUCCESS : Downloads.State.FAILED);
        //验证失败，抛出异常
        if (!success) {
            // The message comes from whichever error was set above, FILE_MISS or VERIFY_FAILED,
            // and run() then asks the retry handler.
            throw new RuntimeException(mDownloadInfo.getError().errorMsg);
        }
    }

    //===========================回调===============================

    private void setStep(Downloads.Step step) {
        // Each step change is written and broadcast synchronously on the download thread, before
        // the step's own work begins.
        mDownloadInfo.setStep(step);
        notifyStep();
    }

    // called when download finished.
    protected void onFinish() {
    }

    /**
     * Listeners run on the calling thread while the list lock is held, so a slow callback delays
     * the download and blocks registration until it returns.
     */
    private void notifyStart() {
        synchronized (mListeners) {
            for (DownloadListener listener : mListeners) {
                listener.onStart(mDownloadInfo);
            }
        }
    }

    private void notifyStep() {
        synchronized (mListeners) {
            for (DownloadListener listener : mListeners) {
                listener.onStep(mDownloadInfo);
            }
        }
    }

    private void notifyProgress() {
        synchronized (mListeners) {
            for (DownloadListener listener : mListeners) {
                listener.onProgress(mDownloadInfo);
            }
        }
    }

    /**
     * The stop event is delivered through onPause; it is sent from run() or, for a task not yet
     * started, from pause().
     */
    private void notifyStop() {
        synchronized (mListeners) {
            for (DownloadListener listener : mListeners) {
                listener.onPause(mDownloadInfo);
            }
        }
    }

    private void notifySuccess() {
        synchronized (mListeners) {
            for (DownloadListener listener : mListeners) {
                listener.onSuccess(mDownloadInfo);
            }
        }
    }

    private void notifyFail() {
        synchronized (mListeners) {
            for (DownloadListener listener : mListeners) {
                listener.onFail(mDownloadInfo);
            }
        }
    }
}
