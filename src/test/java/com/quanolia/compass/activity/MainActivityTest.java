/*
 * Launches MainActivity to check tab switching and the saved tab choice, colour-scheme cycling,
 * the interstitial ad throttle, back handling and the app's notification channel. Every launch
 * goes through launch, so close can shut down all activities, including a second launch in one
 * test. Tabs are identified by index through the parallel BUTTONS and VIEWS arrays. Prefs written
 * by one launch are read by the next within the same test.
 */
package com.quanolia.compass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.anasun.compass.R;
import com.quanolia.compass.core.Prefs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * BUTTONS[i] and VIEWS[i] belong to the same tab, index 0 to 3.
     */
    private static final int[] BUTTONS = {R.id.compassButton, R.id.mapButton, R.id.weatherButton, R.id.libraryButton};
    private static final int[] VIEWS = {R.id.compassView, R.id.mapView, R.id.weatherView, R.id.libraryView};
    /**
     * Holds every controller made by launch, so close can shut down all of them and not just the
     * last.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    private ActivityController<MainActivity> launch() {
        controllers.add(Robolectric.buildActivity(MainActivity.class).setup());
        return controllers.get(controllers.size() - 1);
    }

    @After
    public void close() {
        for (ActivityController<MainActivity> controller : controllers) {
            controller.close();
        }
    }

    private static void assertTab(MainActivity activity, int tab) {
        for (int i = 0; i < 4; i++) {
            ToggleButton button = activity.findViewById(BUTTONS[i]);
            // The selected tab's button is checked and disabled, so pressing it again does
            // nothing; the others are unchecked and enabled.
            assertEquals(i == tab, button.isChecked());
            assertEquals(i != tab, button.isEnabled());
            // Unselected tab views are INVISIBLE rather than GONE.
            assertEquals(i == tab ? View.VISIBLE : View.INVISIBLE, activity.findViewById(VIEWS[i]).getVisibility());
        }
    }

    private static int adsShown() {
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
            // Counts log lines under the InterstitialAd tag that start with "ad shown"; other
            // messages under that tag are ignored.
            shown += item.msg.startsWith("ad shown") ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void startsOnTheSavedTab() {
        Prefs.putInt(RuntimeEnvironment.getApplication(), "selectedTab", 2);
        assertTab(launch().get(), 2);
    }

    @Test
    public void pressedTabShowsAndIsReopenedOnTheNextStart() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.mapButton).performClick();
        assertTab(activity, 1);
        assertEquals(1, Prefs.getInt(activity, "selectedTab", 0));

        // A second launch in the same test reads the tab saved by the first.
        assertTab(launch().get(), 1);
    }

    @Test
    public void colorButtonCyclesTheSchemeAndRestylesTheTabs() {
        MainActivity activity = launch().get();
        TextView altitude = activity.findViewById(R.id.altitudeTextView);
        TextView wind = activity.findViewById(R.id.windTextView);
        assertEquals(Color.parseColor("#b6c9d6"), altitude.getCurrentTextColor());

        // Scheme 0 is the start; one press gives 1, and two more wrap back to 0, so the cycle has
        // three schemes.
        activity.findViewById(R.id.colorButton).performClick();
        assertEquals(1, Prefs.getInt(activity, "selectedColor", 0));
        assertEquals(activity.getResources().getColor(R.color.blackNavBarColor), activity.getWindow().getNavigationBarColor());
        assertEquals(Color.parseColor("#c5c5c5"), altitude.getCurrentTextColor());
        assertEquals(Color.parseColor("#c5c5c5"), wind.getCurrentTextColor());

        activity.findViewById(R.id.colorButton).performClick();
        activity.findViewById(R.id.colorButton).performClick();
        assertEquals(0, Prefs.getInt(activity, "selectedColor", -1));
        assertEquals(activity.getResources().getColor(R.color.blueNavBarColor), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void tabPressShowsAnAdAtMostOncePerMinuteWhileResumed() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.mapButton).performClick();
        // Lets the ad callbacks queued on the main looper run before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adsShown());

        activity.findViewById(R.id.compassButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adsShown());

        // The closed ad reloaded at once; a minute later the next press shows it.
        Field lastAdTime = MainActivity.class.getDeclaredField("lastAdTime");
        lastAdTime.setAccessible(true);
        // Reflection puts the last ad 61 s in the past, just over the one-minute gate, without
        // waiting.
        lastAdTime.setLong(activity, System.currentTimeMillis() - 61 * 1000);
        activity.findViewById(R.id.mapButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adsShown());

        // 0 clears the time gate, so only the paused state can keep the ad from showing.
        lastAdTime.setLong(activity, 0);
        controller.pause();
        activity.showAdIfReady();
        assertEquals(2, adsShown());
    }

    @Test
    public void backMovesTheTaskToTheBackground() {
        MainActivity activity = launch().get();
        activity.onBackPressed();
        // Back leaves the activity unfinished.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void applicationCreatesTheTrackingChannel() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("36632"));
    }
}
