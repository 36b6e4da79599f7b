/*
 * Draws one of two drawables in a fixed rectangle, depending on the active flag. A finger lift
 * inside that rectangle becomes an event for the OverlayLayer. The flag changes only through
 * setActive and setInactive, so after a tap the listener sets the new state and onRedraw requests
 * the repaint.
 */
package com.belsarix.barcodescansdk;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

// A two-state button drawn over the camera (the torch). A tap reports its id to the listener.
class ColorPicker {

    private final int id;
    private Drawable drawable = null;
    private Drawable activeDrawable = null;
    private String name = null;
    private OverlayLayer listener = null;
    private final Rect bounds = new Rect();
    private boolean active = false;

    ColorPicker(int id) {
        this.id = id;
    }

    void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    void setActiveDrawable(Drawable drawable) {
        this.activeDrawable = drawable;
    }

    void setName(String name) {
        this.name = name;
    }

    void setListener(OverlayLayer listener) {
        this.listener = listener;
    }

    void setBounds(Rect rect) {
        this.bounds.set(rect);
    }

    void setActive() {
        this.active = true;
    }

    void setInactive() {
        this.active = false;
    }

    void draw(Canvas canvas) {
        // When the matching drawable is missing, nothing is drawn, for example when active is set
        // but no active drawable was given.
        Drawable d = this.active ? this.activeDrawable : this.drawable;
        if (d == null) return;
        // Bounds are applied again on every draw, because both drawables share this rectangle.
        d.setBounds(this.bounds);
        d.draw(canvas);
    }

    // offY is added to the event's y to get view coordinates. Touches inside the button are
    // consumed, and the one that lifts the finger there is the tap.
    boolean onTouch(MotionEvent event, int offY) {
        int x = (int) event.getX();
        int y = (int) event.getY() + offY;
        if (!this.bounds.contains(x, y)) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && this.listener != null) {
            // The event is sent first, so the listener can change the active state before
            // onRedraw.
            this.listener.onOverlayEvent(this.id);
            this.listener.onRedraw();
        }
        return true;
    }
}
