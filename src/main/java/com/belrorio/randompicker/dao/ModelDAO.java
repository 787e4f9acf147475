/*
 * Keeps a bounded list of remembered names in the models table, each with a use counter and a
 * last-use timestamp, and returns them as ranked lists and name suggestions. createNewModel is the
 * main entry point: it looks a name up, then either inserts it through createModel or raises its
 * counter. createModel keeps the table within Constants.MAX_MODELS rows by first evicting the
 * least used and oldest entries through deleteFirstNModels. As in GroupDAO, each instance opens
 * its own writable handle in its constructor and converts rows with cursorToModel.
 */
package com.belrorio.randompicker.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.randompicker.model.Model;
import com.belrorio.randompicker.util.Constants;
import com.belrorio.randompicker.util.Globals;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ModelDAO {

    public static final String TAG = "ModelDAO";

    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    private Context mContext;

    /**
     * Query projection, and also the exact column set that DBHelper.checkDbIsValid requires of a
     * models table.
     */
    public static String[] mAllColumns = {
            DBHelper.COLUMN_MODEL_ID,
            DBHelper.COLUMN_MODEL_NAME,
            DBHelper.COLUMN_MODEL_DESCRIPTION,
            DBHelper.COLUMN_MODEL_COUNTER,
            DBHelper.COLUMN_MODEL_TIMESTAMP
    };

    public ModelDAO(Context context) {
        mDbHelper = new DBHelper(context);
        mContext = context;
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

    public Model createModel(String name, String description, int counter, long timestamp) {
        // Eviction happens before the insert. When the table already holds MAX_MODELS rows, count
        // is MAX_MODELS + 1, so exactly one row, the lowest ranked, is removed to make room.
        int count = getModelsCount() + 1;
        if (count > Constants.MAX_MODELS) {
            // reduce models count if it equals or greater 1000
            deleteFirstNModels(count - Constants.MAX_MODELS);
        }

        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_MODEL_NAME, name);
        values.put(DBHelper.COLUMN_MODEL_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_MODEL_COUNTER, counter);
        values.put(DBHelper.COLUMN_MODEL_TIMESTAMP, timestamp);
        // The new row is read back by its id so the returned Model holds the stored values; a
        // failed insert returns id -1 and so gives null.
        long insertId = mDatabase.insert(DBHelper.TABLE_MODELS, null,
                values);
        Cursor cursor = mDatabase.query(DBHelper.TABLE_MODELS,
                mAllColumns, DBHelper.COLUMN_MODEL_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Model model = cursorToModel(cursor);
        cursor.close();
        return model;
    }

    /**
     * Writes one literal value into columnName on every model row; columnName goes into the SQL
     * text directly and must name a models column.
     */
    public void updateAllModels(int value, String columnName) {
        String update = "UPDATE " + DBHelper.TABLE_MODELS + " SET " + columnName + " = " + String.valueOf(value);
        mDatabase.execSQL(update);
    }

    /**
     * Changes one column of one row and leaves the timestamp alone; the long overload below builds
     * the same statement.
     */
    public void updateModel(int value, long id, String columnName) {
        String update = "UPDATE " + DBHelper.TABLE_MODELS + " SET " +
                columnName + " = " + String.valueOf(value) + " WHERE " + DBHelper.COLUMN_MODEL_ID +
                " = " + String.valueOf(id);
        mDatabase.execSQL(update);
    }

    public void updateModel(long value, long id, String columnName) {
        String update = "UPDATE " + DBHelper.TABLE_MODELS + " SET " +
                columnName + " = " + String.valueOf(value) + " WHERE " + DBHelper.COLUMN_MODEL_ID +
                " = " + String.valueOf(id);
        mDatabase.execSQL(update);
    }

    /**
     * Also sets the timestamp to now, which moves the row ahead of others with the same counter in
     * getAllModels and later in the eviction order.
     */
    public int updateModel(String name, String description, long id) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_MODEL_NAME, name);
        values.put(DBHelper.COLUMN_MODEL_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_MODEL_TIMESTAMP, System.currentTimeMillis());

        return mDatabase.update(DBHelper.TABLE_MODELS, values, DBHelper.COLUMN_MODEL_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    public void deleteModel(Model item) {
        if (item == null) {
            return;
        }
        long id = item.getId();
        mDatabase.delete(DBHelper.TABLE_MODELS, DBHelper.COLUMN_MODEL_ID
                + " = " + id, null);
    }

    public void deleteAllModels() {
        mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_MODELS);
    }

    /**
     * Removes the count lowest-ranked rows: smallest counter first and, among equal counters,
     * oldest timestamp first, which is the reverse of the getAllModels order. A count of 0 removes
     * nothing, and SQLite treats a negative LIMIT as no limit, so a negative count removes every
     * row.
     */
    public void deleteFirstNModels(int count) {
        final String deleteNModelsQuery = "DELETE FROM " + DBHelper.TABLE_MODELS +
                " WHERE " + DBHelper.COLUMN_MODEL_ID + " IN" +
                " (SELECT " + DBHelper.COLUMN_MODEL_ID +
                " FROM " + DBHelper.TABLE_MODELS +
                " ORDER BY " + DBHelper.COLUMN_MODEL_COUNTER + " ASC , " +
                DBHelper.COLUMN_MODEL_TIMESTAMP + " ASC " +
                " LIMIT " + String.valueOf(count) + ")";
        mDatabase.execSQL(deleteNModelsQuery);
    }

    // returns list of all models
    public List<Model> getAllModels() {
        List<Model> list = new ArrayList<>();
        // Most used first, with ties broken by the most recent timestamp.
        Cursor cursor = mDatabase.query(DBHelper.TABLE_MODELS,
                mAllColumns, null, null, null, null, DBHelper.COLUMN_MODEL_COUNTER + " DESC, "
                        + DBHelper.COLUMN_MODEL_TIMESTAMP + " DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Model model = cursorToModel(cursor);
            list.add(model);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public List<Model> getAllModels(String namePart) {
        List<Model> list = new ArrayList<>();
        // Substring match on name. The projection holds only _id and name, so the returned Models
        // have no description, counter or timestamp set. A % or _ inside namePart acts as a LIKE
        // wildcard, and SQLite's LIKE ignores case for ASCII letters.
        Cursor cursor = mDatabase.query(DBHelper.TABLE_MODELS,
                new String[]{DBHelper.COLUMN_MODEL_ID, DBHelper.COLUMN_MODEL_NAME},
                DBHelper.COLUMN_MODEL_NAME + " LIKE ?",
                new String[]{"%" + namePart + "%"},
                null, null, DBHelper.COLUMN_MODEL_COUNTER + " DESC, "
                        + DBHelper.COLUMN_MODEL_TIMESTAMP + " DESC", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Model model = cursorToModel(cursor);
            list.add(model);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Names in the same ranked order as getAllModels(namePart), one slot per match, so the array
     * is empty when nothing matches.
     */
    public String[] getAllModelsSuggestions(String namePart) {
        List<Model> list = getAllModels(namePart);
        String[] arr = new String[list.size()];
        int counter = 0;
        for (Model t : list) {
            arr[counter++] = t.getName();
        }
        return arr;
    }

    // return count of all models
    public int getModelsCount() {
        // COUNT(*) always returns one row, so column 0 is read without a check.
        Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM " + DBHelper.TABLE_MODELS,
                null);
        cursor.moveToFirst();
        int modelCount = cursor.getInt(0);
        cursor.close();
        return modelCount;
    }

    /**
     * Returns the _id of the first row whose name equals the argument exactly, or -1.
     */
    public long modelExists(String name) {
        long exists = -1;
        Cursor cursor = mDatabase.query(DBHelper.TABLE_MODELS,
                new String[]{DBHelper.COLUMN_MODEL_ID},
                DBHelper.COLUMN_MODEL_NAME + " = ?",
                new String[]{name}, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            exists = cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_MODEL_ID));
        }
        cursor.close();
        return exists;
    }

    /**
     * Returns null when no row has this id, because cursorToModel rejects an empty cursor.
     */
    public Model getModelById(long id) {
        Cursor cursor = mDatabase.query(DBHelper.TABLE_MODELS,
                mAllColumns, DBHelper.COLUMN_MODEL_ID + " = ?", new String[]{String.valueOf(id)}, null, null,
                null);
        if (cursor != null)
            cursor.moveToFirst();
        Model t = cursorToModel(cursor);
        cursor.close();
        return t;
    }

    /**
     * Sets the counter and the timestamp to now in one update, and returns the number of rows
     * changed.
     */
    public int updateModel(int counter, long id) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_MODEL_COUNTER, counter);
        values.put(DBHelper.COLUMN_MODEL_TIMESTAMP, System.currentTimeMillis());

        return mDatabase.update(DBHelper.TABLE_MODELS, values, DBHelper.COLUMN_MODEL_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Names that Globals.isValidValue rejects are dropped. A new name is stored with the given
     * counter and the current time. For a known name, the counter and description arguments are
     * ignored: the stored counter goes up by one, e.g. from 3 to 4, and the timestamp is
     * refreshed.
     */
    public void createNewModel(String name, String description, int counter) {
        if (!Globals.isValidValue(name)) {
            return;
        }

        long existingModelId = modelExists(name);
        if (existingModelId == -1) {
            // model does not exist
            createModel(name, description, counter, System.currentTimeMillis());
        } else {
            // model already exists
            // just increasing counter by 1 and updating timestamp
            Model existingModel = getModelById(existingModelId);
            updateModel(existingModel.getCounter() + 1, existingModelId);
        }
    }

    /**
     * Converts a cursor to a model object
     * @param cursor data
     * @return model object
     */
    private Model cursorToModel(Cursor cursor) {
        // Needs the cursor to be on a row already. A null or empty cursor, or one without _id,
        // gives null. Other missing columns, as in the name-only query, leave those fields unset,
        // and an exception during reading is printed while the partial Model is still returned.
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        Model model = new Model();
        try {
            int id = cursor.getColumnIndex(DBHelper.COLUMN_MODEL_ID);
            if (id == -1) {
                return null;
            }
            model.setId(cursor.getLong(id));

            int name = cursor.getColumnIndex(DBHelper.COLUMN_MODEL_NAME);
            if (name != -1) {
                model.setName(cursor.getString(name));
            }

            int description = cursor.getColumnIndex(DBHelper.COLUMN_MODEL_DESCRIPTION);
            if (description != -1) {
                model.setDescription(cursor.getString(description));
            }

            int counter = cursor.getColumnIndex(DBHelper.COLUMN_MODEL_COUNTER);
            if (counter != -1) {
                model.setCounter(cursor.getInt(counter));
            }

            int timestamp = cursor.getColumnIndex(DBHelper.COLUMN_MODEL_TIMESTAMP);
            if (timestamp != -1) {
                model.setTimestamp(cursor.getLong(timestamp));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return model;
    }

}
