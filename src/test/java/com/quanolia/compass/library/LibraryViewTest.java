/*
 * Drives the library tab of MainActivity over routes written straight to the database. It checks
 * the list rows, the empty text, the per-row edit buttons with their rename and delete dialogs,
 * and opening a route's detail. Other test classes also use saveRoute as their fixture. The
 * ListView must be populated by the shadow after each change, since rows are laid out only on
 * demand; assertions then read row children by position.
 */
package com.quanolia.compass.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.anasun.compass.R;
import com.google.android.gms.maps.model.LatLng;
import com.quanolia.compass.activity.LibraryItemActivity;
import com.quanolia.compass.activity.MainActivity;
import com.quanolia.compass.core.RouteManager;
import com.quanolia.compass.database.DatabaseHelper;
import com.quanolia.compass.database.RouteDao;
import com.quanolia.compass.database.model.Route;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryViewTest {
    private ActivityController<MainActivity> controller;
    private ListView list;

    /** Saves a route of 12345.6 m over 01h 02m 03s with the given points. */
    public static long saveRoute(String name, LatLng... points) {
        Route route = new Route();
        route.setName(name);
        // 3,723,000 ms is 1 h 2 min 3 s, the duration every test expects.
        route.setStartTime(1_700_000_000_000L);
        route.setEndTime(1_700_000_000_000L + 3_723_000L);
        route.getDistance().setValue(12345.6);
        route.getMaxSpeed().setValue(5);
        for (LatLng point : points) {
            route.getPoints().add(point);
        }
        RouteDao dao = new RouteDao();
        dao.open(new DatabaseHelper(RuntimeEnvironment.getApplication()));
        // Opens and closes its own DAO, so callers need no database setup; the returned id is the
        // new row's.
        long id = dao.insertRoute(route);
        dao.close();
        return id;
    }

    @Before
    public void clearRoutes() {
        // RouteManager is a singleton, so its saved-route list is emptied to keep routes from an
        // earlier test out of the list.
        RouteManager.getInstance().getSavedRoutes().clear();
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.libraryButton).performClick();
        list = controller.get().findViewById(R.id.libraryListView);
        // Lays out the rows so getChildAt returns them; this is needed again after every change to
        // the list.
        shadowOf(list).populateItems();
    }

    @After
    public void close() {
        controller.close();
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the dialog's queued work before the caller checks the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheSavedRoutesOrShowsTheEmptyText() {
        open();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.libraryEmptyTextView).getVisibility());
        controller.close();

        saveRoute("Morning walk");
        open();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Morning walk", text(0, R.id.libraryItemNameTextView));
        assertEquals("01h 02m 03s", text(0, R.id.libraryItemDurationTextView));
        // 12345.6 m is shown in kilometres with four integer digits and one decimal.
        assertEquals("0012.3 KM", text(0, R.id.libraryItemDistanceTextView));
        assertEquals(View.GONE, controller.get().findViewById(R.id.libraryEmptyTextView).getVisibility());
    }

    @Test
    public void editOpensRenameAndDeleteWhichChangeTheDatabase() {
        long id = saveRoute("Morning walk");
        saveRoute("Evening run");
        open();
        // Held from the first layout and checked after the rename.
        View buttons = list.getChildAt(0).findViewById(R.id.libraryButtonsLayout);
        list.getChildAt(0).findViewById(R.id.editButton).performClick();
        shadowOf(list).populateItems();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.libraryButtonsLayout).getVisibility());
        // Opening edit on another row closes the first row's buttons, so only one row shows them
        // at a time.
        list.getChildAt(1).findViewById(R.id.editButton).performClick();
        shadowOf(list).populateItems();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.libraryButtonsLayout).getVisibility());

        list.getChildAt(0).findViewById(R.id.editButton).performClick();
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.libraryRenameButton).performClick();
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The rename dialog's input starts with the current name.
        assertEquals("Morning walk", input.getText().toString());
        input.setText("Sunday walk");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        shadowOf(list).populateItems();
        assertEquals("Sunday walk", text(0, R.id.libraryItemNameTextView));
        // Renaming hides the edit buttons again.
        assertEquals(View.GONE, buttons.getVisibility());
        RouteDao dao = new RouteDao();
        dao.open(new DatabaseHelper(controller.get()));
        // The rename is written to the database, not only to the list.
        assertEquals("Sunday walk", dao.getRoute(id).getName());

        list.getChildAt(0).findViewById(R.id.editButton).performClick();
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.libraryDeleteButton).performClick();
        assertEquals("Are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        // Rows keep save order, so the remaining route moves up to row 0.
        assertEquals("Evening run", text(0, R.id.libraryItemNameTextView));
        assertNull(dao.getRoute(id));
        dao.close();
    }

    @Test
    public void rowClickOpensTheRouteDetail() {
        long id = saveRoute("Morning walk");
        open();
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LibraryItemActivity.class.getName(), intent.getComponent().getClassName());
        // The detail screen gets the row's database id as routeId.
        assertEquals(id, intent.getLongExtra("routeId", -1));
    }
}
