/*
 * Runs one database operation chosen at construction and reports the outcome to a single listener.
 * A subclass implements the five operations, and execute calls the one matching mDBAction before
 * notifying the listener set through addDBListener. Only a query can report failure, when it
 * returns null.
 */
package qsbk.app.ye.database;

import qsbk.app.ye.YeApplication;
import qsbk.app.ye.model.BaseValueObject;

public abstract class BaseDataProvider {

    /**
     * Action codes for the constructor; execute does nothing for any other value.
     */
    public static final int DB_DELETE = 0;
    public static final int DB_QUERY = 1;
    public static final int DB_INSERT = 2;
    public static final int DB_UPDATE = 3;
    public static final int DB_TRANSACTION = 4;

    /** 数据库 */
    protected DBHelper mDBHelper = DBHelper.getInstance(YeApplication.getAppContext());

    /** Operation flag */
    public int mDBAction;

    /**
     * Holds one listener: adding replaces the previous one. execute calls it without a null check,
     * so a listener must be added before execute runs.
     */
    private IDBListener mIDBListener;

    public abstract void delete();

    public abstract BaseValueObject query();

    public abstract void insert();

    public abstract void update();
    
    public abstract void transaction();
    
    /**
     * @Description 数据请求监听者
     */
    public void addDBListener(IDBListener dbListener) {
        this.mIDBListener = dbListener;
    }

    public void removeDBListener() {
        this.mIDBListener = null;
    }

    protected BaseDataProvider(int operationType) {
        this.mDBAction = operationType;
    }

    /**
     * Runs the operation synchronously and then notifies the listener on the same thread.
     * Non-query operations always report success with a null model.
     */
    public void execute() {
        switch (mDBAction) {
        case DB_DELETE:
            delete();
            mIDBListener.onDBSucessed(null);
            break;
        case DB_QUERY:
            BaseValueObject value = query();
            // A null query result is the only failure signal; any non-null object is passed on as
            // success.
            if (value == null) {
                mIDBListener.onDBFailed();
            } else {
                mIDBListener.onDBSucessed(value);
            }
            break;
        case DB_INSERT:
            insert();
            mIDBListener.onDBSucessed(null);
            break;
        case DB_UPDATE:
            update();
            mIDBListener.onDBSucessed(null);
            break;
        case DB_TRANSACTION:
            transaction();
            mIDBListener.onDBSucessed(null);
            break;
        }
    };
}
