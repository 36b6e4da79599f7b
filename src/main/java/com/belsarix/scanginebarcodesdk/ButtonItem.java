/*
 * Draws a rounded-rectangle button with an optional icon in its upper part and a centred label
 * near its bottom edge, on top of the press handling it inherits. updateBounds sizes the label
 * from the height, then draw calls drawBackground and drawContent, which share one paint and one
 * bounds rectangle.
 */
package com.belsarix.scanginebarcodesdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Momentary, so every click leaves the button back in state 0. The normal fill is fully
 * transparent and the pressed fill is translucent black.
 */
public class ButtonItem extends TouchItem {

    protected float textSize = 12f;
    protected Drawable icon = null;
    protected Rect iconBounds = new Rect();

    protected ButtonItem(int id) {
        super(id);
        normalColor = 0x00ffffff;
        pressedColor = 0x66000000;
        momentary = true;
    }

    /**
     * Label size is one seventh of the height, so a 140-pixel-high button gets 20-pixel text,
     * smaller than the base class's one third.
     */
    @Override
    public void updateBounds(final Rect rect) {
        this.bounds.set(rect);
        final float size = ((bounds.height()) / 7f);
        textSize = size;
        textPaint.setTextSize(size);
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * Returns false only when there is no icon; a failure while drawing is swallowed and still
     * returns true.
     */
    protected boolean drawIcon(Canvas canvas, Drawable icon) {
        if (icon == null) {
            return false;
        }
        try {
            // Insets are derived from a fifth of the width: bounds 0,0,100,100 give offset 20 and
            // icon box 20,10,80,70, keeping the bottom 30 pixels for the label.
            final int offset = (bounds.width() / 5);
            iconBounds.left = bounds.left + offset;
            iconBounds.right = bounds.right - offset;
            iconBounds.top = bounds.top + offset / 2;
            iconBounds.bottom = bounds.bottom - (3 * offset) / 2;
            icon.setBounds(iconBounds);
            icon.draw(canvas);
        } catch (Throwable e) {

        }
        return true;
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        try {
            // The stroke width is restored after the fill because drawContent reuses the same
            // paint.
            float strokeWidth = textPaint.getStrokeWidth();
            textPaint.setStrokeWidth(2);
            // Corner radius is a twentieth of the width, e.g. 5 for a 100-pixel button.
            final float round = bounds.width() / 20f;
            touchArea.set(bounds);
            // States 1 (pressed) and 2 (latched) share the pressed fill.
            if (state == 2) {
                textPaint.setColor(pressedColor);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else if (state == 1) {
                textPaint.setColor(pressedColor);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                textPaint.setColor(normalColor);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            canvas.drawRoundRect(touchArea, round, round, textPaint);
            textPaint.setStrokeWidth(strokeWidth);
        } catch (Throwable e) {

        }
    }

    @Override
    protected void drawContent(Canvas canvas) {
        try {
            // The icon is drawn before the text checks, so it still shows when the label is null
            // or empty.
            drawIcon(canvas, icon);
            int y = bounds.bottom;
            if (text == null) {
                return;
            }
            final int length = text.length();
            if (length <= 0) {
                return;
            }
            if (state == 2) {
                textPaint.setColor(textColor);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else if (state == 1) {
                textPaint.setColor(textColor);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                textPaint.setColor(textColor);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            textPaint.getTextBounds(text, 0, length, textBounds);
            final int width = textBounds.width();
            final int boundsWidth = bounds.width();
            // Centres horizontally and puts the baseline half a text height above the bottom: left
            // 0, width 100, text 40 by 14 give x 30 and baseline at bottom minus 7.
            final int xx = bounds.left + (boundsWidth - width) / 2;
            final int yy = y - textBounds.height() / 2;
            canvas.drawText(text, xx, yy, textPaint);
        } catch (Throwable e) {

        }
    }

}
