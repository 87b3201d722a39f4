/*
 * Wraps one SQLite table of log rows. An SQLiteOpenHelper creates the table on first open and
 * drops and recreates it on a version change. The adapter inserts rows, reads the last rows of the
 * table, and deletes rows older than a seven-day window. Queries, inserts and deletes all use the
 * database handle stored by open(), so callers must call open() first and close() afterwards.
 */
package jp.co.telrinia.android.smapri.data.db.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.telrinia.android.smapri.data.db.models.LogsHistoryModel;

/**
 * DB Access Class
 */
public class LogsHistoryAdapter {

    // DB basic definition
    private static final String TABLE_NAME = "logs_history";
    private static final String DATABASE_NAME = "LogsHistory.db";
    /**
     * Raising this makes the helper run onUpgrade, which drops the table and every stored row.
     */
    private static final int DATABASE_VERSION = 1;


    // Table column names
    private static final String ID = "id";
    private static final String TAG = "tag";
    private static final String LOG_LEVEL = "logLevel";
    private static final String TIME = "time";
    private static final String PROCESS_ID = "processId";
    private static final String THREAD_ID = "threadId";
    private static final String MESSAGE = "message";

    private static final String LIST_LIMIT = "20";

    // Context
    private final Context mContext;
    // DB Helper Class
    private DatabaseHelper dbHelper;
    /**
     * Assigned by open(). It is null until the first open, so any query before that dereferences
     * null.
     */
    private SQLiteDatabase mLogsHistoryDb;

    /**
     * Constructor
     *
     * @param context Detail context
     */
    public LogsHistoryAdapter(Context context) {
        this.mContext = context;
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * [Open the existing database]
     *
     * @return this (self reference, allowing this to be chained in an initialization call)
     */
    public LogsHistoryAdapter open() {
        // getWritableDatabase creates the database and runs onCreate on first use, and runs
        // onUpgrade when the version has risen. It throws if the database cannot be opened.
        mLogsHistoryDb = this.dbHelper.getWritableDatabase();

        return this;
    }

    /**
     * Close the database
     */
    public void close() {
        // Closes the database that open() obtained, through the helper. mLogsHistoryDb must not be
        // used again until the next open().
        this.dbHelper.close();
    }

    /**
     * Deletes rows whose time is before local midnight six days ago, which keeps today plus the
     * six previous days. Example: called at 15:00 on the 10th, the cutoff is 00:00 on the 4th, so
     * rows from the 3rd go and rows from the 4th stay. Returns true only when at least one row was
     * removed.
     */
    public boolean deleteHistoryRecodeAddingForAfter7Days() {

        Date today = new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        int days = 7;

        // Subtracts 6, not 7, because today counts as one of the seven days kept. Calendar handles
        // crossing month and year boundaries.
        calendar.add(Calendar.DAY_OF_MONTH, -(days-1));

        // Clearing minutes, seconds and milliseconds and setting the hour to 0 moves the cutoff to
        // the start of that local day.
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        StringBuffer whereClause = new StringBuffer();
        whereClause.append(TIME);
        whereClause.append(" < ");
        whereClause.append(Long.toString(calendar.getTime().getTime()));

        // The where clause holds only a number built here, so no selection arguments are passed.
        return mLogsHistoryDb.delete(TABLE_NAME, whereClause.toString(), null) > 0;
    }

    /**
     * Returns the latest log records (all records when limit is 0)
     */
    public List<LogsHistoryModel> getLogsHistoryRecord(int limit) {

        List<LogsHistoryModel> historyRecords = new ArrayList<LogsHistoryModel>();
        Cursor cursor = null;
        if (limit == 0) {
            cursor = mLogsHistoryDb.rawQuery("select * from " + TABLE_NAME, null);
        } else {

            // Counts all rows so the offset can skip ahead to the last limit rows. Example: 50
            // rows with limit 20 give offset 30, and "LIMIT 30,20" returns rows 31 to 50. With
            // only 12 rows the offset is 0 and all 12 come back.
            long recordNum = DatabaseUtils.queryNumEntries(mLogsHistoryDb, TABLE_NAME);
            long limitNumber = limit;
            long offset = (recordNum <= limitNumber) ? 0 : recordNum - limitNumber;
            cursor = mLogsHistoryDb.rawQuery(
                    "select * from " + TABLE_NAME + " LIMIT " + Long.toString(offset) + "," + Long.toString(limitNumber), null);
        }

        try {
            // An empty result skips the loop, and an empty list is returned.
            if (cursor.moveToFirst()) {
                LogsHistoryModel historyRecord = null;
                do {
                    // getColumnIndexOrThrow throws IllegalArgumentException if a column is
                    // missing. The id column is never read into the model.
                    historyRecord = new LogsHistoryModel(
                            cursor.getString(cursor.getColumnIndexOrThrow(TAG)),
                            cursor.getString(cursor.getColumnIndexOrThrow(LOG_LEVEL)),
                            cursor.getLong(cursor.getColumnIndexOrThrow(TIME)),
                            cursor.getString(cursor.getColumnIndexOrThrow(PROCESS_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(THREAD_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(MESSAGE))
                    );

                    historyRecords.add(historyRecord);
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even when converting a row throws.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return historyRecords;
    }


    /**
     * SQLite database help class
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        // Context
        private Context mContext;

        /**
         * Constructor
         *
         * @param context Detail context
         */
        DatabaseHelper(Context context) {
            // The name and version passed here decide which database file opens and whether
            // onUpgrade runs.
            super(context, LogsHistoryAdapter.DATABASE_NAME, null, LogsHistoryAdapter.DATABASE_VERSION);
            this.mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Every column except id is NOT NULL, so an insert with a null tag, level, time,
            // process id, thread id or message is rejected.
            StringBuffer command = new StringBuffer();
            command.append("CREATE TABLE ");
            command.append(LogsHistoryAdapter.TABLE_NAME);
            command.append(" (");
            command.append(LogsHistoryAdapter.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            command.append(LogsHistoryAdapter.TAG + " TEXT NOT NULL,");
            command.append(LogsHistoryAdapter.LOG_LEVEL + " TEXT NOT NULL,");
            command.append(LogsHistoryAdapter.TIME + " INTEGER  NOT NULL,");
            command.append(LogsHistoryAdapter.PROCESS_ID + " TEXT NOT NULL,");
            command.append(LogsHistoryAdapter.THREAD_ID + " TEXT NOT NULL,");
            command.append(LogsHistoryAdapter.MESSAGE + " TEXT NOT NULL");

            command.append(");");
            db.execSQL(command.toString());

        }

        @Override

        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards all logged rows and rebuilds the table with the current schema.
            db.execSQL("DROP TABLE IF EXISTS " + LogsHistoryAdapter.TABLE_NAME);
            onCreate(db);
        }
    }



    /**
     * Insert Log History Record
     *
     * @param printHistory record
     */
    public void insertOneDownloadHistoryRecord(LogsHistoryModel printHistory) {

        // Copies each model field into its column. Time goes into the INTEGER column as the epoch
        // millis value held by the model.
        ContentValues rowData = new ContentValues();

        rowData.put(LogsHistoryAdapter.TAG, printHistory.getTag());
        rowData.put(LogsHistoryAdapter.LOG_LEVEL, printHistory.getLogLevel());
        rowData.put(LogsHistoryAdapter.TIME, printHistory.getTime());
        rowData.put(LogsHistoryAdapter.PROCESS_ID, printHistory.getProcessId());
        rowData.put(LogsHistoryAdapter.THREAD_ID, printHistory.getThreadId());
        rowData.put(LogsHistoryAdapter.MESSAGE, printHistory.getMessage());

        // insertOrThrow raises SQLException on failure, for example a NOT NULL violation.
        // SQLiteLog.setLog catches it.
        mLogsHistoryDb.insertOrThrow(LogsHistoryAdapter.TABLE_NAME, null, rowData);
    }
}
