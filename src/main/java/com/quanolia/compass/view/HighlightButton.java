/*
 * Image button that lays a translucent white color filter over itself while pressed and a stronger
 * one while disabled. It clears the filter on release, on cancel and when re-enabled, and it
 * registers itself as its own touch listener.
 */
package com.quanolia.compass.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

public class HighlightButton extends AppCompatImageButton implements View.OnTouchListener {

    public HighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || !isEnabled()) {
            setColorFilter(Color.argb(64, 255, 255, 255));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setColorFilter(Color.argb(0, 255, 255, 255));
        }
        // Returning false leaves the event unconsumed, so the normal press and click handling
        // still runs after the tint is applied.
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setColorFilter(Color.argb(0, 255, 255, 255));
        } else {
            setColorFilter(Color.argb(155, 255, 255, 255));
        }
    }
}
