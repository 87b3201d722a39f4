/*
 * Records app log messages as rows in a SQLite table through a LogsHistoryAdapter that is created
 * on first use, and reads them back as formatted strings. Each level method (e, w, i, d, v)
 * captures the calling process and thread ids, makes sure the shared adapter exists, then hands
 * off to setLog, which opens the database, inserts one row stamped with the current time and
 * closes it again. Every database touch is bracketed by open and close. The methods that touch the
 * database are static synchronized and share the class lock, so reads, inserts and purges do not
 * interleave. CheckDeleteHistory purges old rows again each time the local date changes.
 */
package jp.co.telrinia.android.smapri;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.telrinia.android.smapri.data.db.adapters.LogsHistoryAdapter;
import jp.co.telrinia.android.smapri.data.db.models.LogsHistoryModel;

public class SQLiteLog{
    /**
     * Shared by every static method. It is created from whichever Context arrives first, and later
     * Contexts are ignored.
     */
    private static LogsHistoryAdapter mDbAdapter = null;
    private static final String LOG_TAG  = "SATO_SmaPri_Driver";
    /**
     * Date, as yyyy/MM/dd, of the last purge. It starts blank, which never matches a formatted
     * date, so the first CheckDeleteHistory call in a process always purges.
     */
    private static String mStrDate = "";


    /**
     * Returns at most limit rows, or all rows when limit is 0 (the adapter decides this). Each row
     * is rendered as "[ time pid: tid level/tag ]" followed by a newline and the message. The
     * adapter is closed in finally even when the query throws.
     */
    synchronized public static List<String> getLogsSqlite(Context context, int limit) {
        // Makes sure mDbAdapter is non-null before open() below. Without it, a read made before
        // any log call would dereference null.
        writeLogToSqlite(context);

        mDbAdapter.open();

        List<String> list = new ArrayList<String>();

        try {
            List<LogsHistoryModel> logs = mDbAdapter.getLogsHistoryRecord(limit);

            for (LogsHistoryModel log : logs) {
                list.add("[ " + log.getTimeCastOfSimpleDateFormat() + " " + log.getProcessId() +
                        ": " + log.getThreadId() + " " + log.getLogLevel() + "/" + log.getTag() +
                        " ]\n" + log.getMessage());
            }

        }finally {
            mDbAdapter.close();
        }

        return list;
    }

    /**
     * Creates the shared adapter only once. setLog and getLogsSqlite assume mDbAdapter is
     * non-null, so every entry point calls this first.
     */
    synchronized private static void writeLogToSqlite(Context context) {
        if ( mDbAdapter == null ) {
            mDbAdapter = new LogsHistoryAdapter(context);
        }
    }

    // Error log
    public static void eSqlite(String msg, Context context) {

        // The caller's process and thread ids are stored as strings, matching the TEXT columns of
        // the table.
        String processId = String.valueOf(android.os.Process.myPid());
        String threadId = String.valueOf(android.os.Process.myTid());

        writeLogToSqlite(context);
        setLog(msg, "E", processId, threadId);
    }

    public static void eSqlite(String msg, Throwable t, Context context) {

        String processId = String.valueOf(android.os.Process.myPid());
        String threadId = String.valueOf(android.os.Process.myTid());

        // The stack trace goes after a newline, so the stored message spans several lines.
        msg = msg + "\n" + android.util.Log.getStackTraceString(t);

        writeLogToSqlite(context);
        setLog(msg, "E", processId, threadId);
    }

    // Warning log
    public static void wSqlite(String msg, Context context) {

        String processId = String.valueOf(android.os.Process.myPid());
        String threadId = String.valueOf(android.os.Process.myTid());

        writeLogToSqlite(context);
        setLog(msg, "W", processId, threadId);
    }

    public static void wSqlite(Throwable t, Context context) {

        String processId = String.valueOf(android.os.Process.myPid());
        String threadId = String.valueOf(android.os.Process.myTid());

        // With no caller message, the tag constant heads the message in place of one.
        String msg = LOG_TAG
                + "\n" + android.util.Log.getStackTraceString(t);

        writeLogToSqlite(context);
        setLog(msg, "W", processId, threadId);
    }

    public static void wSqlite(String msg, Throwable t, Context context) {

        String processId = String.valueOf(android.os.Process.myPid());
        String threadId = String.valueOf(android.os.Process.myTid());

        msg = msg + "\n" + android.util.Log.getStackTraceString(t);

        writeLogToSqlite(context);
        setLog(msg, "W", processId, threadId);
    }


    // Information log
    public static void iSqlite(String msg, Context context) {
        String processId = String.valueOf(android.os.Process.myPid());
        String threadId = String.valueOf(android.os.Process.myTid());

        writeLogToSqlite(context);
        setLog(msg, "I", processId, threadId);
    }

    public static void iSqlite(String msg, Throwable t, Context context) {

        String processId = String.valueOf(android.os.Process.myPid());
        String threadId = String.valueOf(android.os.Process.myTid());

        msg = msg + "\n" + android.util.Log.getStackTraceString(t);

        writeLogToSqlite(context);
        setLog(msg, "I", processId, threadId);
    }

    // Debug log
    public static void dSqlite(String msg, Context context) {
        String processId = String.valueOf(android.os.Process.myPid());
        String threadId = String.valueOf(android.os.Process.myTid());

        writeLogToSqlite(context);
        setLog(msg, "D", processId, threadId);
    }

    public static void dSqlite(String msg, Throwable t, Context context) {

        String processId = String.valueOf(android.os.Process.myPid());
        String threadId = String.valueOf(android.os.Process.myTid());

        msg = msg + "\n" + android.util.Log.getStackTraceString(t);

        writeLogToSqlite(context);
        setLog(msg, "D", processId, threadId);
    }

    // Verbose log
    public static void vSqlite(String msg, Context context) {
        String processId = String.valueOf(android.os.Process.myPid());
        String threadId = String.valueOf(android.os.Process.myTid());

        writeLogToSqlite(context);
        setLog(msg, "V", processId, threadId);
    }

    public static void vSqlite(String msg, Throwable t, Context context) {

        String processId = String.valueOf(android.os.Process.myPid());
        String threadId = String.valueOf(android.os.Process.myTid());

        msg = msg + "\n" + android.util.Log.getStackTraceString(t);

        writeLogToSqlite(context);
        setLog(msg, "V", processId, threadId);
    }

    /**
     * Precondition: mDbAdapter must already exist, which every level method ensures. Exceptions
     * raised inside the try, including the SQLException from insertOrThrow, are caught and not
     * passed on, and close still runs. open() sits before the try, so a failure there does reach
     * the caller.
     */
    synchronized public static void setLog(String msg, String logLevel, String processId, String threadId) {

        LogsHistoryModel dbRecord = null;
        mDbAdapter.open();
        try {
            dbRecord = new LogsHistoryModel();
            dbRecord.setMessage(msg);
            dbRecord.setTag(LOG_TAG);
            dbRecord.setLogLevel(logLevel);
            dbRecord.setTime(getCurrentTime());
            dbRecord.setProcessId(processId);
            dbRecord.setThreadId(threadId);

            mDbAdapter.insertOneDownloadHistoryRecord(dbRecord);
        } catch (Exception e) {
            e.toString();
        } finally {
            mDbAdapter.close();
        }
    }

    /**
     * Epoch milliseconds, the same unit the adapter's purge cutoff is compared in.
     */
    private static Long getCurrentTime() {
        return System.currentTimeMillis();
    }


    /**
     * Purges only when today's local date string differs from the last one recorded. For example,
     * three calls on one day purge on the first call only. mStrDate is updated before
     * DeleteHistory runs, so a purge that throws is not retried until the date changes.
     */
    public static void CheckDeleteHistory(Context context) {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        String strDate = dateFormat.format(date);

        //Check strDate ≠ mStrDate
        if ( !strDate.equals(mStrDate) ) {
            //Clear the log history that have passed more than seven days from current time.
            mStrDate = strDate;
            DeleteHistory(context);
        }
    }


    /**
     * Opens, deletes and closes before writing the result message. That order matters because
     * iSqlite reaches setLog, which opens the database itself. The class lock is reentrant, so
     * that nested synchronized call does not block.
     */
    private static synchronized void DeleteHistory(Context context) {

        if ( mDbAdapter == null ) {
            mDbAdapter = new LogsHistoryAdapter(context);
        }
        mDbAdapter.open();
        //Clear the history that have passed more than seven days
        boolean result = mDbAdapter.deleteHistoryRecodeAddingForAfter7Days();
        mDbAdapter.close();

        if ( result ) {
            String msg = "The print log passed for 7 days was cleared.";
            SQLiteLog.iSqlite(msg,context);
        }
    }

}
