/*
 * Robolectric tests of backup and restore through SettingsActivity, and of
 * DBHelper.checkDbIsValid. pick plays both sides of the document picker: it presses a button,
 * checks the picker's action, and answers with a file URI or a cancel. A backup to a cache file,
 * then a group delete and a restore, must bring the group and its template back. Junk files and
 * cancelled picks must change nothing, and hand-built databases test the exact-columns rule.
 */
package com.belrorio.randompicker;

import static com.belrorio.randompicker.Screens.app;
import static com.belrorio.randompicker.Screens.choose;
import static com.belrorio.randompicker.Screens.click;
import static com.belrorio.randompicker.Screens.follow;
import static com.belrorio.randompicker.Screens.group;
import static com.belrorio.randompicker.Screens.idle;
import static com.belrorio.randompicker.Screens.launch;
import static com.belrorio.randompicker.Screens.longPressRow;
import static com.belrorio.randompicker.Screens.menu;
import static com.belrorio.randompicker.Screens.toast;
import static com.belrorio.randompicker.Screens.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.belrorio.randompicker.dao.DBHelper;
import com.belrorio.randompicker.dao.GroupDAO;
import com.belrorio.randompicker.dao.ModelDAO;
import com.belrorio.randompicker.dao.TemplateDAO;
import com.belrorio.randompicker.util.BackupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 11: back up and restore the database from Settings. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** Presses the button and answers the document picker with the file, or cancels it. */
    private static void pick(SettingsActivity settings, int button, File file) {
        click(settings, button);
        // This reads the intent that the click passed to startActivityForResult.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(button == R.id.bBackup ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT,
                request.intent.getAction());
        // A cancel returns RESULT_CANCELED with no data, which onActivityResult ignores.
        shadowOf(settings).receiveResult(request.intent, file != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                file != null ? new Intent().setData(Uri.fromFile(file)) : null);
        // Idling lets the helper finish, so its toast can be read right after.
        idle();
    }

    private static int groupCount(ListGroupsActivity list) {
        return Screens.items(list, R.id.lGroups).size();
    }

    @Test
    public void backupThenRestoreBringsADeletedGroupBack() {
        // Dice is the group whose template count must be 1 again after the restore.
        group("Dice", 1, "red", "Ann");
        group("Coin", 1, "blue");
        ActivityController<ListGroupsActivity> groups = launch(ListGroupsActivity.class, new Intent(app(), ListGroupsActivity.class));
        ListGroupsActivity list = groups.get();
        menu(list, R.id.settings);
        SettingsActivity settings = follow(SettingsActivity.class);
        File backup = new File(app().getCacheDir(), "backup");

        pick(settings, R.id.bBackup, backup);
        assertEquals(settings.getString(R.string.backup_successful), toast());
        // Long press, menu row 1 and yes are expected to delete a group, leaving one.
        longPressRow(list, R.id.lGroups, 0);
        choose(1);
        yes();
        assertEquals(1, groupCount(list));

        pick(settings, R.id.bRestore, backup);
        assertEquals(settings.getString(R.string.restore_successful), toast());
        // The list reloads only on resume, driven by BackupHelper.dataChanged, so it is paused and
        // resumed before counting.
        groups.pause().resume();
        idle();
        assertEquals(2, groupCount(list));
        // groupExists returns the id that is then used to count Dice's templates.
        long dice = new GroupDAO(app()).groupExists("Dice");
        assertEquals(1, new TemplateDAO(app()).getTemplatesCount(dice));
    }

    @Test
    public void restoreRefusesAFileThatIsNotADatabaseAndACancelledPickDoesNothing() throws Exception {
        group("Dice", 1, "red");
        SettingsActivity settings = launch(SettingsActivity.class, new Intent(app(), SettingsActivity.class)).get();
        File junk = new File(app().getCacheDir(), "notes.txt");
        try (FileWriter writer = new FileWriter(junk)) {
            writer.write("not a database");
        }

        pick(settings, R.id.bRestore, junk);
        assertEquals(settings.getString(R.string.invalid_database), toast());
        // dataChanged stays false, so the list is not told to reload after a refused file.
        assertFalse(BackupHelper.dataChanged);
        assertEquals(1, new GroupDAO(app()).getAllGroups().size());

        // Resetting toasts makes the null check below see only what the two cancelled picks
        // produce.
        ShadowToast.reset();
        pick(settings, R.id.bRestore, null);
        pick(settings, R.id.bBackup, null);
        assertNull(toast());
    }

    /** A database with the app's three tables, one column left out or one added. */
    private static File database(String name, String leftOut, String added) {
        File file = new File(app().getCacheDir(), name);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The three tables are built in the order groups, templates, models, and the index i below
        // relies on that order.
        String[][] tables = {GroupDAO.mAllColumns, TemplateDAO.mAllColumns, ModelDAO.mAllColumns};
        String[] names = {DBHelper.TABLE_GROUPS, DBHelper.TABLE_TEMPLATES, DBHelper.TABLE_MODELS};
        for (int i = 0; i < tables.length; i++) {
            List<String> columns = new ArrayList<>(Arrays.asList(tables[i]));
            // remove(null) finds nothing to remove, so passing null leaves every table whole. A
            // named column is removed from each table that has it.
            columns.remove(leftOut);
            // An added column goes only into the third table, models.
            if (added != null && i == 2) {
                columns.add(added);
            }
            // The columns are created without types, which SQLite accepts. Only the table and
            // column names are compared.
            database.execSQL("CREATE TABLE " + names[i] + " (" + String.join(", ", columns) + ")");
        }
        database.close();
        return file;
    }

    @Test
    public void onlyADatabaseWithExactlyTheAppsColumnsIsValid() {
        // Creating and closing a GroupDAO is expected to leave the app's database at
        // getDatabasePath, where the first assert checks it.
        new GroupDAO(app()).close();
        assertTrue(DBHelper.checkDbIsValid(app().getDatabasePath(DBHelper.DATABASE_NAME)));
        // One missing column and one extra column must each fail, so the columns have to match
        // exactly in both directions.
        assertFalse(DBHelper.checkDbIsValid(database("missing", DBHelper.COLUMN_TEMPLATE_TEAM_ID, null)));
        assertFalse(DBHelper.checkDbIsValid(database("extra", null, "extra")));
    }
}
