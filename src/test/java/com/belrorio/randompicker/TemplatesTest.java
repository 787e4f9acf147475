/*
 * Tests a group's entry screen: opening it, typing entries in, drawing, the per-entry options, the
 * menu actions, and the entry form. open() starts from the group list with either a row tap or the
 * row's extract button, then launches the entries screen from the intent that was started and
 * keeps its controller for deliver(). drawnPlaces() defines the drawn state the tests check in the
 * database: a drawn entry has team 0 and its place as index, and any other entry must be team -1
 * at index 0. Loads run inline, so idle() delivers each reload.
 */
package com.belrorio.randompicker;

import static com.belrorio.randompicker.Screens.app;
import static com.belrorio.randompicker.Screens.choose;
import static com.belrorio.randompicker.Screens.click;
import static com.belrorio.randompicker.Screens.deliver;
import static com.belrorio.randompicker.Screens.dialogList;
import static com.belrorio.randompicker.Screens.follow;
import static com.belrorio.randompicker.Screens.group;
import static com.belrorio.randompicker.Screens.idle;
import static com.belrorio.randompicker.Screens.launch;
import static com.belrorio.randompicker.Screens.loadKeepingShownRows;
import static com.belrorio.randompicker.Screens.menu;
import static com.belrorio.randompicker.Screens.menuItem;
import static com.belrorio.randompicker.Screens.nextStarted;
import static com.belrorio.randompicker.Screens.row;
import static com.belrorio.randompicker.Screens.tapRow;
import static com.belrorio.randompicker.Screens.toast;
import static com.belrorio.randompicker.Screens.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.belrorio.randompicker.dao.ModelDAO;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 6 to 9: a group's entries, typed in, drawn, edited, reset and deleted. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    /**
     * Entries screen controller that open() set; deliver() hands the intents that form saves start
     * to it.
     */
    private ActivityController<ListTemplatesActivity> templates;
    private TemplateDAO templateDao;

    @Before
    public void setUp() {
        Screens.runLoadsInline();
        templateDao = new TemplateDAO(app());
    }

    /** Opens a group from the group list: a row tap, or its extract button. */
    private ListTemplatesActivity open(int position, boolean extract) {
        ListGroupsActivity list = launch(ListGroupsActivity.class, new Intent(app(), ListGroupsActivity.class)).get();
        if (extract) {
            // Clicks bExtract on a freshly built row; idle() makes sure the start of the entries
            // screen is recorded.
            row(list, R.id.lGroups, position).findViewById(R.id.bExtract).performClick();
            idle();
        } else {
            tapRow(list, R.id.lGroups, position);
        }
        // Launched from whatever intent the group list started, so a row tap and the extract
        // button differ only in that intent.
        templates = launch(ListTemplatesActivity.class, nextStarted(ListTemplatesActivity.class));
        return templates.get();
    }

    private List<Template> shown(ListTemplatesActivity screen) {
        return Screens.items(screen, R.id.lTemplates);
    }

    private List<String> names(ListTemplatesActivity screen) {
        List<String> names = new ArrayList<>();
        for (Template template : shown(screen)) {
            names.add(template.getName());
        }
        return names;
    }

    /** The places of the drawn entries; each other entry must be reset to team -1, place 0. */
    private Set<Long> drawnPlaces(Group group) {
        Set<Long> places = new HashSet<>();
        for (Template template : templateDao.getTemplatesOfGroup(group.getId())) {
            // Team 0 marks a drawn entry, and its index is its place. An entry in any other state
            // fails the test here.
            if (template.getTeamId() == 0) {
                places.add(template.getIndex());
            } else {
                assertEquals(-1, template.getTeamId());
                assertEquals(0, template.getIndex());
            }
        }
        return places;
    }

    private void tapEntry(ListTemplatesActivity screen, int position) {
        // A row click opens the entry's options dialog.
        row(screen, R.id.lTemplates, position).performClick();
        idle();
    }

    @Test
    public void openAGroupByRowTapOrByItsExtractButtonWhichDrawsFromTwoEntries() {
        Group dice = group("Dice", 2, "red", "Ann", "Bob", "Cid");
        Group coin = group("Coin", 1, "blue", "Heads");

        ListTemplatesActivity screen = open(0, false);
        // The title is the group name followed by its increment value in parentheses.
        assertEquals("Dice (2)", screen.getTitle().toString());
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), names(screen));
        // A plain row tap draws nothing.
        assertTrue(drawnPlaces(dice).isEmpty());

        // The extract button draws increment-value entries, here 2, at places 0 and 1.
        open(0, true);
        assertEquals(new HashSet<>(Arrays.asList(0L, 1L)), drawnPlaces(dice));

        // Coin holds one entry, and opening it by the extract button draws nothing.
        screen = open(1, true);
        assertEquals(Arrays.asList("Heads"), names(screen));
        assertTrue(drawnPlaces(coin).isEmpty());
    }

    @Test
    public void typeAnEntryToAddItOnceAndItsNameBecomesASuggestion() {
        group("Dice", 1, "red");
        ListTemplatesActivity screen = open(0, false);
        AutoCompleteTextView text = screen.findViewById(R.id.eSetText);

        text.setText("Ann");
        // Adding clears the field and also stores the name as a saved name.
        click(screen, R.id.bAddTemplate);
        assertEquals(Arrays.asList("Ann"), names(screen));
        assertEquals("", text.getText().toString());
        assertNotEquals(-1, new ModelDAO(app()).modelExists("Ann"));

        text.setText("Ann");
        // The same name again is refused with a quoted toast, and the list stays at one row.
        click(screen, R.id.bAddTemplate);
        assertEquals("\"Ann\" " + screen.getString(R.string.template_already_exists), toast());
        assertEquals(1, names(screen).size());

        text.setText("An");
        // After "An" is typed, the suggestions adapter offers "Ann" first.
        assertEquals("Ann", text.getAdapter().getItem(0));
        click(screen, R.id.bCancelText);
        assertEquals("", text.getText().toString());
    }

    @Test
    public void drawPicksNEntriesAndListsThemFirstNumberedInTheGroupColour() {
        Group dice = group("Dice", 2, "red", "A", "B", "C", "D", "E");
        ListTemplatesActivity screen = open(0, false);
        // Each draw leaves exactly places 0 and 1, so the earlier draw is reset rather than added
        // to.
        for (int draw = 0; draw < 2; draw++) {
            click(screen, R.id.bNewTournament);
            assertEquals(new HashSet<>(Arrays.asList(0L, 1L)), drawnPlaces(dice));
        }

        List<Template> shown = shown(screen);
        // Background drawables are resolved by name, so they can be compared with the resource
        // each row was created from.
        int red = screen.getResources().getIdentifier("red_500_square_drawable", "drawable", screen.getPackageName());
        int grey = screen.getResources().getIdentifier("blue_grey_500_square_drawable", "drawable", screen.getPackageName());
        // Drawn entries are listed first by place. Row i < 2 shows label i + 1 on red; the rest
        // show "-" on blue-grey.
        for (int i = 0; i < shown.size(); i++) {
            View row = row(screen, R.id.lTemplates, i);
            boolean drawn = i < 2;
            assertEquals(drawn ? 0 : -1, shown.get(i).getTeamId());
            assertEquals(drawn ? i : 0, shown.get(i).getIndex());
            assertEquals(drawn ? String.valueOf(i + 1) : "-", ((TextView) row.findViewById(R.id.tTeam)).getText().toString());
            assertEquals(drawn ? red : grey, shadowOf(row.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void drawOfMoreThanTheGroupHoldsPicksEveryEntry() {
        Group few = group("Few", 5, "blue", "A", "B", "C");
        // Asking for 5 from 3 entries draws all three, at places 0, 1 and 2.
        click(open(0, false), R.id.bNewTournament);
        assertEquals(new HashSet<>(Arrays.asList(0L, 1L, 2L)), drawnPlaces(few));
    }

    @Test
    public void entryOptionsEditResetAndDeleteAndTheMenuRefreshResetAllAndDeleteAll() {
        Group dice = group("Dice", 1, "red", "Ann", "Bob");
        long bob = templateDao.templateExists("Bob", dice.getId());
        // Bob is marked completed and locked before the screen opens, so the edit below can show
        // that the form keeps both flags.
        templateDao.updateTemplate(1, bob, "completed");
        templateDao.updateTemplate(1, bob, "locked");
        ListTemplatesActivity screen = open(0, true);

        tapEntry(screen, 0);
        // A drawn entry's dialog has three items, and position 1 resets it. Afterwards the same
        // row offers two items, and position 1 deletes the entry once confirmed.
        assertEquals(3, dialogList().getAdapter().getCount());
        choose(1);
        assertTrue(drawnPlaces(dice).isEmpty());

        tapEntry(screen, 0);
        assertEquals(2, dialogList().getAdapter().getCount());
        choose(1);
        yes();
        assertEquals(Arrays.asList("Bob"), names(screen));
        assertEquals(screen.getString(R.string.template_deleted_successfully), toast());

        tapEntry(screen, 0);
        // Option 0 opens the form. Changing only the description and choosing 0 updates Bob in
        // place.
        choose(0);
        AddTemplateActivity form = follow(AddTemplateActivity.class);
        ((EditText) form.findViewById(R.id.eDescription)).setText("keeps its name");
        menu(form, R.id.saveTemplate);
        choose(0);
        deliver(templates);
        assertEquals("keeps its name", shown(screen).get(0).getDescription());
        assertEquals(1, templateDao.getTemplateById(bob).getCompleted());
        assertEquals(1, templateDao.getTemplateById(bob).getLocked());

        // An entry added behind the screen's back appears only after refresh; the helper checks
        // that the old rows stay until idle().
        templateDao.createTemplate("Cid", "", "red", 0, 0, 0, "", dice.getId());
        loadKeepingShownRows(screen, R.id.lTemplates, () -> screen.onOptionsItemSelected(menuItem(screen, R.id.refreshTemplates)));
        assertEquals(Arrays.asList("Bob", "Cid"), names(screen));

        // Draws first, so that reset-all has drawn entries to clear.
        click(screen, R.id.bNewTournament);
        menu(screen, R.id.resetAllTemplates);
        yes();
        assertTrue(drawnPlaces(dice).isEmpty());

        // Delete-all removes every entry of the group and shows the empty-list label.
        menu(screen, R.id.deleteAllTemplates);
        yes();
        assertEquals(0, templateDao.getTemplatesCount(dice.getId()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lEmptyListTemplates).getVisibility());
    }

    @Test
    public void templateFormStoresTheTappedColour() {
        Group dice = group("Dice", 1, "red");
        ListTemplatesActivity screen = open(0, false);
        menu(screen, R.id.addTemplate);
        AddTemplateActivity form = follow(AddTemplateActivity.class);
        HorizontalScrollView colors = form.findViewById(R.id.hColors);
        ((ViewGroup) colors.getChildAt(0)).getChildAt(2).performClick();
        ((EditText) form.findViewById(R.id.eName)).setText("Ann");
        menu(form, R.id.saveTemplate);

        deliver(templates);
        assertEquals(Arrays.asList("Ann"), names(screen));
        assertEquals("green", templateDao.getTemplatesOfGroup(dice.getId()).get(0).getColor());
    }

    @Test
    public void templateFormRefusesAnEmptyOrTakenName() {
        group("Dice", 1, "red", "Ann");
        menu(open(0, false), R.id.addTemplate);
        AddTemplateActivity form = follow(AddTemplateActivity.class);
        EditText name = form.findViewById(R.id.eName);

        // Both an empty name and a taken name are refused with a toast, and the group still holds
        // its one entry.
        menu(form, R.id.saveTemplate);
        assertEquals(form.getString(R.string.empty_fields_message), toast());
        name.setText("Ann");
        menu(form, R.id.saveTemplate);
        assertEquals("\"Ann\" " + form.getString(R.string.template_already_exists), toast());
        assertEquals(1, names(templates.get()).size());
    }
}
