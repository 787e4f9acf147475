/*
 * Defines the SQLite schema of the app's single database: a groups table, a templates table linked
 * to groups through group_id, and a models table of names with a use counter and timestamp. The
 * DAO classes build their queries from the column constants here and open the database through
 * this helper. The static validity check compares a database file against the column lists the
 * DAOs publish, so the create statements here and those lists must change together.
 */
package com.belrorio.randompicker.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belrorio.randompicker.model.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    public static final String TAG = "DBHelper";
    public static final String DATABASE_NAME = "random.picker";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: onCreate runs for a new
     * file and onUpgrade when the stored version is lower.
     */
    private static final int DATABASE_VERSION = 1;

    // table names
    public static final String TABLE_MODELS = "models";
    public static final String TABLE_TEMPLATES = "templates";
    public static final String TABLE_GROUPS = "groups";

    // Groups table columns names
    public static final String COLUMN_GROUP_ID = "_id";
    public static final String COLUMN_GROUP_NAME = "name";
    public static final String COLUMN_GROUP_DESCRIPTION = "description";
    public static final String COLUMN_GROUP_INCREMENT_VALUE = "increment_value";
    public static final String COLUMN_GROUP_COLOR = "color";
    public static final String COLUMN_GROUP_ICON = "icon";
    public static final String COLUMN_GROUP_INDEX = "position";
    public static final String COLUMN_GROUP_GENERATED = "generated";

    // Templates table columns names
    public static final String COLUMN_TEMPLATE_ID = "_id";
    public static final String COLUMN_TEMPLATE_NAME = "name";
    public static final String COLUMN_TEMPLATE_DESCRIPTION = "description";
    public static final String COLUMN_TEMPLATE_COMPLETED = "completed";
    public static final String COLUMN_TEMPLATE_INDEX = "position";
    public static final String COLUMN_TEMPLATE_TEAM_ID = "team_id";
    /**
     * Holds the _id of the owning row in the groups table; GroupDAO deletes templates by this
     * value when their group is removed.
     */
    public static final String COLUMN_TEMPLATE_GROUP_ID = "group_id";
    public static final String COLUMN_TEMPLATE_COLOR = "color";
    public static final String COLUMN_TEMPLATE_TIMESTAMP = "timestamp";
    public static final String COLUMN_TEMPLATE_LOCKED = "locked";
    public static final String COLUMN_TEMPLATE_ICON = "icon";

    // Models table columns names
    public static final String COLUMN_MODEL_ID = "_id";
    public static final String COLUMN_MODEL_NAME = "name";
    public static final String COLUMN_MODEL_DESCRIPTION = "description";
    /**
     * Use count of a name, 1 by default; together with the timestamp it sets both the list order
     * and the eviction order in ModelDAO.
     */
    public static final String COLUMN_MODEL_COUNTER = "counter";
    public static final String COLUMN_MODEL_TIMESTAMP = "timestamp";

    // SQL statement of the Models table creation
    private static final String SQL_CREATE_TABLE_MODELS = "CREATE TABLE "
            + TABLE_MODELS + "(" + COLUMN_MODEL_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_MODEL_NAME + " TEXT NOT NULL, "
            + COLUMN_MODEL_DESCRIPTION + " TEXT NOT NULL, "
            + COLUMN_MODEL_COUNTER + " INTEGER DEFAULT 1, "
            + COLUMN_MODEL_TIMESTAMP + " INTEGER DEFAULT 0 "
            + ");";

    // SQL statement of the Templates table creation
    private static final String SQL_CREATE_TABLE_TEMPLATES = "CREATE TABLE "
            + TABLE_TEMPLATES + "(" + COLUMN_TEMPLATE_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_TEMPLATE_NAME + " TEXT NOT NULL, "
            + COLUMN_TEMPLATE_DESCRIPTION + " TEXT NOT NULL, "
            + COLUMN_TEMPLATE_COLOR + " TEXT NOT NULL, "
            + COLUMN_TEMPLATE_COMPLETED + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_TEMPLATE_LOCKED + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_TEMPLATE_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_TEMPLATE_INDEX + " INTEGER DEFAULT 0, "
            + COLUMN_TEMPLATE_ICON + " TEXT NOT NULL, "
            + COLUMN_TEMPLATE_TEAM_ID + " INTEGER DEFAULT -1, "
            + COLUMN_TEMPLATE_GROUP_ID + " INTEGER NOT NULL "
            + ");";

    // SQL statement of the Groups table creation
    private static final String SQL_CREATE_TABLE_GROUPS = "CREATE TABLE "
            + TABLE_GROUPS + "(" + COLUMN_GROUP_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_GROUP_NAME + " TEXT NOT NULL, "
            + COLUMN_GROUP_INCREMENT_VALUE + " INTEGER NOT NULL DEFAULT 1, "
            + COLUMN_GROUP_DESCRIPTION + " TEXT NOT NULL, "
            + COLUMN_GROUP_COLOR + " TEXT NOT NULL, "
            + COLUMN_GROUP_INDEX + " INTEGER DEFAULT 0, "
            + COLUMN_GROUP_ICON + " TEXT NOT NULL, "
            + COLUMN_GROUP_GENERATED + " INTEGER NOT NULL DEFAULT 0 "
            + ");";

    private Context mContext;

    /**
     * Uses the fixed database name and version; the file is created or opened only when a DAO asks
     * for a readable or writable handle.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Runs only when the database file is new, creating all three tables in one pass; an existing
     * file is left as it is.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Create the tables
        database.execSQL(SQL_CREATE_TABLE_GROUPS);
        database.execSQL(SQL_CREATE_TABLE_TEMPLATES);
        database.execSQL(SQL_CREATE_TABLE_MODELS);
    }

    /**
     * Runs on each open, before onCreate or onUpgrade; with write-ahead logging off, the
     * connection uses a rollback journal, so committed data is written into the main database file
     * itself.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG,
                "Upgrading the database from version "
                        + oldVersion + " to " + newVersion);
    }

    /**
     * Returns true only when the file opens read-only and each of the three tables has exactly the
     * columns in the matching DAO's mAllColumns, no more and no fewer; column order is not
     * compared.
     */
    public static boolean checkDbIsValid(File dbFile) {
        try {
            List<Table> tables = new ArrayList<>();
            tables.add(new Table(DBHelper.TABLE_GROUPS, GroupDAO.mAllColumns));
            tables.add(new Table(DBHelper.TABLE_TEMPLATES, TemplateDAO.mAllColumns));
            tables.add(new Table(DBHelper.TABLE_MODELS, ModelDAO.mAllColumns));
            // A failure here or in a query below, such as a file that is not SQLite or a missing
            // table, throws and is turned into false by the catch.
            SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            for (Table t : tables) {
                Cursor c = checkDB.query(true, t.getName(), null, null, null,
                        null, null, null, null);
                // getColumnIndexOrThrow throws for any expected column the table lacks, e.g. a
                // groups table without generated, and the catch then returns false.
                for (String column : t.getColumns()) {
                    c.getColumnIndexOrThrow(column);
                }
                // The reverse check: any column in the file that is not in the expected list also
                // rejects the file.
                for (String cName : c.getColumnNames()) {
                    if (!Arrays.asList(t.getColumns()).contains(cName)) {
                        c.close();
                        checkDB.close();
                        return false;
                    }
                }
                c.close();
            }
            checkDB.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
