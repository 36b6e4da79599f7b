/*
 * Holds one rectangular on-screen control with a three-value touch state and frames the drawing
 * done by subclasses. handleTouch turns down, up and cancel events into state changes and notifies
 * a StateListener; draw wraps drawBackground and drawContent in a canvas save and restore.
 * updateBounds must be called before touches or drawing, since hit testing and text size depend on
 * bounds.
 */
package com.belsarix.scanginebarcodesdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

public class TouchItem {

    public interface StateListener {
        void onStateChanged();

        void onItemClicked(int id);

        void onTouchItemSelected(int id);
    }

    protected Rect bounds = new Rect();
    protected RectF touchArea = new RectF();
    protected Rect textBounds = new Rect();
    protected TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    protected int textColor = 0xffdddfde;
    protected int normalColor = 0xff7e9aac;
    protected int pressedColor = 0xff3b3b43;

    /**
     * 0 is normal, 1 is pressed while the pointer is down, 2 is latched after a click;
     * previousState remembers the value before the press.
     */
    protected int state = 0;
    protected int previousState = 0;
    protected int itemId = 0;
    protected boolean momentary = false;

    protected StateListener listener = null;

    /**
     * Private and not changed in this class, so a latched item clears on its next click.
     */
    private boolean resetOnRelease = true;

    protected String text = "";

    protected TouchItem(int id) {
        this.itemId = id;
    }

    public void draw(Canvas canvas) {
        try {
            final int saveCount = canvas.save();
            drawBackground(canvas);
            drawContent(canvas);
            canvas.restoreToCount(saveCount);
        } catch (Throwable e) {
        }
    }

    public void updateBounds(final Rect rect) {
        this.bounds.set(rect);
        // Text size is a third of the height, e.g. 30 for a 90-pixel item.
        final float size = ((bounds.height()) / 3f);
        textPaint.setTextSize(size);
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    protected void drawContent(Canvas canvas) {
        // Subclasses must override both draw hooks; draw swallows the exception this throws.
        throw new NullPointerException();
    }

    protected void drawBackground(Canvas canvas) {
        throw new NullPointerException();
    }

    public void setText(String string) {
        text = string;
    }

    protected boolean hitTest(final int x, final int y) {
        if (bounds.contains(x, y)) {
            return true;
        }
        return false;
    }

    public boolean handleTouch(MotionEvent event, int offY) {
        try {
            final int action = event.getActionMasked();
            final int x = (int) event.getX();
            // offY shifts the event's y into the coordinate space of bounds.
            final int y = (int) event.getY() + offY;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (hitTest(x, y)) {
                        // A down outside bounds changes nothing, so the later up or cancel sees a
                        // state other than 1 and returns false.
                        previousState = state;
                        state = 1;
                        if (listener != null) {
                            listener.onStateChanged();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (state != 1) {
                        return false;
                    }
                    state = previousState;
                    if (listener != null) {
                        listener.onStateChanged();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (state != 1) {
                        return false;
                    }
                    // A non-momentary item at 0 goes down (previous 0, state 1) and up inside to
                    // 2; the next click has previous 2 and ends at 0.
                    if (hitTest(x, y)) {
                        // Momentary items always fall back to 0 after a click. Others latch to 2,
                        // and a second click clears them while resetOnRelease is set.
                        if (momentary || (resetOnRelease && previousState != 0)) {
                            state = 0;
                        } else {
                            state = 2;
                        }
                        if (listener != null) {
                            // Listeners see onTouchItemSelected, then onItemClicked, then
                            // onStateChanged.
                            listener.onTouchItemSelected(itemId);
                            listener.onItemClicked(itemId);
                        }
                    } else {
                        // Releasing outside bounds restores the state from before the press, with
                        // no click callbacks.
                        state = previousState;
                    }
                    if (listener != null) {
                        listener.onStateChanged();                        
                    }
                    return true;
            }

            // Other actions, such as moves, report whether the item is still pressed; after a down
            // inside bounds this is true.
            return state == 1;
        } catch (Throwable e) {
            return state == 1;
        }
    }

}
