/*
 * Draws a row of square, selectable items inside a given rectangle and turns touches into
 * selection changes reported to a SelectionListener. setArea sizes the items to fit the rectangle.
 * draw and indexAt then both lay the items out left to right from area.left at that size, so
 * drawing and hit testing agree. onTouchEvent remembers which item a finger went down on and
 * selects it only if the finger lifts over the same item. It calls onPressChanged whenever the
 * pressed highlight changes, so the host can redraw.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

public class SegmentedSelector {

    public interface SelectionListener {
        void onItemSelected(int position);
        void onPressChanged();
    }

    private Rect area = new Rect();
    private Rect itemRect = new Rect();
    private TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fixed at three; setArea divides the area's width by it.
     */
    private int itemCount = 3;
    private int itemSize = 1;
    private int itemPadding = 1;
    private int selectedIndex = 0;
    /**
     * -1 means no item is held down.
     */
    private int pressedIndex = -1;
    /**
     * Set only on ACTION_DOWN, true when the press began inside the area; it becomes the return
     * value for events other than cancel and up.
     */
    private boolean pressed = false;
    private SelectionListener listener = null;

    /**
     * Paints a dark square behind the item when it is pressed or selected, then an inner square
     * inset by itemPadding on each side, filled and then outlined.
     */
    private void drawItem(Canvas canvas,int left,int top,int index) {
        int size;

        if(pressedIndex == index) {
            itemRect.set(left,top,left + itemSize,top + itemSize);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(0xff5e5e5e);
            canvas.drawRect(itemRect,paint);
        }

        size = itemSize - itemPadding * 2;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        if(index == selectedIndex) {
            itemRect.set(left,top,left + itemSize,top + itemSize);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(0xff5e5e5e);
            canvas.drawRect(itemRect,paint);
            paint.setColor(0xffbc5d1c);
        } else
            paint.setColor(0xffdddfde);

        // The fill color used for the inner square is the one this switch sets, chosen by index
        // alone.
        switch(index) {
            case 0:
                paint.setColor(Color.WHITE);
                break;

            case 1:
                paint.setColor(0xfff3b848);
                break;

            case 2:
                paint.setColor(0xffb3172a);
                break;

            default:
                paint.setColor(0xffdddfde);
                break;
        }

        itemRect.set(left + itemPadding,top + itemPadding,left + size + itemPadding,top + size + itemPadding);
        canvas.drawRect(itemRect,paint);
        paint.setColor(0xff5e5e5e);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(itemRect,paint);
    }

    /**
     * Only x is tested: items are walked from area.left in steps of itemSize, and the first whose
     * right edge is at or past x wins. With area.left 0 and itemSize 80, x 100 gives 1, while x
     * 250 gives -1 with three items.
     */
    protected int indexAt(int x,int y) {
        int left,i;

        left = area.left;

        for(i = 0;i < itemCount;++i) {
            if(x <= left + itemSize)
                return  i;

            left += itemSize;
        }

        return -1;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void draw(Canvas canvas) {

        try {
            int i,save,left,top;

            save = canvas.save();
            canvas.clipRect(area);
            left = area.left;

            // Centers the items vertically when the area is taller than itemSize.
            top = area.top + (area.height() - itemSize) / 2;

            for(i = 0;i < itemCount;++i) {
                drawItem(canvas,left,top,i);
                left += itemSize;
            }

            canvas.restoreToCount(save);
        } catch (Throwable th) {
            //nothing
        }
    }

    /**
     * Items are square, so itemSize is the width share capped by the height; a 300 by 80 area
     * gives 100, capped to 80, then padding 8 and an inner square of 64.
     */
    public void setArea(Rect area) {
        int max;

        this.area.set(area);
        max = this.area.height();
        itemSize = this.area.width() / itemCount;

        if(max < itemSize)
            itemSize = max;

        itemPadding = itemSize / 10;
        paint.setTextSize(itemSize / 2);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true for cancel and for a handled up, false for an up with no pressed item, and
     * otherwise whether the gesture began inside the area, letting the caller keep consuming only
     * gestures that started here.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action,x,y;

        try {
            action = event.getActionMasked();
            x = (int)event.getX();
            y = (int)event.getY();

            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    pressedIndex = -1;
                    pressed = false;

                    if(area.contains(x,y)) {
                        // indexAt gives -1 for a point inside the area but right of the last item;
                        // pressed is still true then, but the later up returns false.
                        pressedIndex = indexAt(x,y);
                        pressed = true;
                        if(listener != null)
                            listener.onPressChanged();
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                    pressedIndex = -1;

                    if(listener != null)
                        listener.onPressChanged();

                    return true;

                case MotionEvent.ACTION_UP:
                    if(pressedIndex < 0)
                        return false;

                    // A release counts as a selection only over the item first pressed, so sliding
                    // off before lifting selects nothing.
                    if(area.contains(x,y) && indexAt(x,y) == pressedIndex) {
                        selectedIndex = pressedIndex;

                        if(listener != null)
                            listener.onItemSelected(selectedIndex);
                    }

                    pressedIndex = -1;

                    if(listener != null)
                        listener.onPressChanged();

                    return true;
                default:
                    break;
            }

            return pressed;

        } catch(Throwable th) {
        }

        // Reached only after an exception was swallowed.
        return true;
    }
}
