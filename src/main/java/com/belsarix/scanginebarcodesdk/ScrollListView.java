/*
 * Draws a list of items onto a Canvas within bounds and turns MotionEvents into press, click, long
 * press, drag scrolling, fling and scroll-bar thumb dragging. initSizes, setBounds and setAdapter
 * fix row height, column widths and scroll range. onTouchEvent tries the thumb handler before the
 * list handler, and both move scrollOffset through setScrollOffset, which clamps it and asks the
 * listener to redraw via onChanged. Fling, long-press and hide timers run their tasks on their own
 * threads through synchronized methods, so they share this object's monitor with draw and
 * onTouchEvent. Selection maps row index to item code.
 */
package com.belsarix.scanginebarcodesdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

// scrollable list of items with selection and scroll bar
public class ScrollListView {

    /**
     * Rows are read by position, so indices here and in selectedItems follow the adapter's current
     * sort order.
     */
    protected Inventory adapter = null;
    protected Rect bounds = new Rect();

    protected Paint fillPaint = new Paint();
    protected Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected Rect cellRect = new Rect();
    protected Rect textBounds = new Rect();
    protected RectF cellRectF = new RectF();
    protected int padding = 2;                  // inner padding left/right
    protected int bottomPadding = 2;            // extra spacing after the last item
    protected int screenHeight = 100;           // screen height
    protected int itemHeight = 30;              // height of each item

    /**
     * Widths in px of the row-number, label and count columns, recomputed by updateColumnWidths
     * from bounds and itemHeight. textSize is the label's nominal size in px, which drawItem
     * shrinks from and restores to.
     */
    protected int indexWidth = 1;
    protected int textWidth = 1;
    protected int rightWidth = 1;
    protected float textSize = 12;
    /**
     * Display density set by initSizes; ptToPx depends on it.
     */
    protected float density = 1;

    protected int scrollOffset = 0;             // offset of content
    protected int maxScroll = 0;                // maximum offset
    protected VelocityTracker velocityTracker = null;
    protected Scroller scroller = null;
    protected boolean scrolling = false;        // if list is scrolled
    /**
     * Distance in px a finger must move before a press turns into scrolling.
     */
    protected int touchSlop = 20;
    /**
     * Offset and finger position captured at touch-down; the drag offset is startScrollOffset +
     * downY - currentY.
     */
    protected int startScrollOffset = 0;
    /**
     * Cap in px per second passed to VelocityTracker; updateScrollRange raises it with the item
     * count.
     */
    protected float maxVelocity = 10;
    /**
     * Last measured finger velocity, negated to match the offset direction; used to start a fling
     * when the finger lifts.
     */
    protected int flingVelocity = 0;
    protected int downX = 0;
    protected int downY = 0;
    protected boolean tracking = false;           // touch event tracking flag
    /**
     * Pointer whose movement drives scrolling. It switches when that finger lifts, or when another
     * finger lands while scrolling.
     */
    protected int activePointerId = 0;

    // timers; their tasks take turns with touch and drawing on this list's lock
    private Timer flingTimer = null;
    private Timer pressTimer = null;
    private Timer hideTimer = null;

    // colors
    protected int backgroundColor = 0xff101010;
    protected int textColor = 0xffdddfde;
    protected int selectedColor = 0xaaf3b848;
    protected int focusColor = 0x22ffffff;

    /**
     * Row highlighted as pressed, or -1 for none. It is not range-checked against the item count.
     */
    private int pressedIndex = -1;              // pressed item index
    private int pendingIndex = -1;

    // scroll bar
    private int thumbHeight = 20;
    private int scrollbarWidth = 20;
    private int scrollbarTouchWidth = 20;
    private boolean scrollbarVisible = false;
    private boolean thumbDragging = false;
    private int thumbOffset = 0;                   // pointer y minus thumb top when dragging

    /**
     * Set by a long press so the following release is not treated as a click; reset on each
     * touch-down.
     */
    private boolean longPressed = false;

    private SelectionListener listener = null;

    // list of selected items
    private HashMap<Integer, String> selectedItems = new HashMap<>();
    /**
     * Elapsed-realtime ms of the previous press, used by onPress to classify the gap between taps.
     */
    protected long lastTouchTime = 0;

    public ScrollListView() {
        selectedItems.clear();
    }

    // single item drawing
    private void drawItem(Canvas cnv, ListItem item, int left, int top, int position) {

        // Draws one row at (left, top): a pressed or selected background, the 1-based row number
        // centered in its column, the label shrunk or clipped to textWidth, and the count
        // right-aligned. The row width spans all three columns but excludes padding.
        int totalWidth = indexWidth + textWidth + rightWidth;
        int textLeft;

        // pressed item?
        if (pressedIndex == position) {

            // focus color
            fillPaint.setColor(focusColor);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            cellRect.top = top;
            cellRect.bottom = top + itemHeight;
            cellRect.left = left;
            cellRect.right = left + totalWidth;
            // Pressed rows get a full-height rounded rect whose corner radius is a tenth of the
            // row height.
            int d = itemHeight / 10;
            cellRectF.set(cellRect);
            cnv.drawRoundRect(cellRectF, d, d, fillPaint);

        } else if (isSelected(position)) {

            // selected item
            fillPaint.setColor(selectedColor);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Selected rows are inset by d above and below. With itemHeight 50, d is 5 and the
            // fill runs from top+5 to top+45, so adjacent selected rows show a gap.
            int d = itemHeight / 10;
            cellRect.top = top + d;
            cellRect.bottom = top + itemHeight - d;
            cellRect.left = left;
            cellRect.right = left + totalWidth;
            d = itemHeight / 10;
            cellRectF.set(cellRect);
            cnv.drawRoundRect(cellRectF, d, d, fillPaint);

        }

        String lbl = item.name;
        String cnt = "" + item.count;
        String num = "" + (position + 1);

        // paint number
        textPaint.getTextBounds(num, 0, num.length(), textBounds);
        // This baseline centers the glyph box vertically: itemHeight 50 and text height 14 give 50
        // - 18 = 32 px below the row top. The label and count reuse this value measured from the
        // number.
        int textBottom = itemHeight - (itemHeight - textBounds.height()) / 2;
        textLeft = left + (indexWidth - textBounds.width()) / 2;
        cnv.drawText(num, textLeft, top + textBottom, textPaint);

        textLeft = left + indexWidth;

        // paint label
        boolean ellipsized = false;
        boolean adjustedSize = false;

        // shrink text size if it is wider than textWidth; clip when the minimum size is passed
        textPaint.getTextBounds(lbl, 0, lbl.length(), textBounds);
        float fSize = textPaint.getTextSize();
        if (textBounds.width() > textWidth) {
            adjustedSize = true;
            // Each step multiplies the size by 0.9. With textSize 20 the minimum is 12, and the
            // sizes go 18, 16.2, 14.58, 13.12, 11.81. Reaching 11.81 without fitting sets
            // ellipsized, so the label is drawn at that size and clipped.
            fSize = (float) (fSize * 0.9);
            textPaint.setTextSize(fSize);
            textPaint.getTextBounds(lbl, 0, lbl.length(), textBounds);
            float minSize = textSize * 0.6f;
            do {
                if (textBounds.width() <= textWidth) break;
                fSize = (float) (fSize * 0.9);
                textPaint.setTextSize(fSize);
                textPaint.getTextBounds(lbl, 0, lbl.length(), textBounds);
                ellipsized = fSize < minSize;
            } while (!ellipsized);
        }

        // if text must be clipped
        if (ellipsized) {
            int save = cnv.save();
            // textBounds is reused as the clip rectangle: the label column from one px left of the
            // text to textWidth past it, over the full row height.
            textBounds.left = textLeft - 1;
            textBounds.right = textBounds.left + textWidth;
            textBounds.top = top;
            textBounds.bottom = top + itemHeight;
            cnv.clipRect(textBounds);
            cnv.drawText(lbl, textLeft, top + textBottom, textPaint);
            cnv.restoreToCount(save);
        } else {
            cnv.drawText(lbl, textLeft, top + textBottom, textPaint);
        }

        // reset the text size back (see above resizing by ellipsize)
        if (adjustedSize) {
            // textPaint is shared by all rows, so the shrunken size must not leak into the count
            // or the next row.
            textPaint.setTextSize(textSize);
        }

        // paint count
        textLeft += textWidth;
        textPaint.getTextBounds(cnt, 0, cnt.length(), textBounds);
        // Right-aligns the count with a margin of a tenth of the column: rightWidth 50 and text
        // width 20 give off 5 and x = column left + 25.
        int off = rightWidth / 10;
        cnv.drawText(cnt, textLeft + (rightWidth - textBounds.width() - off), top + textBottom, textPaint);
    }

    /**
     * Selection keys are row positions, so they point at other rows once rows move. setAdapter,
     * sortByName and sortByCount clear the selection, and deleteSelectedItems works from the
     * stored codes.
     */
    private boolean isSelected(int index) {
        if (selectedItems.containsKey(index) == true) {
            return true;
        }
        return false;
    }

    // notify listener about a click on the item at index
    private void dispatchItemClick(int index) {

        // onPress does not bound the row index, so the index and the adapter are checked here
        // before an item reaches the listener.
        if (adapter == null)
            return;

        if (index < 0)
            return;

        if (index >= adapter.size())
            return;

        if (listener == null)
            return;

        // get item
        ListItem item = adapter.getItemAt(index);
        if (item == null) {
            return;
        }
        listener.onItemClick(item);
    }

    // select/unselect item in selectedItems map
    private void toggleSelection(int index) {

        if (adapter == null) {
            return;
        }

        try {
            // oldSize detects entering and leaving selection mode: the first added row reports
            // true, and removing the last row reports false.
            int oldSize = selectedItems.size();
            if (index < 0)
                return;

            if (index >= adapter.size())
                return;

            if (selectedItems.containsKey(index) == true) {
                // remove from selection
                selectedItems.remove(index);

                if (oldSize == 1 && selectedItems.size() == 0) {
                    if (listener != null) {
                        listener.onSelectionModeChanged(false);
                    }
                }
            } else {
                // add to selection
                ListItem item = adapter.getItemAt(index);
                if (item == null) {
                    return;
                }
                // The code is stored so that deleteSelectedItems can remove rows without relying
                // on positions.
                selectedItems.put(index, item.code);

                if (oldSize == 0) {
                    if (listener != null) {
                        listener.onSelectionModeChanged(true);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // switch tracking to the remaining pointer
    private void handlePointerUp(MotionEvent ev) {

        // check for pointer removal
        int pointerIndex = ev.getActionIndex();
        int pointerId = ev.getPointerId(pointerIndex);
        // Only the tracked finger's lift matters. Tracking then moves to the other of the first
        // two pointers, and downX, downY and startScrollOffset are rebased so the drag continues
        // from the current offset without a jump. Clearing the tracker drops the lifted finger's
        // samples from the fling velocity.
        if (pointerId == activePointerId) {

            // Only use secondary pointer
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            downX = (int) ev.getX(newPointerIndex);
            downY = (int) ev.getY(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
            startScrollOffset = scrollOffset;
            if (velocityTracker != null) velocityTracker.clear();
        }
    }

    // start scrollbar hide timer
    private void scheduleScrollbarHide() {
        try {
            // Any pending hide is replaced. Near the top (offset at most itemHeight/5, e.g. 10 px
            // for 50 px rows) the bar hides after 900 ms, otherwise after 3 s. The task is
            // periodic, but hideScrollbar cancels the timer on its first run.
            cancelHideTimer();

            hideTimer = new Timer(true);
            ScrollbarHideTask task = new ScrollbarHideTask();
            if (scrollOffset <= itemHeight / 5) {
                hideTimer.schedule(task, 900, 900);
            } else {
                hideTimer.schedule(task, 3000, 3000);
            }
        } catch (Throwable t) {

        }
    }

    // start (long)press timer
    private void schedulePressTimer() {

        // Fires once after 850 ms, because onPressTimeout cancels this timer before handling the
        // long press. Daemon timers do not keep the process alive.
        cancelPressTimer();
        pressTimer = new Timer(true);
        LongPressTask task = new LongPressTask();
        pressTimer.schedule(task, 850, 850);
    }

    // start fling timer
    private void scheduleFling() {

        // Steps the Scroller every 15 ms, starting at once (about 66 steps a second), until
        // updateFling stops it.
        cancelFlingTimer();

        flingTimer = new Timer(true);
        FlingTask task = new FlingTask();
        flingTimer.schedule(task, 0, 15);
    }

    /**
     * A cancelled Timer cannot schedule again, so each cancel nulls the field and the schedule
     * methods build a new Timer. purge drops the cancelled tasks.
     */
    private void cancelHideTimer() {
        if (hideTimer == null) return;
        try {
            hideTimer.cancel();
            hideTimer.purge();
            hideTimer = null;
        } catch (Throwable t) {

        }
    }

    // cancel (long)press timer
    private void cancelPressTimer() {

        if (pressTimer == null) return;
        try {
            pressTimer.cancel();
            pressTimer.purge();
            pressTimer = null;
        } catch (Throwable t) {
        }
    }

    private void cancelFlingTimer() {

        if (flingTimer == null) return;
        flingTimer.cancel();
        flingTimer.purge();
        flingTimer = null;
    }

    protected float ptToPx(float pt) {

        // Converts points (1/72 inch) to px on a 160-dpi baseline scaled by density: 10 pt at
        // density 2 is 10 * 160 / 72 * 2 ≈ 44.4 px.
        float dpi = 160;
        return pt * dpi / 72 * density;
    }

    public void clearSelection() {
        try {
            // Reports leaving selection mode even when nothing was selected.
            selectedItems.clear();
            if (listener != null) {
                listener.onSelectionModeChanged(false);
            }
        } catch (Throwable t) {

        }
    }

    // set scroll offset
    public void setScrollOffset(int offset) {

        // With maxScroll 300, a request of 350 sets 300. Repeating the request is silent because
        // the offset did not change, so fling steps held at an end do not trigger redraws.
        int oldOffset = scrollOffset;
        scrollOffset = offset;
        if (scrollOffset < 0) scrollOffset = 0;
        if (scrollOffset > maxScroll)
            scrollOffset = maxScroll;

        if (oldOffset == scrollOffset) return;

        if (listener != null) {
            listener.onChanged();
        }
    }

    // mark the item under the given point as pressed
    protected void onPress(int x, int y) {

        // Maps a view point to a row as drawItems draws them: offset 130 and itemHeight 50 put
        // row 2 at bounds.top + padding - 30 to + 20, so y = bounds.top + padding gives row 2. The
        // index is not checked against the item count, so users of pressedIndex range-check it.
        long timeStamp = SystemClock.elapsedRealtime();

        // compute pressed item index
        y += scrollOffset;
        y -= bounds.top + padding;
        x -= bounds.left;
        // Points above or left of the content leave pressedIndex as it was; touch-down has already
        // set it to -1.
        if (y < 0) return;
        if (x < 0) return;
        if (adapter == null) return;

        // check doubletap
        int tapType = 0;
        // Classifies the gap since the previous press: under 400 ms gives -1, exactly 400 ms gives
        // 0, and longer gives +1.
        long timeDiff = timeStamp - lastTouchTime;
        if (timeDiff < 400) {
            tapType = -1;
        } else {
            if (timeDiff == 400) {
                tapType = 0;
            } else {
                tapType = +1;
            }
        }

        lastTouchTime = timeStamp;

        int count = adapter.size();
        pressedIndex = y / itemHeight;
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * density must be set before any ptToPx call here. Ends by recomputing columns and scroll
     * range, which depend on itemHeight.
     */
    public void initSizes(Context ctxt) {

        DisplayMetrics displMetrics = ctxt.getResources().getDisplayMetrics();
        density = displMetrics.density;

        padding = (int) ptToPx(3);
        bottomPadding = (int) ptToPx(10);

        // screenHeight later scales the fling velocity cap.
        screenHeight = displMetrics.heightPixels;
        int width = displMetrics.widthPixels;
        int minSize = displMetrics.widthPixels;
        if (minSize > displMetrics.heightPixels) minSize = displMetrics.heightPixels;
        int space_inc = 0;
        // Rows are a little smaller on screens whose short side is at most 200 pt. At density 2 on
        // a larger screen, space_inc is ptToPx(8.5) = 37, giving itemHeight 96 and textSize about
        // 31.1 px.
        if (minSize <= (int) ptToPx(200)) {
            space_inc = (int) ptToPx(7.5f);
        } else {
            space_inc = (int) ptToPx(8.5f);
        }


        // scroll bar sizes
        thumbHeight = (int) ptToPx(26f);
        scrollbarWidth = (int) ptToPx(6f);
        scrollbarTouchWidth = (int) ptToPx(16f);

        // set item height
        itemHeight = (int) (space_inc * 2.6);

        textSize = space_inc * 8.4f / 10f;

        // set touch slop
        touchSlop = (int) ptToPx(10);

        // set velocities
        maxVelocity = screenHeight * 3;

        // allocate scroller
        scroller = new Scroller(ctxt);

        // update sizes and scrolling
        updateColumnWidths();
        // This also replaces the screenHeight * 3 velocity cap with a factor chosen by item count.
        updateScrollRange();
    }

    /**
     * Synchronized so timer threads cannot change the offset, pressed row or scroll-bar state in
     * the middle of a frame.
     */
    public synchronized void draw(Canvas cnv) {

        if (cnv == null) return;
        try {

            // clear background
            drawBackground(cnv);

            // draw grid
            int save = cnv.save();
            // Rows are drawn under a clip to bounds so the partly hidden first and last rows do
            // not spill outside; the clip is restored before the scroll bar is drawn.
            cnv.clipRect(bounds);
            drawItems(cnv);
            cnv.restoreToCount(save);
            if (scrollbarVisible == true) {
                drawScrollbar(cnv);
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void setBounds(Rect bnds) {
        // Column widths and scroll range both depend on the size of bounds, so they are recomputed
        // on every change.
        bounds.set(bnds);

        updateColumnWidths();

        updateScrollRange();
    }

    public void setAdapter(Inventory adap) {

        // Selection indices belong to the previous data, so they are dropped, and the new adapter
        // is sorted by name. maxScroll is set only by updateScrollRange, which runs from
        // initSizes, setBounds and deleteSelectedItems.
        adapter = adap;
        selectedItems.clear();
        if (adapter != null) {
            adapter.sortByName();
        }
    }

    public void setListener(SelectionListener l) {
        listener = l;
    }

    // hide scrollbar
    protected synchronized void hideScrollbar(boolean redraw) {
        try {
            // Hiding also ends any thumb drag, so a drag cannot continue on an invisible bar.
            thumbDragging = false;

            cancelHideTimer();

            scrollbarVisible = false;
            if (redraw == true) {
                if (listener != null) {
                    listener.onChanged();
                }
            }
        } catch (Throwable t) {

        }
    }

    public synchronized boolean onTouchEvent(MotionEvent ev) {

        try {
            // handle scrollbar
            if (scrollbarVisible) {
                // The thumb handler goes first and consumes events only while the thumb is being
                // dragged; everything else falls through to the list. An exception reports the
                // event as consumed.
                if (handleScrollbarTouch(ev)) {
                    return true;
                }
            }

            // handle list touch
            if (handleListTouch(ev)) {
                return true;
            }

            return false;

        } catch (Throwable t) {
            return true;
        }
    }

    void release() {
        // After this, drawing and touches find no data and notify no one.
        listener = null;
        adapter = null;
    }

    protected void drawBackground(Canvas cnv) {

        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(backgroundColor);
        cnv.drawRect(bounds, fillPaint);
    }

    // touch handling for the list area: press, scroll, fling, click
    public boolean handleListTouch(MotionEvent ev) {

        // The tracker is obtained lazily and fed every event, including the one that starts a
        // gesture; it is recycled on up and cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        int action = ev.getActionMasked();
        int x = (int) ev.getX();
        int y = (int) ev.getY();


        switch (action) {

            // touch down
            case MotionEvent.ACTION_DOWN: {

                longPressed = false;

                // cancel pressing
                pressedIndex = -1;
                pendingIndex = -1;

                // stop scrolling
                scrolling = false;
                tracking = false;

                // check if click within bounds
                if (bounds.contains(x, y)) {

                    // cancel fling
                    stopFling();

                    // save last coordinates
                    tracking = true;
                    downX = x;
                    downY = y;
                    activePointerId = ev.getPointerId(ev.getActionIndex());
                    startScrollOffset = scrollOffset;
                    // Touching during a fling stops it and highlights the row under the finger.
                    // The long-press timer starts only when there is data.
                    onPress(downX, downY);

                    // start pressing timer
                    if (adapter != null) {
                        schedulePressTimer();
                    }
                }

                break;
            }


            // handle move
            case MotionEvent.ACTION_MOVE: {

                // check if tracking was canceled
                if (tracking == false) return false;

                // moves follow the tracked finger, which need not be the first one
                int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex < 0) break;
                x = (int) ev.getX(pointerIndex);
                y = (int) ev.getY(pointerIndex);

                // get diffs
                int dx = x - downX;
                if (dx < 0) dx = -dx;
                int dy = y - downY;
                if (dy < 0) dy = -dy;

                // check if moving
                if (dy > touchSlop) {

                    // stop tracking, stop pressing, start scrolling
                    cancelPressTimer();
                    scrolling = true;
                    pressedIndex = -1;
                    pendingIndex = -1;
                    // The bar appears only when maxScroll exceeds two-thirds of the view width and
                    // the list is off the top: with width 600, maxScroll must exceed 400.
                    int left = bounds.width() * 2;
                    left = left / 3;
                    if (maxScroll > left) {
                        if (scrollOffset > 0) {
                            cancelHideTimer();
                            scrollbarVisible = true;
                        }
                    }

                } else if (dx > touchSlop) {
                    // stop tracking, stop pressing, start scrolling
                    cancelPressTimer();
                    // Horizontal movement also cancels the press and starts vertical scrolling,
                    // but it does not show the bar.
                    scrolling = true;
                    pressedIndex = -1;
                    pendingIndex = -1;
                }

                // update position
                if (scrolling) {
                    // Velocity is in px per second, capped at maxVelocity. It is negated because a
                    // finger moving up (negative y velocity) raises the offset.
                    velocityTracker.computeCurrentVelocity(1000, maxVelocity);

                    flingVelocity = (int) velocityTracker.getYVelocity(activePointerId);

                    flingVelocity = -flingVelocity;

                    // Once scrolling starts, it continues for the rest of the gesture even within
                    // the slop. Offset 50 with the finger 100 px above its down point gives 150.
                    int offset = startScrollOffset + downY - y;
                    setScrollOffset(offset);
                }
                break;
            }

            // touch up
            case MotionEvent.ACTION_UP: {

                cancelPressTimer();

                if (scrollbarVisible == true) {
                    scheduleScrollbarHide();
                }

                // The pressed row is read before it is cleared, so the click check below can
                // compare it with the row under the down point.
                int savedIndex = pressedIndex;
                if (savedIndex < 0) {
                    savedIndex = pendingIndex;
                }
                pressedIndex = -1;
                pendingIndex = -1;
                if (listener != null) {
                    listener.onChanged();            // redraw ?
                }

                if (tracking == false) return false;

                boolean isClick = false;

                if (scrolling == true) {

                    // The final position is applied first, and the fling starts from it using the
                    // velocity from the last move.
                    int offset = startScrollOffset + downY - y;
                    setScrollOffset(offset);
                    startFling();

                } else {
                    // A click only when no fling timer is running.
                    isClick = flingTimer == null;
                    // not scrolling
                    stopFling();
                }

                scrolling = false;

                // recycle velocity tracker
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // handle click
                if (isClick && longPressed == false) {

                    // Recomputes the row from the down point, which must equal savedIndex. A
                    // cleared press leaves savedIndex at -1, which no row index matches, and the
                    // handlers below also reject -1.
                    onPress(downX, downY);                      // set pressed index if needed

                    // check if pressed index was not cancelled
                    if (savedIndex == pressedIndex) {

                        // While a selection exists, taps toggle rows instead of opening them.
                        if (adapter != null && selectedItems.size() > 0) {
                            toggleSelection(savedIndex);
                        } else {
                            dispatchItemClick(savedIndex);
                        }
                    }

                    pressedIndex = -1;
                }
                return true;
            }

            // touch cancel
            case MotionEvent.ACTION_CANCEL: {

                cancelPressTimer();

                if (scrollbarVisible == true) {
                    scheduleScrollbarHide();
                }

                pressedIndex = -1;
                pendingIndex = -1;
                if (listener != null) {
                    listener.onChanged();
                }

                if (tracking == false) return false;

                tracking = false;
                scrolling = false;

                // recycle velocity tracker
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return true;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {

                if (tracking == false) return false;

                if (scrolling == false) return false;

                // We have a new pointer. Lets set the this as the pointer data to track
                int pointerIndex = ev.getActionIndex();
                // A second finger takes over only while scrolling; the drag is rebased so it
                // continues from the current offset.
                downX = (int) ev.getX(pointerIndex);
                downY = (int) ev.getY(pointerIndex);
                activePointerId = ev.getPointerId(pointerIndex);
                startScrollOffset = scrollOffset;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {

                if (tracking == false) return false;

                if (scrolling == false) return false;

                handlePointerUp(ev);

                break;
            }

        }

        // While tracking, every event is reported as consumed.
        if (tracking == true) {
            return true;
        }

        return false;
    }

    // top of the scroll bar thumb for the current offset
    protected int getThumbTop() {
        // Maps the offset linearly onto a track of height bounds.height() - thumbHeight. For
        // example, top 0, height 800, thumb 58 and offset 500 of 1000 give 742 * 500 / 1000 = 371.
        // With no scroll range the thumb sits at the top.
        if (maxScroll <= 0) return bounds.top;
        return bounds.top + (bounds.height() - thumbHeight) * scrollOffset / maxScroll;
    }


    // draw the visible items
    protected void drawItems(Canvas cnv) {
        ListItem item;

        // check for adapter
        if (adapter == null) {
            return;
        }

        // get items count
        int count = adapter.size();

        // compute top position and top index
        int top = scrollOffset;
        // The first visible row is offset / itemHeight, and its top lies above the view by the
        // remainder. Offset 130, itemHeight 50, bounds.top 0 and padding 8 put row 2 at 8 - 130 +
        // 100 = -22. Rows are drawn until one would start at or below bounds.bottom or the items
        // run out.
        int topIndex = top / itemHeight;
        int left = bounds.left + padding;
        top = bounds.top + padding - top + topIndex * itemHeight;

        // loop on all items
        int maxTop = bounds.bottom;
        while ((top < maxTop) && (topIndex < count)) {

            item = adapter.getItemAt(topIndex);
            drawItem(cnv, item, left, top, topIndex);
            topIndex++;
            top += itemHeight;
        }
    }


    // touch handling for dragging the scroll bar thumb
    public boolean handleScrollbarTouch(MotionEvent ev) {

        if (scrollbarVisible == false) {
            return false;
        }

        int action = ev.getActionMasked();
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (action) {

            case MotionEvent.ACTION_DOWN: {
                thumbDragging = false;      // cancel dragging

                // check if click within bounds
                if (bounds.contains(x, y)) {

                    // check if thumb is clicked (x)
                    if (x >= (bounds.right - scrollbarTouchWidth)) {

                        // check if thumb is clicked (y)
                        int top = getThumbTop();
                        if ((y >= top) && (y < (top + thumbHeight))) {
                            cancelHideTimer();
                            thumbDragging = true;
                            stopFling();
                            // thumbOffset keeps the grab point under the finger while dragging.
                            thumbOffset = y - top;
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                if (thumbDragging == false) break;

                // Inverse of getThumbTop: thumb top 371 on a 742 px track with maxScroll 1000
                // gives offset 500. The h > 0 check avoids dividing by zero when bounds are no
                // taller than the thumb.
                int h = bounds.height() - thumbHeight;
                if (h > 0) {
                    setScrollOffset((y - thumbOffset - bounds.top) * maxScroll / h);
                }
                break;
            }


            case MotionEvent.ACTION_POINTER_DOWN: {

                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                break;
            }


            // touch up
            case MotionEvent.ACTION_UP: {
                // Every release restarts the hide timer. A release without a thumb drag returns
                // false, so the list handler still sees it.
                scheduleScrollbarHide();

                if (thumbDragging == false) return false;

                int h = bounds.height() - thumbHeight;
                if (h > 0) {
                    setScrollOffset((y - thumbOffset - bounds.top) * maxScroll / h);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                scheduleScrollbarHide();
                if (thumbDragging == false) return false;
                break;
            }
        }

        // Only an active thumb drag consumes events; a press elsewhere falls through to the list.
        if (thumbDragging == true) {
            return true;
        }

        return false;
    }

    // recompute scroll range and maximum fling velocity from the item count
    protected void updateScrollRange() {

        if (adapter == null) {
            scrollOffset = 0;
            maxScroll = 0;
            return;
        }

        // The velocity cap grows with the list: 150 items use factor 6, so a fling may reach six
        // screen heights per second.
        int velocityFactor = 3;
        int count = adapter.lastIndex() + 1;
        if (count > 200) {
            velocityFactor = 10;
        } else if (count > 100) {
            velocityFactor = 6;
        } else if (count > 40) {
            velocityFactor = 5;
        } else if (count > 10) {
            velocityFactor = 4;
        }
        maxVelocity = screenHeight * velocityFactor;

        // Content height plus bottomPadding minus the visible height, plus one extra row whenever
        // any scrolling is possible. For example, 30 rows of 50 px, padding 20 and an 800 px view
        // give 720 + 50 = 770. The offset is pulled back when the list shrinks.
        maxScroll = count * itemHeight + bottomPadding - bounds.height();
        if (maxScroll < 0) maxScroll = 0;
        if (maxScroll > 0) maxScroll += itemHeight;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
    }

    protected void drawScrollbar(Canvas cnv) {

        int r = scrollbarWidth / 3;
        cellRectF.top = getThumbTop();
        cellRectF.bottom = cellRectF.top + thumbHeight;
        // The bar is inset from the right edge by 0.2 of its width: scrollbarWidth 26 gives added
        // 31 and a bar from right - 31 to right - 5. fillPaint's style was left at FILL_AND_STROKE
        // by drawBackground earlier in draw.
        int added = (int) (scrollbarWidth * 1.2f);
        cellRectF.left = bounds.right - added;
        cellRectF.right = cellRectF.left + scrollbarWidth;

        fillPaint.setColor(0x99dddfde);
        cnv.drawRoundRect(cellRectF, r, r, fillPaint);
    }

    // long press starts selection mode with the pressed item
    protected void onLongPress() {
        // Set before the checks, so the release never counts as a click after a long press,
        // whether or not a row gets selected.
        longPressed = true;

        int index = pressedIndex;
        if (index < 0) return;
        if (adapter == null) return;

        // A long press only starts selection mode; when a selection already exists it does nothing
        // more.
        if (selectedItems.size() > 0) return;

        toggleSelection(index);
        // Clearing the pressed row removes its highlight so the selected color shows.
        pressedIndex = -1;

        if (listener != null) {
            listener.onLongPress();
            listener.onChanged();
        }
    }

    protected synchronized void onPressTimeout() {
        try {
            // Runs on the press timer's thread; cancelling first keeps the periodic timer from
            // firing again.
            cancelPressTimer();
            onLongPress();
        } catch (Throwable t) {

        }
    }

    // advance the fling animation by one step
    protected synchronized void updateFling() {

        // The Scroller derives the position from elapsed time, so late timer ticks do not slow the
        // fling. Its range was limited to 0..maxScroll in startFling, and setScrollOffset clamps
        // again.
        if (scroller.isFinished()) {
            stopFling();
            return;
        }
        boolean hasMore = scroller.computeScrollOffset();
        setScrollOffset(scroller.getCurrY());
        if (hasMore == false) {
            stopFling();
        }
    }


    public void deleteSelectedItems() {

        if (adapter == null) return;

        if (selectedItems.size() <= 0) return;

        try {
            // Removes by stored code rather than position, so no removal can shift which rows the
            // remaining entries name.
            for (Map.Entry<Integer, String> entry : selectedItems.entrySet()) {
                if (entry == null) continue;

                String code = entry.getValue();
                if (code == null) continue;

                // remove code
                adapter.removeItem(code);
            }

            // Clearing reports leaving selection mode, and the scroll range shrinks with the list.
            clearSelection();
            updateScrollRange();

        } catch (Throwable t) {

        }
    }

    // split the width into index, label and count columns
    protected void updateColumnWidths() {

        int wBounds = bounds.width();
        int hBounds = bounds.height();

        // Also prepares textPaint for drawItem: size, monospace face and color.
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setColor(textColor);

        // The number and count columns are square, one row height wide, and the label takes the
        // rest. Width 1080, padding 13 and itemHeight 96 give 1080 - 26 - 192 = 862.
        indexWidth = itemHeight;
        rightWidth = itemHeight;
        textWidth = wBounds - (2 * padding) - indexWidth - rightWidth;
    }

    public void toggleSelectAll() {
        try {

            if (adapter == null) return;

            int count = adapter.size();
            // When every row is already selected this clears the selection; otherwise it adds
            // every row, keyed by position with its code.
            if (selectedItems.size() == count) {
                clearSelection();
            } else {
                for (int i = 0; i < count; i++) {
                    ListItem item = adapter.getItemAt(i);
                    if (item == null) continue;
                    selectedItems.put(i, item.code);
                }
                if (listener != null) {
                    listener.onChanged();
                }
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Clears the selection, re-sorts the adapter by count and redraws.
     */
    public void sortByCount() {

        if (adapter == null) return;
        try {
            clearSelection();
            adapter.sortByCount();
            if (listener != null) {
                listener.onChanged();
            }

        } catch (Throwable t) {

        }
    }

    public void sortByName() {

        if (adapter == null) return;
        try {
            // The selection is cleared before reordering because its keys are row positions.
            clearSelection();
            adapter.sortByName();
            if (listener != null) {
                listener.onChanged();
            }

        } catch (Throwable t) {

        }
    }

    protected void startFling() {
        // Flings vertically from the current offset with flingVelocity, bounded to 0..maxScroll;
        // the fling timer then applies each step.
        scroller.fling(0, scrollOffset, 0, flingVelocity, 0, 0, 0, maxScroll);
        scheduleFling();
    }

    protected void stopFling() {
        cancelFlingTimer();
        // Forcing the Scroller to finish makes a later updateFling stop at once.
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
    }

    /**
     * Callbacks can arrive on timer threads as well as the touch thread: fling steps, scroll-bar
     * hiding and long press all notify from their timers. onChanged asks the host to redraw.
     */
    interface SelectionListener {

        void onItemClick(ListItem item);

        void onChanged();

        void onSelectionModeChanged(boolean active);

        void onLongPress();
    }

    class ScrollbarHideTask extends TimerTask {
        @Override
        public void run() {
            // Exceptions are caught here because an uncaught one would end the Timer's thread.
            try {
                hideScrollbar(true);
            } catch (Throwable t) {

            }
        }
    }

    class LongPressTask extends TimerTask {
        @Override
        public void run() {
            try {
                onPressTimeout();
            } catch (Throwable t) {

            }
        }
    }

    class FlingTask extends TimerTask {
        @Override
        public void run() {
            try {
                updateFling();
            } catch (Throwable t) {

            }
        }
    }
}
