package com.dam.indonesia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: letting the main looper and background threads run, and playing a drag
 * and drop on the board (Robolectric's startDrag does nothing).
 */
public class Testing {

    /** Runs the main looper (and its clock) for the given time, letting other threads work too. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(5);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Touches a piece (as the finger goes down on it), then drops it on the target cell. */
    public static void move(View piece, View target) {
        piece.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        drag(target, DragEvent.ACTION_DRAG_ENTERED, piece);
        drag(target, DragEvent.ACTION_DROP, piece);
    }

    /** Hands one drag event to the view's drag listener. */
    public static boolean drag(View target, int action, View piece) {
        Object listenerInfo = ReflectionHelpers.getField(target, "mListenerInfo");
        View.OnDragListener listener = ReflectionHelpers.getField(listenerInfo, "mOnDragListener");
        return listener.onDrag(target, DragEvent.obtain(action, 0, 0, 0, 0, 0, piece, null, null, null, null, false));
    }
}
