/*
 * Lays out, draws and hit-tests a translucent bar holding a text label and up to two action
 * buttons. setBounds and every action setter rerun layout, so the button rectangles match the
 * current bounds and labels. Both draw and onTouch read those rectangles. A button exists only
 * while its label is non-null, and init should run before draw so that padding scales with screen
 * density.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

// The bar along the bottom of the scanner: the panel text on the left, up to two action buttons
// on the right (action 2 rightmost). A tap on a button reports its id.
class ActionPanel {

    interface ActionPanelListener {
        void onActionPressed(int actionId);
    }

    private ActionPanelListener listener = null;
    private String text = null;
    private String action1Text = null;
    private String action2Text = null;
    private int action1Id = 0;
    private int action2Id = 0;
    /**
     * Pixels per density unit; stays 1 until init reads the display metrics.
     */
    private float density = 1.0f;

    private final Rect bounds = new Rect();
    private final Rect button1 = new Rect();
    private final Rect button2 = new Rect();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    void init(Activity activity) {
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    void setListener(ActionPanelListener listener) {
        this.listener = listener;
    }

    /**
     * No layout is needed here, because the label text does not affect the button rectangles.
     */
    void setText(String text) {
        this.text = text;
    }

    void setAction1(String text, int id) {
        this.action1Text = text;
        this.action1Id = id;
        layout();
    }

    void setAction2(String text, int id) {
        this.action2Text = text;
        this.action2Id = id;
        layout();
    }

    void setBounds(Rect rect) {
        this.bounds.set(rect);
        layout();
    }

    int getHeight() {
        return this.bounds.height();
    }

    // Each button is a quarter of the panel wide.
    private void layout() {
        // Example: an 800-pixel-wide panel gives 200-pixel buttons. With both actions, button2
        // spans 600–800 and button1 400–600. With only action1 set, button1 takes 600–800.
        int width = this.bounds.width() / 4;
        int right = this.bounds.right;
        // Emptied first, so passing null text to a setAction method removes that button and its
        // hit area.
        this.button2.setEmpty();
        if (this.action2Text != null) {
            this.button2.set(right - width, this.bounds.top, right, this.bounds.bottom);
            right -= width;
        }
        this.button1.setEmpty();
        if (this.action1Text != null) {
            this.button1.set(right - width, this.bounds.top, right, this.bounds.bottom);
        }
    }

    void draw(Canvas canvas) {
        // Nothing is drawn until setBounds gives a non-empty area.
        if (this.bounds.isEmpty()) return;
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(0x99000000);
        canvas.drawRect(this.bounds, this.paint);

        float pad = 8 * this.density;
        // The label and the buttons all use a text size of one third of the panel height.
        this.paint.setTextSize(this.bounds.height() / 3.0f);
        // ascent is negative and descent positive, so subtracting their average puts the vertical
        // middle of the glyphs on the panel's centre line.
        float baseY = this.bounds.exactCenterY() - (this.paint.ascent() + this.paint.descent()) / 2;
        this.paint.setColor(Color.WHITE);
        if (this.text != null) {
            canvas.drawText(this.text, this.bounds.left + pad, baseY, this.paint);
        }
        drawButton(canvas, this.button1, this.action1Text, pad, baseY);
        drawButton(canvas, this.button2, this.action2Text, pad, baseY);
    }

    private void drawButton(Canvas canvas, Rect button, String label, float pad, float baseY) {
        if (label == null) return;
        this.paint.setColor(0xFF1485F4);
        // The fill is inset by half the padding on every side, so two neighbouring buttons are
        // separated by one full pad.
        canvas.drawRect(button.left + pad / 2, button.top + pad / 2, button.right - pad / 2,
                button.bottom - pad / 2, this.paint);
        this.paint.setColor(Color.WHITE);
        float w = this.paint.measureText(label);
        // Labels are centred horizontally in their button and share the panel's baseline.
        canvas.drawText(label, button.exactCenterX() - w / 2, baseY, this.paint);
    }

    // Consumes touches on a button; the one that lifts the finger there presses it.
    boolean onTouch(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int id;
        // Coordinates are used exactly as the event gives them, with no offset added.
        if (this.button1.contains(x, y)) {
            id = this.action1Id;
        } else if (this.button2.contains(x, y)) {
            id = this.action2Id;
        } else {
            return false;
        }
        // Every action inside a button is consumed, including down and move, but only ACTION_UP
        // reaches the listener; without a listener the touch is still consumed.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && this.listener != null) {
            this.listener.onActionPressed(id);
        }
        return true;
    }
}
