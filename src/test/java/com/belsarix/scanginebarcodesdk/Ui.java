/*
 * Feeds synthetic touch events straight into a view's dispatchTouchEvent and reads back what
 * hand-drawn screens keep or paint. The single-finger touch idles the main looper after each
 * event, so work the view posts in response has run before the next step; tap, longPress and
 * tapMenuItem are built on it, while the multi-finger touch does not idle. field reads private
 * state by reflection to locate tap targets, and drawnTexts records text through a canvas that
 * captures drawText calls instead of painting them.
 */
package com.belsarix.scanginebarcodesdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Drives the hand-drawn screens as a user would: taps and presses at points of a view. */
public final class Ui {

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event comes from the pool and is recycled right after dispatch, so a view must not
        // keep a reference to it past dispatchTouchEvent.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Runs what is queued on the main looper now, so callbacks the view posted for this event
        // have happened when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fingers 0, 1, ... down at (x, ys[i]); a pointer action names its finger in the action. */
    public static void touch(View view, int action, float x, float... ys) {
        // Pointer ids equal the array index, so ys[0] is finger 0; to put a second finger down,
        // pass ACTION_POINTER_DOWN with index 1 shifted by ACTION_POINTER_INDEX_SHIFT, that is 5 |
        // (1 << 8) = 261.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = x;
            points[i].y = ys[i];
        }
        long now = SystemClock.uptimeMillis();
        // After the arrays come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0; unlike the single-finger touch, nothing here idles
        // the main looper, so a caller must idle it when it needs posted work done.
        MotionEvent event = MotionEvent.obtain(now, now, action, ys.length, fingers, points, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The looper is idled after the down as well, so anything the down posts has run before
        // the up arrives.
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    public static void tap(View view, Rect rect) {
        // exactCenterX keeps the half pixel: a rect from 0 to 5 is tapped at 2.5, not 2.
        tap(view, rect.exactCenterX(), rect.exactCenterY());
    }

    /** Holds a finger down past the long-press time, then lifts it. */
    public static void longPress(View view, float x, float y) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The main looper is idled only after the down and after the up, never during the 1200 ms
        // sleep.
        Thread.sleep(1200);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the visible entry of a popup menu that shows the given label. */
    public static void tapMenuItem(View view, ScrollableList menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            // The first item with that label is tapped; later items with the same label are never
            // reached.
            if (label.equals(menu.getItem(i).label)) {
                // Row i starts i rows below the menu's top and moves up by the scroll: top 100,
                // itemHeight 48, scrollY 0 and index 2 give 100 + 96 + 24 = 220. The row must
                // already be scrolled into view, since the point is not limited to the bounds.
                tap(view, menu.bounds.centerX(), menu.bounds.top + i * menu.itemHeight + menu.itemHeight / 2f - menu.scrollY);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    public static List<String> menuLabels(ScrollableList menu) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            labels.add(menu.getItem(i).label);
        }
        return labels;
    }

    /** Reads a field that a screen keeps to itself, for finding where to tap. */
    public static Object field(Object owner, String name) {
        // Starts at the runtime class and walks up through each superclass, so a private field
        // declared in a base class is found; the first class that declares the name wins over
        // same-named fields further up.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The texts a view draws, in drawing order. */
    public static List<String> drawnTexts(View view) {
        final List<String> texts = new ArrayList<>();
        // The char-array overload, drawTextRun and drawTextOnPath are not overridden, so text
        // drawn through them does not appear in the list.
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                // Only the drawn range is kept: ("Total 42", 6, 8) records "42".
                texts.add(text.substring(start, end));
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                texts.add(text.subSequence(start, end).toString());
            }
        };
        // Drawing is synchronous into this canvas, so the list is complete when draw returns.
        view.draw(canvas);
        return texts;
    }
}
