/*
 * Holds one log record as mutable fields, filled either by the full constructor or by the
 * no-argument constructor plus setters. getTimeCastOfSimpleDateFormat renders the stored epoch
 * time as local text for display.
 */
package jp.co.telrinia.android.smapri.data.db.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the logs_history table.
 */
public class LogsHistoryModel {
    private String mTag;
    private String mLogLevel;
    /** Epoch milliseconds. */
    private Long mTime;
    private String mProcessId;
    private String mThreadId;
    private String mMessage;

    /**
     * Leaves every field null, so getTimeCastOfSimpleDateFormat returns "" until setTime is called
     * with a value.
     */
    public LogsHistoryModel() {
    }

    /**
     * Time is a primitive long here and is autoboxed into mTime, so an object built this way
     * always has a time.
     */
    public LogsHistoryModel(String tag, String logLevel, long time, String processId, String threadId, String message) {
        mTag = tag;
        mLogLevel = logLevel;
        mTime = time;
        mProcessId = processId;
        mThreadId = threadId;
        mMessage = message;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getLogLevel() {
        return mLogLevel;
    }

    public void setLogLevel(String logLevel) {
        mLogLevel = logLevel;
    }

    public Long getTime() {
        return mTime;
    }

    /**
     * Accepts null, which makes the formatted time empty again.
     */
    public void setTime(Long time) {
        mTime = time;
    }

    /**
     * The time as local "yyyy-MM-dd HH:mm:ss.SSS", or "" when no time is set.
     */
    public String getTimeCastOfSimpleDateFormat() {
        if (mTime == null) {
            return "";
        }
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
        // Locale.US fixes the digit forms while the device's default time zone still applies, e.g.
        // 0 gives 1970-01-01 09:00:00.000 in UTC+9.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(mTime));
    }

    public String getProcessId() {
        return mProcessId;
    }

    public void setProcessId(String processId) {
        mProcessId = processId;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public void setThreadId(String threadId) {
        mThreadId = threadId;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
