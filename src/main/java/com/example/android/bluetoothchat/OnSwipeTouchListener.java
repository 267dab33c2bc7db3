/*
 * Touch listener that turns a horizontal fling into onSwipeLeft or onSwipeRight; subclasses
 * override the side they need.
 */
package com.example.android.bluetoothchat;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int MIN_DISTANCE = 100;
    /**
     * Both are in pixels: 100 px of travel and 100 px per second.
     */
    private static final int MIN_VELOCITY = 100;
    private final GestureDetector detector;

    public OnSwipeTouchListener(Context ctx) {
        detector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down keeps the detector receiving the gesture; without it
                // onFling would not be reported.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The start event can be null, and without it no distance can be measured.
                if (e1 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // For example dx=150, dy=40, vx=300 is a right swipe; dx=80 is too short and dx=50
                // with dy=90 is mostly vertical, so both are ignored.
                if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < MIN_DISTANCE || Math.abs(vx) < MIN_VELOCITY) {
                    return false;
                }
                if (dx > 0) onSwipeRight(); else onSwipeLeft();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is returned, so touches are consumed from the first down.
        return detector.onTouchEvent(event);
    }

    public void onSwipeLeft() {}

    public void onSwipeRight() {}
}
