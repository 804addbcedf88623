package com.quanolia.compass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ToggleButton;


import com.anasun.compass.R;
import com.quanolia.compass.core.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int[] BUTTONS = {R.id.compassButton, R.id.mapButton, R.id.weatherButton, R.id.libraryButton};
    private static final int[] VIEWS = {R.id.compassView, R.id.mapView, R.id.weatherView, R.id.libraryView};

    @Test
    public void startsOnTheSavedTab() {
        Prefs.putInt(RuntimeEnvironment.getApplication(), "selectedTab", 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (int i = 0; i < 4; i++) {
            ToggleButton button = activity.findViewById(BUTTONS[i]);
            assertEquals(i == 2, button.isChecked());
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, activity.findViewById(VIEWS[i]).getVisibility());
        }
        assertFalse(activity.findViewById(R.id.weatherButton).isEnabled());
        assertTrue(activity.findViewById(R.id.compassButton).isEnabled());
    }
}
