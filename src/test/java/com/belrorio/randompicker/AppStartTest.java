/*
 * Robolectric test that starts the app the way a launcher does and prints a text picture of the
 * first screen. The activity class comes from the package manager's launch intent, so the class
 * assert fails if the manifest's launcher changes. describe walks the toolbar menu and the group
 * list to build the printout, and appendTexts recurses through each row's views.
 */
package com.belrorio.randompicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a launcher does, through the package's launch intent, and prints what the
 * first screen shows. `mvn test -Dtest=AppStartTest` runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startOpensTheGroupListWithItsEmptyMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent's component is loaded by name. asSubclass throws ClassCastException if
        // that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so the screen is laid out
        // before it is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling the main looper runs any posted work before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The screen is printed before the asserts, so the output appears even when one of them
        // fails.
        String screen = describe(activity);
        System.out.println(screen);

        assertEquals(ListGroupsActivity.class, launcher);
        TextView empty = activity.findViewById(R.id.tEmptyListGroups);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(screen.contains(activity.getString(R.string.no_groups)));
    }

    /** The toolbar's title and menu, then the list's rows or the empty message. */
    static String describe(Activity activity) {
        // Example output: "== Title ==", then "Menu: [A] [B]", then one line per row such as "1.
        // Dice red", or a single line with the empty message.
        StringBuilder out = new StringBuilder("== ").append(activity.getTitle()).append(" ==\nMenu:");
        Menu menu = ((Toolbar) activity.findViewById(R.id.tTopBar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden menu items are left out, so the printout matches what the user sees in the
            // toolbar.
            if (menu.getItem(i).isVisible()) {
                out.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
        }
        ListView list = activity.findViewById(R.id.lGroups);
        ListAdapter adapter = list.getAdapter();
        // A hidden list, or one with no adapter, is printed as the empty-message text instead of
        // rows.
        if (list.getVisibility() == View.VISIBLE && adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                out.append("\n").append(i + 1).append('.');
                appendTexts(adapter.getView(i, null, list), out);
            }
        } else {
            out.append("\n").append(((TextView) activity.findViewById(R.id.tEmptyListGroups)).getText());
        }
        return out.toString();
    }

    private static void appendTexts(View view, StringBuilder out) {
        // A TextView is printed only when it is visible and not empty. A TextView is never a
        // ViewGroup, so it has no children to search, while ViewGroups are entered whatever their
        // visibility. Texts come out depth first.
        if (view instanceof TextView && ((TextView) view).length() > 0 && view.getVisibility() == View.VISIBLE) {
            out.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
