/*
 * Stores and reads rows of the "templates" SQLite table and turns them into Template objects. The
 * constructor opens a writable database through DBHelper, and every query and update method uses
 * that one handle, so close() must come after all other calls. Inserts and lookups pass their
 * cursor to cursorToTemplate, which copies each column it finds and loads the owning Group through
 * a new GroupDAO. Rows are keyed by _id and grouped by group_id, and the bulk update, delete,
 * count and copy methods work on every row of one group.
 */
package com.belrorio.randompicker.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.randompicker.model.Group;
import com.belrorio.randompicker.model.Template;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TemplateDAO {

	public static final String TAG = "TemplateDAO";

    // Database fields
    private SQLiteDatabase mDatabase;

    private DBHelper mDbHelper;

	private Context mContext;

    /**
     * Column list for every full-row query; cursorToTemplate looks columns up by name, so order
     * does not matter, but _id and group_id must stay in it or each mapped row comes back null.
     */
    public static String[] mAllColumns = {
        "_id",
        "name",
        "description",
        "color",
        "completed",
        "locked",
        "timestamp",
        "position",
        "icon",
        "team_id",
        "group_id",
    };

    /**
     * Opens the database at once, so the DAO can be used as soon as it is built.
     */
    public TemplateDAO(Context context) {
        mDbHelper = new DBHelper(context);
		mContext = context;
        try {
            open();
        } catch (SQLException e) {
			e.printStackTrace();
        }
    }

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * After this neither handle is usable until open() is called again.
     */
    public void close() {
        mDbHelper.close();
		mDatabase.close();
    }

    public Template createTemplate(String name,
								String description,
								String color,
								int completed,
								int locked,
								long position,
								String icon,
								long group_id) {

        // Insert new template
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("description", description);
        values.put("color", color);
        values.put("completed", completed);
        values.put("locked", locked);
		values.put("position", position);
        values.put("icon", icon);
        values.put("group_id", group_id);

        // Android's insert returns the new row id, or -1 on failure; with -1 the query below finds
        // no row and cursorToTemplate returns null.
        long template_id = mDatabase.insert("templates", null, values);

		// Load created template
		Cursor cursor = mDatabase.query("templates", mAllColumns, "_id = " + template_id, null, null, null, null);
		// Reloading returns what the table actually stored, including timestamp and team_id, which
		// are not put above.
		cursor.moveToFirst();
		Template template = cursorToTemplate(cursor);
		cursor.close();
		return template;
    }


	public int updateTemplate(String name,
								String description,
								String color,
								int completed,
								int locked,
								long position,
								String icon,
								long id,
								long group_id) {

		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("color", color);
		values.put("completed", completed);
		values.put("locked", locked);
		values.put("position", position);
		values.put("icon", icon);
		values.put("group_id", group_id);

		// Returns the number of rows changed, 0 when no row has this id; timestamp and team_id are
		// left as they are.
		return mDatabase.update("templates", values, "_id = ?", new String[]{String.valueOf(id)});
	}


	/**
	 * Sets one column to the same value on every template of the group; field goes into the SQL
	 * text as it stands, so it must be a column name of the table.
	 */
	public void updateAllTemplates(int value, String field, long group_id) {
		String sql = "UPDATE templates SET " +field+ " = " +String.valueOf(value)+ " WHERE group_id = "+String.valueOf(group_id);
		mDatabase.execSQL(sql);
	}


	public void updateAllTemplates(long value, String field, long group_id) {
		String sql = "UPDATE templates SET " +field+ " = " +String.valueOf(value)+ " WHERE group_id = "+String.valueOf(group_id);
		mDatabase.execSQL(sql);
	}


	/**
	 * Same as the group-wide form but limited to the single row whose _id matches.
	 */
	public void updateTemplate(int value, long id, String field) {
		String sql = "UPDATE templates SET " +field+ " = " +String.valueOf(value)+ " WHERE _id = "+String.valueOf(id);
		mDatabase.execSQL(sql);
	}


	public void updateTemplate(long value, long id, String field) {
		String sql = "UPDATE templates SET " +field+ " = " +String.valueOf(value)+ " WHERE _id = "+String.valueOf(id);
		mDatabase.execSQL(sql);
	}


    public void deleteTemplate(Template template) {
		// A null template is ignored rather than failing.
		if (template == null) return;
        long id = template.getId();
        mDatabase.delete("templates", "_id = " + id, null);
    }


	public void deleteAllTemplates(long group_id) {
		String sql = "DELETE FROM templates WHERE group_id = "+String.valueOf(group_id);
		mDatabase.execSQL(sql);
	}


	public int getTemplatesCount(long group_id) {
		// COUNT(*) always yields exactly one row, so moveToFirst succeeds and an empty group gives
		// 0.
		String sql = "SELECT COUNT(*) FROM templates WHERE group_id = "+String.valueOf(group_id);
		Cursor cursor = mDatabase.rawQuery(sql, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}


	public List<Template> getTemplatesOfGroup(long group_id) {
        List<Template> templates = new ArrayList<>();

        // Sorts by team_id descending, then position, then name: rows with team_id 2 come before
        // team_id 1, and ties are broken by position and then alphabetically.
        Cursor cursor = mDatabase.query("templates", mAllColumns, "group_id = ?", new String[]{String.valueOf(group_id)}, null, null, "team_id DESC, position, name");
        // For an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Template template = cursorToTemplate(cursor);
            templates.add(template);
            cursor.moveToNext();
        }
        cursor.close();
        return templates;
    }


	/**
	 * Each source template becomes a new row in group_id with position reset to 0, so within one
	 * team_id the copies end up ordered by name; a null or empty list does nothing.
	 */
	public void createTemplatesCopy(List<Template> copiedTemplates, long group_id) {
		if (copiedTemplates != null && !copiedTemplates.isEmpty()) {
			for (Template template : copiedTemplates) {
				createTemplate(template.getName(),
						template.getDescription(),
						template.getColor(),
						template.getCompleted(),
						template.getLocked(),
						0,
						template.getIcon(),
						group_id);
			}
		}
	}


	/* Returns id of the template if it exists in the group, otherwise -1 */
	public long templateExists(String template_name, long group_id) {
		long template_id = -1;
        // The name must match exactly; if several rows share it, the id of the first row returned
        // is used.
        Cursor cursor = mDatabase.query("templates", new String[]{"_id"}, "group_id = ? AND name = ?", new String[]{String.valueOf(group_id), template_name}, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
			template_id = cursor.getLong(cursor.getColumnIndex("_id"));
		}
		cursor.close();
        return template_id;
    }


    /**
     * An unknown id gives an empty cursor, and cursorToTemplate then returns null.
     */
    public Template getTemplateById(long id) {
        Cursor cursor = mDatabase.query("templates", mAllColumns, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
		Template template = cursorToTemplate(cursor);
        cursor.close();
        return template;
    }


	/**
	 * Maps only the cursor's current row; returns null for a null or empty cursor or when _id or
	 * group_id is missing, while any other missing column keeps the Template's default.
	 */
	private Template cursorToTemplate(Cursor cursor) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}

		Template template = new Template();

		try {
			// Template ID
			int index;
			index = cursor.getColumnIndex("_id");
			if (index != -1) {
				template.setId(cursor.getLong(index));
			}
			else {
				return null;
			}

			// Template name
			index = cursor.getColumnIndex("name");
			if (index != -1) {
				template.setName(cursor.getString(index));
			}

			// Template description
			index = cursor.getColumnIndex("description");
			if (index != -1) {
				template.setDescription(cursor.getString(index));
			}

			// Template color
			index = cursor.getColumnIndex("color");
			if (index != -1) {
				template.setColor(cursor.getString(index));
			}

			// Template completed
			index = cursor.getColumnIndex("completed");
			if (index != -1) {
				template.setCompleted(cursor.getInt(index));
			}

			// Template locked
			index = cursor.getColumnIndex("locked");
			if (index != -1) {
				template.setLocked(cursor.getInt(index));
			}

			// Template timestamp in millis
			index = cursor.getColumnIndex("timestamp");
			if (index != -1) {
				template.setTimestamp(cursor.getLong(index));
			}

			// Template position inside group
			index = cursor.getColumnIndex("position");
			if (index != -1) {
				template.setIndex(cursor.getLong(index));
			}

			// Template icon
			index = cursor.getColumnIndex("icon");
			if (index != -1) {
				template.setIcon(cursor.getString(index));
			}

			// Template team id
			index = cursor.getColumnIndex("team_id");
			if (index != -1) {
				template.setTeamId(cursor.getLong(index));
			}

			// Template group
			index = cursor.getColumnIndex("group_id");
			if (index != -1) {
				long group_id = cursor.getLong(index);
				// A new GroupDAO is created per row, so listing a group of N templates performs N
				// group lookups; if the group is not found the template keeps no group.
				GroupDAO groupDAO = new GroupDAO(mContext);
				Group group = groupDAO.getGroupById(group_id);
				if (group != null) {
					template.setGroup(group);
				}
			}
			else {
				return null;
			}

		} catch (Exception e) {
			// Any error while mapping is only printed, and the template filled so far is still
			// returned.
			e.printStackTrace();
		}

		return template;
	}

}
