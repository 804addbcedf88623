package com.quanolia.compass;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anasun.compass.R;
import com.quanolia.compass.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a start, not run by the test command: Robolectric launches MainActivity,
 * presses the tab given as -Dtab=0..3, runs the main looper and prints every visible text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final int[] TAB_BUTTONS = {R.id.compassButton, R.id.mapButton, R.id.weatherButton, R.id.libraryButton};

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String tab = System.getProperty("tab");
        if (tab != null) {
            activity.findViewById(TAB_BUTTONS[Integer.parseInt(tab)]).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
