/*
 * Tests the saved-names screen, reached from a group's entry list, and ModelDAO's rules for
 * counting uses and capping the table. setUp makes loads run inline, then seeds the group Dice and
 * three names whose counters are 1, 3 and 2. open() walks from the group list to the entries
 * screen to the saved-names screen, and keeps both controllers: one to deliver the intents that
 * form saves start, the other to pause and resume the entries screen. The last test fills the
 * table through SQLite directly to reach 1000 rows, then checks what one more name does.
 */
package com.belrorio.randompicker;

import static com.belrorio.randompicker.Screens.app;
import static com.belrorio.randompicker.Screens.choose;
import static com.belrorio.randompicker.Screens.click;
import static com.belrorio.randompicker.Screens.deliver;
import static com.belrorio.randompicker.Screens.follow;
import static com.belrorio.randompicker.Screens.group;
import static com.belrorio.randompicker.Screens.idle;
import static com.belrorio.randompicker.Screens.launch;
import static com.belrorio.randompicker.Screens.loadKeepingShownRows;
import static com.belrorio.randompicker.Screens.longPressRow;
import static com.belrorio.randompicker.Screens.menu;
import static com.belrorio.randompicker.Screens.nextStarted;
import static com.belrorio.randompicker.Screens.row;
import static com.belrorio.randompicker.Screens.tapRow;
import static com.belrorio.randompicker.Screens.toast;
import static com.belrorio.randompicker.Screens.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import com.belrorio.randompicker.dao.DBHelper;
import com.belrorio.randompicker.dao.ModelDAO;
import com.belrorio.randompicker.dao.TemplateDAO;
import com.belrorio.randompicker.model.Group;
import com.belrorio.randompicker.model.Model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 10: the saved names, and the rules of the models table. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Entries screen controller, kept so the first test can pause and resume it after a name is
     * added from the saved-names screen.
     */
    private ActivityController<ListTemplatesActivity> templates;
    /**
     * Saved-names screen controller, target of deliver after the name form saves.
     */
    private ActivityController<ListModelsActivity> models;
    private ModelDAO modelDao;
    private Group dice;

    @Before
    public void setUp() {
        // Must run before any screen opens, so that idle() delivers the loads' results while the
        // test runs.
        Screens.runLoadsInline();
        modelDao = new ModelDAO(app());
        dice = group("Dice", 1, "red");
        // Counters 1, 3 and 2 give Ann, Bob and Anna the use order Bob, Anna, Ann that the list is
        // expected to show.
        modelDao.createModel("Ann", "", 1, 1);
        modelDao.createModel("Bob", "", 3, 1);
        modelDao.createModel("Anna", "", 2, 1);
    }

    /** The group's entries, then its bModels button. */
    private ListModelsActivity open() {
        ListGroupsActivity list = launch(ListGroupsActivity.class, new Intent(app(), ListGroupsActivity.class)).get();
        tapRow(list, R.id.lGroups, 0);
        // Tapping the row started the entries screen; launching from that intent gives it the
        // tapped group.
        templates = launch(ListTemplatesActivity.class, nextStarted(ListTemplatesActivity.class));
        click(templates.get(), R.id.bModels);
        models = launch(ListModelsActivity.class, nextStarted(ListModelsActivity.class));
        return models.get();
    }

    private static List<String> shown(ListModelsActivity screen) {
        List<String> names = new ArrayList<>();
        for (Model model : Screens.<Model>items(screen, R.id.lModels)) {
            names.add(model.getName());
        }
        return names;
    }

    @Test
    public void savedNamesListedByUseSearchedTappedIntoTheGroupAndDeleted() {
        ListModelsActivity screen = open();
        // Listed by counter, highest first.
        assertEquals(Arrays.asList("Bob", "Anna", "Ann"), shown(screen));

        ((EditText) screen.findViewById(R.id.eSetText)).setText("ann");
        // "ann" matches both Anna and Ann. The helper also checks that the three old rows stay in
        // the adapter until idle() delivers the search result.
        loadKeepingShownRows(screen, R.id.lModels, () -> screen.findViewById(R.id.bSearchModel).performClick());
        assertEquals(Arrays.asList("Anna", "Ann"), shown(screen));

        // Row 1 of the filtered list is Ann. Tapping it adds Ann to Dice as an entry, toasts the
        // group's name, and raises Ann's counter from 1 to 2.
        tapRow(screen, R.id.lModels, 1);
        assertEquals(screen.getString(R.string.added_to) + " Dice", toast());
        assertEquals(2, modelDao.getModelById(modelDao.modelExists("Ann")).getCounter());
        // Pausing and resuming the entries screen, then draining the looper, precedes the check
        // that Ann is stored as an entry of Dice.
        templates.pause().resume();
        idle();
        assertNotEquals(-1, new TemplateDAO(app()).templateExists("Ann", dice.getId()));

        // Row 0 of the filtered list is Anna. Once the deletion is confirmed, the two cancel
        // clicks leave the list showing every remaining name, Bob then Ann.
        longPressRow(screen, R.id.lModels, 0);
        yes();
        assertEquals(screen.getString(R.string.model_deleted_successfully), toast());
        click(screen, R.id.bCancelText);
        click(screen, R.id.bCancelText);
        assertEquals(Arrays.asList("Bob", "Ann"), shown(screen));

        menu(screen, R.id.deleteAllModels);
        yes();
        assertEquals(0, modelDao.getModelsCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lEmptyListModels).getVisibility());
    }

    @Test
    public void addEditAndRefreshSavedNamesThroughTheForm() {
        ListModelsActivity screen = open();
        menu(screen, R.id.addModel);
        AddModelActivity form = follow(AddModelActivity.class);
        EditText name = form.findViewById(R.id.eName);
        // An empty name and the taken name "Bob" are each refused with a toast. "Cid" is saved and
        // appears after the three seeded names.
        menu(form, R.id.saveModel);
        assertEquals(form.getString(R.string.empty_fields_message), toast());
        name.setText("Bob");
        menu(form, R.id.saveModel);
        assertEquals("\"Bob\" " + form.getString(R.string.model_already_exists), toast());
        name.setText("Cid");
        menu(form, R.id.saveModel);
        deliver(models);
        assertEquals(Arrays.asList("Bob", "Anna", "Ann", "Cid"), shown(screen));

        // Row 3 is Cid. Editing it and choosing 0 renames it in place, so Cyd keeps the same
        // position.
        row(screen, R.id.lModels, 3).findViewById(R.id.bEdit).performClick();
        form = follow(AddModelActivity.class);
        ((EditText) form.findViewById(R.id.eName)).setText("Cyd");
        menu(form, R.id.saveModel);
        choose(0);
        deliver(models);
        assertEquals(Arrays.asList("Bob", "Anna", "Ann", "Cyd"), shown(screen));

        // A name added behind the screen's back appears only after the refresh menu, bringing the
        // list to 5 rows.
        modelDao.createModel("Dee", "", 0, 0);
        menu(screen, R.id.refreshModels);
        assertEquals(5, shown(screen).size());
    }

    @Test
    public void aRepeatedNameCountsOnceMoreAndPastAThousandTheLeastUsedGoFirst() {
        // Adding an existing name adds no row; it raises Bob's counter from 3 to 4.
        modelDao.createNewModel("Bob", "", 1);
        assertEquals(4, modelDao.getModelById(modelDao.modelExists("Bob")).getCounter());
        assertEquals(3, modelDao.getModelsCount());

        // Inserts rows 3 to 999 with counter 5 in one transaction, so the table holds 3 + 997 =
        // 1000 rows before Cid is added.
        SQLiteDatabase database = new DBHelper(app()).getWritableDatabase();
        database.beginTransaction();
        for (int i = 3; i < 1000; i++) {
            ContentValues values = new ContentValues();
            values.put(DBHelper.COLUMN_MODEL_NAME, "Name " + i);
            values.put(DBHelper.COLUMN_MODEL_DESCRIPTION, "");
            values.put(DBHelper.COLUMN_MODEL_COUNTER, 5);
            database.insert(DBHelper.TABLE_MODELS, null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();

        // Adding Cid at 1000 rows keeps the count at 1000: Ann, with the lowest counter (1), is
        // dropped, while Anna (2) stays and Cid is stored.
        modelDao.createNewModel("Cid", "", 1);
        assertEquals(1000, modelDao.getModelsCount());
        assertEquals(-1, modelDao.modelExists("Ann"));
        assertNotEquals(-1, modelDao.modelExists("Anna"));
        assertNotEquals(-1, modelDao.modelExists("Cid"));
    }
}
