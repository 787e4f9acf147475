/*
 * Static helpers that every test class uses to drive Robolectric activities. Most actions perform
 * one step and then drain the main looper through idle(), so that posted work, toasts, dialogs and
 * started intents exist before the test checks them. Started activities are popped from the shadow
 * application's queue: follow() launches a new instance, while deliver() hands the intent to an
 * activity that is already running. Dialogs are found in ShadowDialog's shown list, newest first,
 * and group() seeds the database directly.
 */
package com.belrorio.randompicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.belrorio.randompicker.dao.GroupDAO;
import com.belrorio.randompicker.dao.TemplateDAO;
import com.belrorio.randompicker.model.Group;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app's screens as a user and the system would: menus from the Toolbar, rows and
 * buttons clicked, dialogs answered, started activities followed.
 */
final class Screens {

    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Loads run on the calling thread, so idle() delivers their results. */
    static void runLoadsInline() {
        // AsyncTask work then runs on the calling thread instead of a background executor; the
        // results it posts still wait on the main looper until idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts a load; until its result lands, the list's adapter still holds the rows shown. */
    static void loadKeepingShownRows(Activity activity, int listId, Runnable startLoad) {
        ListView list = activity.findViewById(listId);
        // Row count before the load starts, compared right after starting it to show the old rows
        // are still held.
        int shown = list.getCount();
        startLoad.run();
        assertEquals(shown, list.getAdapter().getCount());
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper, including tasks posted by the tasks it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is visible and its
        // menu can be read.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static Intent nextStarted(Class<? extends Activity> expected) {
        // Pops one intent from the queue; an intent left unread by an earlier step would be
        // returned here. A null expected class skips the class check.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (expected != null) {
            assertEquals(expected.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    /** Opens the activity that the app has just started. */
    static <T extends Activity> T follow(Class<T> type) {
        return launch(type, nextStarted(type)).get();
    }

    /** Hands the started intent to a running singleTop screen. */
    static void deliver(ActivityController<?> running) {
        // Requires that the popped intent targets the running activity's class; newIntent passes
        // it to that instance rather than creating a second one.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(running.get().getClass().getName(), intent.getComponent().getClassName());
        running.newIntent(intent);
        idle();
    }

    static MenuItem menuItem(Activity activity, int id) {
        // Drains the looper first, so any queued work on the toolbar's menu has run before the
        // item is looked up.
        idle();
        return ((Toolbar) activity.findViewById(R.id.tTopBar)).getMenu().findItem(id);
    }

    static void menu(Activity activity, int id) {
        // Calls the activity's handler directly with the item instead of clicking a toolbar view.
        activity.onOptionsItemSelected(menuItem(activity, id));
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A fresh row view of a list, as its adapter makes it. */
    static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // A null convertView makes the adapter build a new row, so clicks on it reach the
        // listeners the adapter set on that row, not on a row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The items that a list's adapter shows. */
    @SuppressWarnings("unchecked")
    static <T> List<T> items(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<T> items = new ArrayList<>();
        // Reads straight from the adapter, so the result reflects the data it holds even if the
        // list has not laid out its rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((T) list.getAdapter().getItem(i));
        }
        return items;
    }

    static void tapRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Fires the list's item-click listener with the built row, its position and the adapter's
        // id for it.
        list.performItemClick(row(activity, listId, position), position, list.getAdapter().getItemId(position));
        idle();
    }

    static void longPressRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        // Calls the long-click listener directly and passes the position as the id as well; a list
        // without such a listener throws here.
        listener.onItemLongClick(list, row(activity, listId, position), position, position);
        idle();
    }

    /** The dialog on top, leaving out progress dialogs. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, so a dialog opened from another dialog is found
        // first.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog shown");
    }

    static ListView dialogList() {
        Dialog dialog = dialog();
        // Handles both AlertDialog classes, because screens may show either kind.
        return dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
    }

    static void choose(int position) {
        // Clicks the item at position with no row view, passing the position as its id.
        dialogList().performItemClick(null, position, position);
        idle();
    }

    static void yes() {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Group group(String name, int incrementValue, String color, String... templates) {
        GroupDAO groupDao = new GroupDAO(app());
        // The group count is passed as its position, so groups seeded one after another keep their
        // creation order. Each entry takes the group's colour and zeros for its numeric fields.
        Group group = groupDao.createGroup(name, incrementValue, "", color, groupDao.getAllGroups().size(), "");
        TemplateDAO templateDao = new TemplateDAO(app());
        for (String template : templates) {
            templateDao.createTemplate(template, "", color, 0, 0, 0, "", group.getId());
        }
        // Both DAOs are closed here, since this helper opens its own.
        templateDao.close();
        groupDao.close();
        return group;
    }
}
