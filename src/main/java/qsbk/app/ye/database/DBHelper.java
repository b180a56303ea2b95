/*
 * Wraps one process-wide SQLiteOpenHelper for ye.db and offers table-level insert, update, query,
 * count, delete and transaction helpers. Each helper first calls openDataBase, which caches a
 * writable handle in mDb. All callers therefore share that connection until closeDataBase clears
 * it. Most helpers catch exceptions, print them and return -1, null or 0 instead of throwing.
 * onCreate and onUpgrade do nothing, so no schema is created here.
 */
package qsbk.app.ye.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DBHelper extends SQLiteOpenHelper {
    
    /** 防止数据库连接太多，导致崩溃 */
    private static DBHelper mInstance = null;

    private DBHelper(Context context) {
        super(context, DBConstants.DB_NAME, null, DBConstants.DB_VWESION);
    }

    /**
     * Double-checked lazy singleton: only the context given on the first call is used, and later
     * contexts are ignored.
     */
    public static DBHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DBHelper.class) {
                if (mInstance == null) {
                    mInstance = new DBHelper(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Shared handle, null until the first helper opens it, after closeDataBase, or when opening
     * failed.
     */
    public SQLiteDatabase mDb = null;

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @SuppressWarnings("unused")
    private void dropTable(SQLiteDatabase db, String tableName) {
        String sql = "DROP TABLE IF EXISTS " + tableName;
        db.execSQL(sql);// 删除表格
    }

    @SuppressWarnings("unused")
    private void alterTableName(SQLiteDatabase db, String oldName, String newName) {
        String sql = "ALTER TABLE " + oldName + " RENAME TO " + newName;
        db.execSQL(sql);
    }

    /**
     * Returns the new row id, or -1 when SQLite reports failure or an exception was caught.
     */
    public long insert(String tableName, ContentValues values) {
        long rowId = -1;
        openDataBase();
        try {
            rowId = mDb.insert(tableName, null, // nullColmnHack
                    values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowId;
    }

    /**
     * Despite the variable name, the result is the number of rows changed, or -1 on an exception.
     * The where clause takes no bound arguments, so values must already be inside it.
     */
    public long update(String tableName, String where, ContentValues values) {
        long rowId = -1;
        openDataBase();
        try {
            rowId = mDb.update(tableName, values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }

    /**
     * Sets the AUTOINCREMENT counter kept in sqlite_sequence back to 0, so the next inserted row
     * of that table gets id 1. An empty table name is ignored.
     */
    public void resetTable(String tableName) {
        if (!TextUtils.isEmpty(tableName)) {
            String sql = "update sqlite_sequence set seq=0 where name=?";
            openDataBase();
            mDb.execSQL(sql, new Object[] {tableName});
        }
    }

    /**
     * Selects all columns. It returns null if the query threw, and the caller must close a
     * returned cursor.
     */
    public Cursor query(String tableName, String where, String orderBy) {
        openDataBase();

        Cursor cursor = null;
        try {
            cursor = mDb.query(tableName, null, where, null, null, null, orderBy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Like the query above, but with bound selection arguments and a limit string such as "10".
     */
    public Cursor query(String tableName, String selection, String[] selectionArgs, String orderBy, String limit) {
        openDataBase();
        Cursor cursor = null;
        try {
            cursor = mDb.query(tableName, null, selection, selectionArgs, null, null, orderBy, limit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Counts rows by fetching every matching row and reading the cursor count, then closes the
     * cursor. It returns 0 on an exception.
     */
    public int queryCount(String tableName, String where) {
        Cursor cursor = null;
        int num = 0;
        openDataBase();
        try {
            cursor = mDb.query(tableName, null, where, null, null, null, null);
            if (cursor != null) {
                num = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return num;
    }
    
    /**
     * Returns the number of deleted rows, or -1 on an exception.
     */
    public long delete(String tableName, String whereClause, String[] whereParam) {
        long rowId = -1;
        openDataBase();
        try {
            rowId = mDb.delete(tableName, whereClause, whereParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }

    // 手动事务
    public boolean transaction(ITransaction transact) {
        // Returns false only when no handle could be opened. An exception from perform is not
        // caught: endTransaction still runs and rolls back, then the exception propagates.
        openDataBase();
        if (mDb == null) {
            return false;
        }
        mDb.beginTransaction(); // 开始事务
        try {
            transact.perform(mDb);
            // Reached only if perform returned normally; without this mark, endTransaction rolls
            // the work back.
            mDb.setTransactionSuccessful(); // 提交事务
        } finally {
            mDb.endTransaction(); // 结束事务，未标记成功时回滚
        }
        return true;
    }
    
    /**
     * Work to run inside transaction, given the open shared handle.
     */
    public interface ITransaction {
        public void perform(SQLiteDatabase db);
        
    }
    /**
     * Reuses the cached handle. If opening fails, mDb stays null, so the next helper call tries
     * again.
     */
    private void openDataBase() {
        if (mDb == null) {
                try {
                    mDb = getWritableDatabase();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mDb = null;
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    mDb = null;
                }
        }
    }
    
    /**
     * Clearing mDb lets the next helper call reopen the database instead of using a closed handle.
     */
    public void closeDataBase() {
        if ((mDb != null) && (mDb.isOpen())) {
            mDb.close();
            mDb = null;
        }
    }
}
