/*
 * Holds the state of one download, keyed by its URI, both as a Room row and as the live object the
 * download code updates. Most setters store a value and then call record(). When recording is on
 * and the URI is non-empty, record() writes the whole object through the DAO's insert, so the
 * database follows each change. Progress writes are limited to one per three seconds, except when
 * progress reaches the size. delete() removes the row and stops later writes.
 */
package com.obmenia.downloader.provider;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.obmenia.downloader.Downloads;

@Entity(tableName = DownloadDatabase.TABLE_DOWNLOAD_INFO)
public class DownloadInfo {

    private String tag;
    private String extra;
    @PrimaryKey
    @NonNull
    private String uri;
    private String realUri;//重定向后的url
    private String md5;
    private String calculatedMd5;//md5计算完的结果
    private long size;
    private String filePath;
    private int redirectCount;//重定向的次数
    private long progress;

    /**
     * These are kept as int ids so Room can store them; each starts at its enum's NO id and is
     * turned back into the enum through valueOfId.
     */
    private int stepId = Downloads.Step.NO.id;
    private int taskId = Downloads.Task.NO.id;
    private int stateId = Downloads.State.NO.id;

    private int errorId = Downloads.Error.NO.id;
    private int fileFromId = Downloads.FileFrom.NO.id;
    private String errorMsg;

    private long createTime;
    private long completeTime;
    private long costTime;
    @Ignore
    private Throwable throwable;

    //定义传建一个任务，还是直接获取正在执行的任务
    private boolean newTask = true;

    /**
     * Off by default, so setters change only memory until setRecord(true) is called; delete()
     * turns it off again.
     */
    @Ignore
    private boolean record;

    /**
     * Time of the last progress write, from System.currentTimeMillis(); because it starts at 0,
     * the first setProgress call always writes.
     */
    @Ignore
    private long mLastRecordProgressTime;

    public void setRecord(boolean record) {
        this.record = record;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
        record();
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
        record();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
        record();
    }

    public String getRealUri() {
        return realUri;
    }

    public void setRealUri(String realUri) {
        this.realUri = realUri;
        record();
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
        record();
    }

    public String getCalculatedMd5() {
        return calculatedMd5;
    }

    /**
     * Like setRedirectCount and setCostTime, this setter skips record(), so the value reaches the
     * database only with a later recorded change.
     */
    public void setCalculatedMd5(String calculatedMd5) {
        this.calculatedMd5 = calculatedMd5;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
        record();
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
        record();
    }

    public int getRedirectCount() {
        return redirectCount;
    }

    public void setRedirectCount(int redirectCount) {
        this.redirectCount = redirectCount;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
        //完成一次记录，当前如果已经完成也进行一次记录,否则3s记录一次
        if (progress != size && Math.abs(mLastRecordProgressTime - System.currentTimeMillis()) < 3000) {
            return;
        }
        // The timestamp moves only when a write happens, so skipped calls do not push the next
        // write further away.
        mLastRecordProgressTime = System.currentTimeMillis();
        record();
    }

    public int getStepId() {
        return stepId;
    }

    public void setStepId(int stepId) {
        this.stepId = stepId;
        record();
    }

    public Downloads.Step getStep() {
        return Downloads.Step.valueOfId(getStepId());
    }

    /**
     * Goes through setStepId so the change is recorded; a null step throws when step.id is read.
     */
    public void setStep(Downloads.Step step) {
        setStepId(step.id);
    }

    public int getErrorId() {
        return errorId;
    }

    public void setErrorId(int errorId) {
        this.errorId = errorId;
        record();
    }

    public Downloads.Error getError() {
        return Downloads.Error.valueOfId(getErrorId());
    }

    public void setError(Downloads.Error error) {
        setErrorId(error.id);
    }

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
        record();
    }

    public Downloads.State getState() {
        return Downloads.State.valueOfId(getStateId());
    }

    public void setState(Downloads.State state) {
        setStateId(state.id);
    }

    public int getFileFromId() {
        return fileFromId;
    }

    public void setFileFromId(int fileFromId) {
        this.fileFromId = fileFromId;
        record();
    }

    public Downloads.FileFrom getFileFrom() {
        return Downloads.FileFrom.valueOfId(getFileFromId());
    }

    public void setFileFrom(Downloads.FileFrom fileFrom) {
        setFileFromId(fileFrom.id);
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
        record();
    }

    public Downloads.Task getTask() {
        return Downloads.Task.valueOfId(getTaskId());
    }

    public void setTask(Downloads.Task task) {
        setTaskId(task.id);
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        record();
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
        record();
    }

    public long getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(long completeTime) {
        this.completeTime = completeTime;
        record();
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
        record();
    }

    public boolean isNewTask() {
        return newTask;
    }

    public void setNewTask(boolean newTask) {
        this.newTask = newTask;
    }

    /**
     * Writes the whole object, not just the field that changed, so each recorded setter saves
     * every current column value.
     */
    private void record() {
        if (!record) {
            //如果当前已经设置为不使用Record,则不再记录
            return;
        }
        // Nothing is written before the primary key exists; when recording is on, setting uri
        // triggers the first write.
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        DownloadDatabase.Companion.getInstance().downloadInfoDao().insert(this);
    }

    @Override
    public String toString() {
        return "DownloadInfo{" +
                "uri='" + uri + '\'' +
                ", tag='" + tag + '\'' +
                ", extra='" + extra + '\'' +
                ", realUri='" + realUri + '\'' +
                ", md5='" + md5 + '\'' +
                ", size=" + size +
                ", filePath='" + filePath + '\'' +
                ", redirectCount=" + redirectCount +
                ", progress=" + progress +
                ", stepId=" + stepId +
                ", taskId=" + taskId +
                ", stateId=" + stateId +
                ", errorId=" + errorId +
                ", fileFromId=" + fileFromId +
                ", errorMsg='" + errorMsg + '\'' +
                ", createTime=" + createTime +
                ", completeTime=" + completeTime +
                ", costTime=" + costTime +
                ", throwable=" + throwable +
                ", record=" + record +
                ", mLastRecordProgressTime=" + mLastRecordProgressTime +
                '}';
    }

    /**
     * Set only by delete() and read through isDelete(), so holders of this object can tell that
     * its row was removed.
     */
    @Ignore
    private boolean delete;

    public void delete() {
        // Recording is turned off before the row is deleted, so setters called later on this
        // object do not insert it again.
        record = false;
        delete = true;
        DownloadDatabase.Companion.getInstance().downloadInfoDao().delete(this);
    }

    public boolean isDelete() {
        return delete;
    }
}
