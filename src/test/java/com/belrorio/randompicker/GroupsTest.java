/*
 * Robolectric tests that drive the group list and its add/edit form through the Screens helpers,
 * then check the outcome in both the database and the list's adapter. open() keeps the list's
 * controller in groups, so after a form saves, deliver(groups) can hand the intent that the form
 * started back to that same running list, which then reloads. The shown, named and templates
 * helpers read names either from the adapter (what the screen holds) or from GroupDAO and
 * TemplateDAO (what is stored). Each test seeds its groups through Screens.group before opening
 * any screen, so the rows appear in creation order.
 */
package com.belrorio.randompicker;

import static com.belrorio.randompicker.Screens.app;
import static com.belrorio.randompicker.Screens.choose;
import static com.belrorio.randompicker.Screens.deliver;
import static com.belrorio.randompicker.Screens.follow;
import static com.belrorio.randompicker.Screens.group;
import static com.belrorio.randompicker.Screens.idle;
import static com.belrorio.randompicker.Screens.launch;
import static com.belrorio.randompicker.Screens.longPressRow;
import static com.belrorio.randompicker.Screens.menu;
import static com.belrorio.randompicker.Screens.row;
import static com.belrorio.randompicker.Screens.toast;
import static com.belrorio.randompicker.Screens.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

import com.belrorio.randompicker.dao.GroupDAO;
import com.belrorio.randompicker.dao.TemplateDAO;
import com.belrorio.randompicker.model.Group;
import com.belrorio.randompicker.model.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 2 to 5: add, edit, copy, delete and reorder groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Controller of the list that open() launched; deliver(groups) needs it to pass a saved form's
     * started intent to this running instance.
     */
    private ActivityController<ListGroupsActivity> groups;
    private GroupDAO groupDao;
    private TemplateDAO templateDao;

    @Before
    public void setUp() {
        groupDao = new GroupDAO(app());
        templateDao = new TemplateDAO(app());
    }

    /**
     * Launches a fresh list and records its controller in groups. Any test that later calls
     * deliver(groups) must open the list through here.
     */
    private ListGroupsActivity open() {
        groups = launch(ListGroupsActivity.class, new Intent(app(), ListGroupsActivity.class));
        return groups.get();
    }

    /**
     * Names in adapter order, so the assertions check what the screen holds rather than the
     * database order.
     */
    private List<String> shown(ListGroupsActivity list) {
        List<String> names = new ArrayList<>();
        for (Group group : Screens.<Group>items(list, R.id.lGroups)) {
            names.add(group.getName());
        }
        return names;
    }

    private List<String> templates(long groupId) {
        List<String> names = new ArrayList<>();
        for (Template template : templateDao.getTemplatesOfGroup(groupId)) {
            names.add(template.getName());
        }
        return names;
    }

    /**
     * First group in getAllGroups order whose name starts with prefix, or null. A copy is looked
     * up by the prefix "Dice (" because the test does not pin its full name.
     */
    private Group named(String prefix) {
        for (Group group : groupDao.getAllGroups()) {
            if (group.getName().startsWith(prefix)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Both fields are set as text, so tests can feed a non-numeric increment value such as "two".
     */
    private static void type(AddGroupActivity form, String name, String incrementValue) {
        ((EditText) form.findViewById(R.id.eName)).setText(name);
        ((EditText) form.findViewById(R.id.eIncrementValue)).setText(incrementValue);
    }

    /**
     * Clicks bEdit on a freshly built row view, then drains the looper so any started activity or
     * toast is recorded. In sorting mode the same button instead selects or places a row.
     */
    private void tapEdit(ListGroupsActivity list, int position) {
        row(list, R.id.lGroups, position).findViewById(R.id.bEdit).performClick();
        idle();
    }

    @Test
    public void addGroupFromTheMenu() {
        ListGroupsActivity list = open();
        menu(list, R.id.addGroup);
        AddGroupActivity form = follow(AddGroupActivity.class);
        type(form, "Dice", "2");
        // The second child of the scroll view's inner layout is the swatch that the test expects
        // to be stored as "red".
        HorizontalScrollView colors = form.findViewById(R.id.hColors);
        ((ViewGroup) colors.getChildAt(0)).getChildAt(1).performClick();
        menu(form, R.id.saveGroup);

        // Saving finishes the form. deliver then passes the intent the form started to the list,
        // so the list reloads before its rows are read.
        assertTrue(form.isFinishing());
        deliver(groups);
        Group dice = named("Dice");
        assertEquals(2, dice.getIncrementValue());
        assertEquals("red", dice.getColor());
        assertEquals(Arrays.asList("Dice"), shown(list));
        assertEquals(View.GONE, list.findViewById(R.id.tEmptyListGroups).getVisibility());
    }

    @Test
    public void addGroupRefusesAnEmptyNameABadIncrementValueAndATakenName() {
        group("Dice", 1, "blue");
        AddGroupActivity form = launch(AddGroupActivity.class, new Intent(app(), AddGroupActivity.class)).get();
        EditText incrementValue = form.findViewById(R.id.eIncrementValue);

        type(form, "", "2");
        menu(form, R.id.saveGroup);
        assertEquals(form.getString(R.string.empty_fields_message), toast());

        // Both a non-number and zero must set the out-of-range error on the increment field
        // itself, not show a toast.
        for (String bad : new String[]{"two", "0"}) {
            type(form, "Coin", bad);
            menu(form, R.id.saveGroup);
            assertEquals(form.getString(R.string.value_out_of_range), String.valueOf(incrementValue.getError()));
        }

        type(form, "Dice", "1");
        menu(form, R.id.saveGroup);
        // A name taken by another group is refused with a quoted toast, the form stays open, and
        // only the seeded group is stored.
        assertEquals("\"Dice\" " + form.getString(R.string.group_already_exists), toast());
        assertFalse(form.isFinishing());
        assertEquals(1, groupDao.getAllGroups().size());
    }

    @Test
    public void editGroupUpdatesItKeepingItsNameOrSavesItAsANewOne() {
        Group dice = group("Dice", 1, "blue");
        ListGroupsActivity list = open();
        tapEdit(list, 0);
        AddGroupActivity form = follow(AddGroupActivity.class);
        assertEquals("Dice", ((EditText) form.findViewById(R.id.eName)).getText().toString());
        type(form, "Dice", "3");
        menu(form, R.id.saveGroup);
        // Saving an edited group opens a choice dialog. Position 0 updates the existing row under
        // its id; position 1 saves the form as a new group.
        choose(0);
        deliver(groups);
        assertEquals(3, groupDao.getGroupById(dice.getId()).getIncrementValue());

        tapEdit(list, 0);
        form = follow(AddGroupActivity.class);
        menu(form, R.id.saveGroup);
        // Saving as new under the unchanged name hits the taken-name check. Only after renaming to
        // "Dice twice" does the second save add a group.
        choose(1);
        assertEquals("\"Dice\" " + form.getString(R.string.group_already_exists), toast());
        type(form, "Dice twice", "3");
        menu(form, R.id.saveGroup);
        choose(1);
        deliver(groups);
        assertEquals(Arrays.asList("Dice", "Dice twice"), shown(list));
    }

    @Test
    public void copyAGroupWithItsEntriesThenDeleteOneGroupAndThenAll() {
        Group dice = group("Dice", 2, "red", "Ann", "Bob");
        Group coin = group("Coin", 1, "blue", "Cid");
        ListGroupsActivity list = open();

        // A long press opens the group's options. Position 0 copies the group with its entries;
        // position 1 deletes it once yes() confirms.
        longPressRow(list, R.id.lGroups, 0);
        choose(0);
        Group copy = named("Dice (");
        assertEquals(2, copy.getIncrementValue());
        assertEquals(Arrays.asList("Ann", "Bob"), templates(copy.getId()));
        assertEquals(Arrays.asList("Ann", "Bob"), templates(dice.getId()));
        // Three rows: Dice, Coin and the copy.
        assertEquals(3, shown(list).size());

        // The copy's row position is not fixed, so the row to delete is found by its name.
        longPressRow(list, R.id.lGroups, shown(list).indexOf("Dice"));
        choose(1);
        yes();
        // Deleting a group also removes its entries, while the copy's entries survive, so the copy
        // holds entries of its own.
        assertNull(groupDao.getGroupById(dice.getId()));
        assertEquals(0, templateDao.getTemplatesCount(dice.getId()));
        assertEquals(Arrays.asList("Ann", "Bob"), templates(copy.getId()));
        assertEquals(list.getString(R.string.group_deleted_successfully), toast());

        // Delete-all removes every group and every entry, and the empty-list label becomes
        // visible.
        menu(list, R.id.deleteAllGroups);
        yes();
        assertTrue(groupDao.getAllGroups().isEmpty());
        assertEquals(0, templateDao.getTemplatesCount(copy.getId()) + templateDao.getTemplatesCount(coin.getId()));
        assertEquals(View.VISIBLE, list.findViewById(R.id.tEmptyListGroups).getVisibility());
    }

    @Test
    public void reorderGroupsDownAndUpByTappingTwoEditButtons() {
        group("A", 1, "blue");
        group("B", 1, "blue");
        group("C", 1, "blue");
        ListGroupsActivity list = open();
        // Sorting mode turns each bEdit tap into a step of a move: the first tap selects a row,
        // and the second tap picks its new position. Moving row 0 to 2 turns A, B, C into B, C, A;
        // moving row 2 back to 0 restores A, B, C, so the moved row is inserted at the target and
        // the rows between shift by one.
        menu(list, R.id.sortGroups);
        assertEquals(list.getString(R.string.select_item_to_move), toast());

        tapEdit(list, 0);
        assertEquals(list.getString(R.string.select_new_position), toast());
        tapEdit(list, 0);
        // Tapping the selected row again is refused with a toast, and the selection stays, so the
        // next tap still completes the move.
        assertEquals(list.getString(R.string.select_different_position), toast());
        tapEdit(list, 2);
        assertEquals(Arrays.asList("B", "C", "A"), shown(list));

        tapEdit(list, 2);
        tapEdit(list, 0);
        assertEquals(Arrays.asList("A", "B", "C"), shown(list));

        // Back while sorting only ends sorting mode and keeps the screen open. After it, bEdit
        // opens the edit form again.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(ListGroupsActivity.sortingContext);
        assertFalse(list.isFinishing());
        tapEdit(list, 0);
        follow(AddGroupActivity.class);
    }

    /**
     * With a single group, sorting stays off and a toast says why.
     */
    @Test
    public void sortingNeedsTwoGroups() {
        group("A", 1, "blue");
        ListGroupsActivity list = open();
        menu(list, R.id.sortGroups);
        assertFalse(ListGroupsActivity.sortingContext);
        assertEquals(list.getString(R.string.not_enough_entries_to_enable_sorting), toast());
    }
}
