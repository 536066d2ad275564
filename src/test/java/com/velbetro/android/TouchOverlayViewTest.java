/*
 * Places a TouchOverlayView alone in a plain activity, with this test as its listener, and checks
 * what it reports through input. The reported values are the bit mask of held buttons, the
 * steering value, and whether the steering area is touched. Button positions are computed from the
 * view size with the same fractions the layout uses: margin, button and gap are fixed shares of
 * the height. touch builds multi-pointer events, so held buttons can be combined.
 */
package com.velbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TouchOverlayView while driving: the mask of held buttons, the recover hold, steering, mirroring. */
@RunWith(RobolectricTestRunner.class)
public class TouchOverlayViewTest implements TouchOverlayView.Listener {
    /**
     * mask starts at −1, so an assertion of 0 proves that input was actually called with 0 and not
     * just never called.
     */
    private int mask = -1, steering;
    private boolean steeringTouched;
    private TouchOverlayView view;
    private float width, height, margin, button, gap;

    @Override public void input(int mask, int steering, boolean steeringTouched) {
        this.mask = mask;
        this.steering = steering;
        this.steeringTouched = steeringTouched;
    }

    /**
     * Left empty; no test here checks reset.
     */
    @Override public void reset() {}

    private void show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new TouchOverlayView(activity, this);
        activity.setContentView(view);
        Screen.idle();
        width = view.getWidth();
        height = view.getHeight();
        // Fractions of the height that match Screen.gas. With a height of 400, they give a margin
        // of 16, a button of 76 and a gap of 10.
        margin = height * .04f;
        button = height * .19f;
        gap = height * .025f;
    }

    /** Sends the action for pointers 0, 1, ... at the given x, y pairs. */
    private void touch(int action, float... xy) {
        // Each pointer takes two array values. Pointer i gets id i, so pointers keep their
        // identity between events when the same order is used.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Uses unit x and y precision and zero meta state, button state, device, edge flags,
        // source and flags. Only the action and the pointers vary.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test public void heldButtonsSetTheirMaskBits() {
        show();
        float gasX = Screen.gas(view)[0], gasY = Screen.gas(view)[1];
        // The handbrake sits one and a half buttons plus a gap left of the right edge, and one
        // button higher than GAS.
        float handbrakeX = width - margin - button * 1.5f - gap, handbrakeY = height - margin - button * 1.1f - gap - button * .325f;
        touch(MotionEvent.ACTION_DOWN, gasX, gasY);
        assertEquals(1, mask);
        // Pointer index 1 goes into the action bits, so the second pointer goes down while the
        // first is still held on gas.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), gasX, gasY, handbrakeX, handbrakeY);
        assertEquals(1 | 1 << 2, mask);
        // Moving pointer 0 off GAS to the centre drops bit 0 and leaves only the handbrake bit,
        // giving 4.
        touch(MotionEvent.ACTION_MOVE, width / 2, height / 2, handbrakeX, handbrakeY);
        assertEquals(1 << 2, mask);
    }

    @Test public void recoverCountsOnlyAfterItsHold() {
        show();
        // Lands on the recover button. Pressing it alone must not set any bit straight away.
        touch(MotionEvent.ACTION_DOWN, margin + button * 1.55f + gap / 2, height - margin - button * 1.1f - gap - button * .3f);
        assertEquals(0, mask);
        // Nothing is reported after 500 ms, but bit 4 (16) is set once 610 ms have passed, so the
        // hold ends between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, mask);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
        assertEquals(1 << 4, mask);
    }

    @Test public void steeringFollowsTheAxisUpToFullLock() {
        show();
        float centerX = margin + button * 1.05f, y = height - margin - button * .55f;
        touch(MotionEvent.ACTION_DOWN, centerX + button * .42f, y);
        // Touching 0.42 button widths right of the steering centre gives about half of full lock,
        // 32768 within 1, and marks steering as touched.
        assertEquals(32768, steering, 1);
        assertTrue(steeringTouched);
        touch(MotionEvent.ACTION_MOVE, centerX - button * 2, y);
        // Two button widths left of centre lies past full lock and is clamped to −65535.
        assertEquals(-65535, steering);
        touch(MotionEvent.ACTION_UP, centerX - button * 2, y);
        // Releasing the touch returns steering to 0 and clears the touched flag.
        assertEquals(0, steering);
        assertFalse(steeringTouched);
    }

    @Test public void mirroredLayoutSwapsTheSides() {
        Screen.preferences("controls").edit().putBoolean("mirrored", true).commit();
        show();
        float gasY = Screen.gas(view)[1];
        // With mirroring on, GAS moves to the left edge at the same height, and a touch there sets
        // bit 0.
        touch(MotionEvent.ACTION_DOWN, margin + button / 2, gasY);
        assertEquals(1, mask);
        touch(MotionEvent.ACTION_UP, margin + button / 2, gasY);
        touch(MotionEvent.ACTION_DOWN, width - margin - button / 2, gasY);
        // The old GAS position on the right now belongs to steering, so no button bit is set there
        // and steering reports a touch instead.
        assertEquals(0, mask);
        assertTrue(steeringTouched);
    }
}
