/*
 * Appends formatted log entries to text files on one shared background thread. writeLog captures
 * the entry and its time on the calling thread and posts it. The WriteLogFile callback then
 * formats the entry as time, priority letter, tag and message, plus one line per stack frame. It
 * appends that to the current file and switches to a new timestamp-named file when the size limit
 * would be passed. All instances share the HandlerThread, so their writes run one at a time in
 * posting order.
 */
package com.obmenia.utils.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.obmenia.ktx.extension.IOExKt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFile {

    public static final String LF = "\n";

    /**
     * Started once in the static block and never stopped, so every instance's handler can use its
     * looper.
     */
    private static final HandlerThread HANDLER_THREAD = new HandlerThread("LogFile");

    static {
        HANDLER_THREAD.start();
    }

    private final Handler mHandler;

    public LogFile(File logDir, long maxLength) {
        mHandler = new Handler(HANDLER_THREAD.getLooper(), new WriteLogFile(logDir, maxLength));
    }

    public void writeLog(int priority, String tag, String msg) {
        writeLog(priority, tag, msg, null);
    }

    public void writeLog(int priority, String tag, Throwable throwable) {
        writeLog(priority, tag, null, throwable);
    }

    public void writeLog(int priority, String tag, String msg, Throwable throwable) {
        LogData logData = new LogData();
        logData.priority = priority;
        logData.tag = tag;
        logData.msg = msg;
        logData.throwable = throwable;
        // The time is taken here, not when the entry is written, so queued entries keep the moment
        // they were logged.
        logData.time = System.currentTimeMillis();
        mHandler.sendMessage(mHandler.obtainMessage(0, logData));
    }

    private static final class WriteLogFile implements Handler.Callback {

        private final File mLogDir;
        private final long mMaxLength;

        private File mLogFile;

        public WriteLogFile(File logDir, long maxLength) {
            mLogDir = logDir;
            // The first file is only named here; the first write creates it.
            mLogFile = new File(mLogDir, newFileName());
            mMaxLength = maxLength;
        }

        private String newFileName() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            String str = sdf.format(new Date());
            str += ".txt";
            return str;
        }

        /**
         * Appends in UTF-8 and closes the file after each write; errors are only printed. The size
         * check adds the string's char count to the file's byte length. For example, with limit
         * 1000, a 950-byte file and a 60-char entry, 1010 > 1000, so a new file starts. An entry
         * longer than the limit is still written whole into the fresh file.
         */
        private void writeData(String data) {
            // Start a new file once the current one would exceed the size limit.
            if (mLogFile.length() + data.length() > mMaxLength) {
                mLogFile = new File(mLogDir, newFileName());
            }
            BufferedWriter writer = null;
            try {
                OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(mLogFile, true), StandardCharsets.UTF_8);
                writer = new BufferedWriter(os);
                writer.write(data);
                writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOExKt.closeQuietly(writer);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            LogData logData = (LogData) msg.obj;
            SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
            String time = format.format(logData.time);
            String logBody = String.format(Locale.ENGLISH, "%s %s/%s %s",
                    time,
                    getPriorityName(logData.priority),
                    logData.tag,
                    logData.msg);
            StringBuilder sb = new StringBuilder();
            sb.append(logBody).append(LF);
            if (logData.throwable != null) {
                // Only the stack frames are written, not the throwable's message or causes.
                for (StackTraceElement element : logData.throwable.getStackTrace()) {
                    sb.append(element.toString()).append(LF);
                }
            }
            writeData(sb.toString());
            return true;
        }
    }

    private static String getPriorityName(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
        }
        // Unknown priorities give null, which the entry line prints as the text null.
        return null;
    }

    private static class LogData {
        public int priority;
        public String tag;
        public String msg;
        public Throwable throwable;
        public long time;
    }
}
