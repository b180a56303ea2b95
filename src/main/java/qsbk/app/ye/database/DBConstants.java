/*
 * Database file name and schema version passed when DBHelper opens the database.
 */
package qsbk.app.ye.database;

public class DBConstants {
    /** 数据库名称 */
    public static final String DB_NAME = "ye.db";
    /** 数据库版本 */
    public static final int DB_VWESION = 1;
    
}
