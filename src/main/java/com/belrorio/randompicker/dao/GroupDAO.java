/*
 * Reads and writes rows of the groups table, and removes the templates that belong to a group when
 * it is deleted. Each instance builds its own DBHelper and opens a writable handle in its
 * constructor, so its methods can be called straight away, and close ends its use. Rows are turned
 * into Group objects by cursorToGroup, which also accepts cursors holding only some columns.
 * mAllColumns also serves as the expected groups schema in DBHelper.checkDbIsValid.
 */
package com.belrorio.randompicker.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.randompicker.model.Group;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupDAO {

    public static final String TAG = "GroupDAO";

    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    private Context mContext;

    /**
     * Column list for the queries here, and also the exact set of columns that
     * DBHelper.checkDbIsValid requires of a groups table; a new column must be added both here and
     * to the create statement.
     */
    public static String[] mAllColumns = {
            DBHelper.COLUMN_GROUP_ID,
            DBHelper.COLUMN_GROUP_NAME,
            DBHelper.COLUMN_GROUP_INCREMENT_VALUE,
            DBHelper.COLUMN_GROUP_DESCRIPTION,
            DBHelper.COLUMN_GROUP_COLOR,
            DBHelper.COLUMN_GROUP_INDEX,
            DBHelper.COLUMN_GROUP_ICON,
            DBHelper.COLUMN_GROUP_GENERATED
    };

    /**
     * The database is opened here, so query methods can be called right after construction.
     */
    public GroupDAO(Context context) {
        mContext = context;
        mDbHelper = new DBHelper(mContext);
        try {
            open();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    public void close() {
        mDbHelper.close();
        mDatabase.close();
    }

    /*
        DB QUERIES
     */

    public Group createGroup(String name, int incrementValue, String description, String color, long index, String iconName) {
        // generated is not set, so new rows get its default of 0. The row is read back by its new
        // id so that the returned Group holds the stored values; a failed insert returns id -1,
        // which matches no row and gives null.
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_GROUP_NAME, name);
        values.put(DBHelper.COLUMN_GROUP_INCREMENT_VALUE, incrementValue);
        values.put(DBHelper.COLUMN_GROUP_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_GROUP_COLOR, color);
        values.put(DBHelper.COLUMN_GROUP_INDEX, index);
        values.put(DBHelper.COLUMN_GROUP_ICON, iconName);
        long insertId = mDatabase.insert(DBHelper.TABLE_GROUPS, null,
                values);
        Cursor cursor = mDatabase.query(DBHelper.TABLE_GROUPS,
                mAllColumns, DBHelper.COLUMN_GROUP_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Group group = cursorToGroup(cursor);
        cursor.close();
        return group;
    }

    /**
     * Writes one literal value into columnName on every group row, e.g. (0,
     * COLUMN_GROUP_GENERATED) sets generated to 0 in all rows; columnName goes straight into the
     * SQL text, so it must name a groups column.
     */
    public void updateAllGroups(int value, String columnName) {
        String update = "UPDATE " + DBHelper.TABLE_GROUPS + " SET " + columnName + " = " + String.valueOf(value);
        mDatabase.execSQL(update);
    }

    /**
     * Sets one column of a single row by id, and nothing changes when no row has that id; the long
     * overload below builds the same statement for values such as positions.
     */
    public void updateGroup(int value, long id, String columnName) {
        String update = "UPDATE " + DBHelper.TABLE_GROUPS + " SET " +
                columnName + " = " + String.valueOf(value) + " WHERE " + DBHelper.COLUMN_GROUP_ID +
                " = " + String.valueOf(id);
        mDatabase.execSQL(update);
    }

    public void updateGroup(long value, long id, String columnName) {
        String update = "UPDATE " + DBHelper.TABLE_GROUPS + " SET " +
                columnName + " = " + String.valueOf(value) + " WHERE " + DBHelper.COLUMN_GROUP_ID +
                " = " + String.valueOf(id);
        mDatabase.execSQL(update);
    }

    /**
     * Replaces every editable field except generated and returns the number of rows changed, which
     * is 0 when the id is unknown.
     */
    public int updateGroup(String name, int incrementValue, String description, String color, long index, long id, String iconName) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_GROUP_NAME, name);
        values.put(DBHelper.COLUMN_GROUP_INCREMENT_VALUE, incrementValue);
        values.put(DBHelper.COLUMN_GROUP_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_GROUP_COLOR, color);
        values.put(DBHelper.COLUMN_GROUP_INDEX, index);
        values.put(DBHelper.COLUMN_GROUP_ICON, iconName);
        return mDatabase.update(DBHelper.TABLE_GROUPS, values, DBHelper.COLUMN_GROUP_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * A null group is ignored. Templates whose group_id equals this group's id are deleted first
     * and the group row after, so no template is left pointing at a removed group.
     */
    public void deleteGroup(Group item) {
        if (item == null) {
            return;
        }
        long id = item.getId();
        final String deleteTemplatesQuery = "DELETE FROM " + DBHelper.TABLE_TEMPLATES +
                " WHERE " + DBHelper.COLUMN_TEMPLATE_GROUP_ID + " = " + String.valueOf(id);
        mDatabase.execSQL(deleteTemplatesQuery);
        mDatabase.delete(DBHelper.TABLE_GROUPS, DBHelper.COLUMN_GROUP_ID
                + " = " + id, null);
    }

    /**
     * Templates are cleared along with the groups, since every template row carries a group id.
     */
    public void deleteAllGroups() {
        mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_TEMPLATES);
        mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_GROUPS);
    }

    public int getTemplatesCount(Group item) {
        if (item == null) {
            return 0;
        }
        // COUNT(*) gives exactly one row even when nothing matches, so column 0 always has a value
        // after moveToFirst; a group with no templates gives 0.
        final String getTemplatesCountQuery = "SELECT COUNT(*) FROM " + DBHelper.TABLE_TEMPLATES +
                " WHERE " + DBHelper.COLUMN_TEMPLATE_GROUP_ID + " = " + item.getId();
        Cursor cursor = mDatabase.rawQuery(getTemplatesCountQuery, null);
        cursor.moveToFirst();
        int templatesCount = cursor.getInt(0);
        cursor.close();

        return templatesCount;

    }

    public List<Group> getAllGroups() {
        List<Group> list = new ArrayList<>();
        // Groups come back in ascending position order. For an empty table the cursor is already
        // past its last row, so the list comes back empty.
        Cursor cursor = mDatabase.rawQuery("SELECT * FROM " +
                DBHelper.TABLE_GROUPS + " ORDER BY " + DBHelper.COLUMN_GROUP_INDEX, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Group group = cursorToGroup(cursor);
                list.add(group);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns null when no row has this id, because cursorToGroup rejects an empty cursor.
     */
    public Group getGroupById(long id) {
        Cursor cursor = mDatabase.query(DBHelper.TABLE_GROUPS,
                mAllColumns, DBHelper.COLUMN_GROUP_ID + " = ?", new String[]{String.valueOf(id)}, null, null,
                null);
        if (cursor != null)
            cursor.moveToFirst();
        Group group = cursorToGroup(cursor);
        cursor.close();
        return group;
    }

    /**
     * Exact name match; returns the _id of the first matching row, or -1 when there is none.
     */
    public long groupExists(String name) {
        long exists = -1;
        Cursor cursor = mDatabase.query(DBHelper.TABLE_GROUPS,
                new String[]{DBHelper.COLUMN_GROUP_ID},
                DBHelper.COLUMN_GROUP_NAME + " = ?",
                new String[]{name}, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            exists = cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_GROUP_ID));
        }
        cursor.close();
        return exists;
    }

    /**
     * Expects the cursor to be on a row already. A null or empty cursor, or one without _id, gives
     * null; any other missing column just leaves that field unset, so partial projections still
     * convert. An exception during reading is printed, and the partly filled Group is returned.
     */
    protected Group cursorToGroup(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        Group group = new Group();
        try {
            int id = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_ID);
            if (id == -1) {
                return null;
            }
            group.setId(cursor.getLong(id));

            int name = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_NAME);
            if (name != -1) {
                group.setName(cursor.getString(name));
            }

            int incrementValue = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_INCREMENT_VALUE);
            if (incrementValue != -1) {
                group.setIncrementValue(cursor.getInt(incrementValue));
            }

            int description = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_DESCRIPTION);
            if (description != -1) {
                group.setDescription(cursor.getString(description));
            }

            int color = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_COLOR);
            if (color != -1) {
                group.setColor(cursor.getString(color));
            }

            int index = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_INDEX);
            if (index != -1) {
                group.setIndex(cursor.getLong(index));
            }

            int icon = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_ICON);
            if (icon != -1) {
                group.setIcon(cursor.getString(icon));
            }

            int generated = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_GENERATED);
            if (generated != -1) {
                group.setGenerated(cursor.getInt(generated));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return group;
    }

}
