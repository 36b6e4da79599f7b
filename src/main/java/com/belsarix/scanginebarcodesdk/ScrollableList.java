/*
 * Keeps a vertical list of labelled rows, paints them in a rounded panel, and handles drag, fling
 * and tap gestures on it. Each added entry goes into allItems, and visibleItems holds only the
 * checked ones; drawing, hit tests and the scroll range use visibleItems. Rows are itemHeight tall
 * and drawn at index × itemHeight − scrollY, with scrollTo keeping scrollY within 0..maxScroll. A
 * drag scrolls directly, a release after a drag starts a Scroller fling that a timer advances
 * every 15 ms, and a plain release selects the row under the down point.
 */
package com.belsarix.scanginebarcodesdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ScrollableList {

	public interface ScrollListener {
		public void		onInvalidate();
		public void		onItemSelected(int item_id);
	}
	/**
	 * checked decides whether the entry appears in visibleItems; new entries start out checked.
	 */
	protected class ListItem {
		protected String	label;
		protected int		itemId;
		protected boolean	checked;
		protected ListItem() {
			this.label		= "";
			this.itemId		= 0;
			this.checked	= true;
		}
	}
	
	protected Rect					bounds						= new Rect();
	protected RectF					roundBounds					= new RectF();
	protected Rect					contentRect					= new Rect();
	protected Rect					textBounds					= new Rect();

	/**
	 * Pixels of content scrolled above the top of bounds; scrollTo keeps it within 0..maxScroll.
	 */
	protected int					scrollY						= 0;
	protected int					maxScroll					= 0;
	protected int					itemHeight					= 0;
	protected float					strokeWidth					= 1.0f;
	protected Paint					paint						= new Paint(Paint.ANTI_ALIAS_FLAG);
	protected TextPaint				textPaint					= new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected int					downX						= 0;
	protected int					downY						= 0;
	protected boolean				isPressed					= false;
	protected boolean				isSwiping					= false;
	protected VelocityTracker		velocityTracker				= null;
	/**
	 * Held weakly; it stays null when the constructor receives null.
	 */
	protected WeakReference<ScrollListener>			listener	= null;
	protected boolean				isDragging					= false;
	protected int					touchSlop					= 20;
	/**
	 * scrollY at the moment the tracked pointer went down; drag positions are computed from it and
	 * downY.
	 */
	protected int	                startScrollY	            = 0;
	protected float					maxFlingVelocity			= 10;
	protected int					velocityY					= 0;
	protected int					activePointerId				= 0;
	protected Scroller				scroller					= null;
	protected boolean				isCompact					= false;
	/**
	 * Non-null only while a fling animates. ACTION_UP uses this to tell a plain tap from a tap
	 * that stops a fling.
	 */
	private Timer					flingTimer					= null;
	private ArrayList<ListItem>		allItems					= new ArrayList<ListItem>();
	private ArrayList<ListItem>		visibleItems				= new ArrayList<ListItem>();
	private int						activeIndex					= -1;
	/**
	 * Index into visibleItems of the row drawn highlighted during a press, or -1.
	 */
	private int						highlightIndex				= -1;
	protected float					density						= 1.0f;
	private int						maxItemHeight				= 24;
	

	/**
	 * Sizes stay at their defaults until init runs, and init also creates the Scroller that flings
	 * need.
	 */
	public ScrollableList(ScrollListener listener) {
		this.listener = null;
		if (listener != null) {
			this.listener = new WeakReference<ScrollListener>(listener);
		}
	}

	protected float ptToPx(float pt) {
		float dpi = 160.0f;
		// Converts with a factor of 160/72 times the display density. Example: at density 2.0, 3
		// pt gives 3 * 160 / 72 * 2 = 13.3 px.
		return pt * dpi / 72.0f * density;
	}

	/**
	 * Runs on the timer's own thread. computeScroll, onTouchEvent, draw and scrollTo are
	 * synchronized on this list, so they do not interleave.
	 */
	class FlingTask extends TimerTask {
		@Override
		public void run() {
			computeScroll();
		}		
	}

	/**
	 * Any running timer is stopped first, so only one fling timer exists at a time. The daemon
	 * timer fires at once and then every 15 ms.
	 */
	private void startFlingTimer() {
		stopFlingTimer();
		flingTimer = new Timer(true);
		FlingTask flingTask = new FlingTask();
		flingTimer.schedule(flingTask, 0, 15);
	}
	
	/**
	 * Clearing the field matters as well as cancelling, since ACTION_UP reads a null timer as no
	 * fling in progress.
	 */
	private void stopFlingTimer() {
        if (flingTimer == null) { return; }
        flingTimer.cancel();
        flingTimer.purge();
        flingTimer = null;
	}

	/**
	 * @return the visible item at the given index or null
	 */
	public 		ListItem getItem(int idx) {
		if (idx < 0) { return null; }
		try {
			if (idx >= visibleItems.size()) { return null; }
			return visibleItems.get(idx);
        } catch (Throwable e) { return null; }
	}
	
	/**
	 * Remove all entries from the list
	 */
	public void clear() {
		// Empties both lists and returns the scroll to the top with a zero range.
		try {
			allItems.clear();
			maxScroll = 0;
			scrollY = 0;
			activeIndex = -1;
			visibleItems.clear();
        } catch (Throwable e) { }
	}
	
	/**
	 * Selects the item at the tapped position
	 * @param px_x
	 * @param px_y
	 */
	protected void onItemTap(int px_x, int px_y) {
		// Check if the touch was within the listed items
		if (!bounds.contains(px_x, px_y)) { return; }
		// After subtracting bounds.top, y is the tap's offset from the top of the first row.
		int y = px_y + scrollY;
		int item_y = 0;
		y -= bounds.top;
		int num_items = visibleItems.size();
		int bottom_y = bounds.height();
		int item_spacing = this.itemHeight / 18;
		for (int i = 0; i < num_items; i += 1) {
			// Selects the first row whose bottom edge is at or below y. Example: itemHeight 37,
			// scrollY 50 and a tap 30 px below bounds.top give y 80; rows end at 37, 74 and 111,
			// so row 2 is chosen.
			if ((item_y + itemHeight) >= y) {
				this.selectItem(i);
				break;
			}
			item_y += itemHeight;
			// The search stops once rows pass the visible bottom, and a tap below the last row
			// selects nothing.
			if (item_y > (scrollY + bottom_y)) { return; }
		}
	}

	/**
	 * Sets the checked state of the specified item
	 * @param	itemId			ID of the item which should be changed
	 * @param	checked			true = show the item, false = hide it. Note that if all items
	 * 							are hidden the list will be empty.
	 */
	public void setItemChecked(int itemId, boolean checked) {
		try {
			int num_items = allItems.size();
			// Every entry with a matching id changes, so duplicate ids are toggled together.
			for(int i = 0; i < num_items; i += 1) {
				ListItem item = allItems.get(i);
				if (item == null) { continue; }
				if (item.itemId != itemId) { continue; }
				item.checked = checked;
			}
			this.refreshVisibleItems();
		} catch (Throwable e) { e.printStackTrace(); }
	}
	
	public void init(Context context) {
		density					= context.getResources().getDisplayMetrics().density;
		// Example at density 2.0: touchSlop = (int)13.3 = 13, itemHeight = (int)75.6 = 75 and
		// maxItemHeight = (int)102.2 = 102.
		touchSlop				= (int)this.ptToPx(3);
		// The cap, in pixels per second, on the velocity the drag computes for flings.
		maxFlingVelocity		= (int)this.ptToPx(1000);
		itemHeight				= (int)this.ptToPx(17.0f);
		this.maxItemHeight		= (int)this.ptToPx(23.0f);
		// Keeps itemHeight within [ptToPx(10), ptToPx(23)].
		if (this.itemHeight > this.maxItemHeight) { this.itemHeight = this.maxItemHeight; }
		int min_height = (int)this.ptToPx(10.0f);
		if (itemHeight < min_height) { itemHeight = min_height; }
		scroller				= new Scroller(context);
		textPaint.setColor(0xffdddfde);
	}
	
	public synchronized void		draw(Canvas canvas) {
		try {
			int saveCount = canvas.save();
			// Clipping hides the parts of rows that scroll past the top or bottom edge of bounds.
			canvas.clipRect(bounds);
			this.drawBackground(canvas);
			this.drawItems(canvas);
			canvas.restoreToCount(saveCount);
        } catch (Throwable e) { }
	}

	
	/**
	 * y_ofs is the row's top relative to bounds.top with scrollY already subtracted, so it is
	 * negative for a partly hidden first row.
	 */
	protected void drawItem(Canvas canvas, int item_idx, int y_ofs) {
		try {
			int small_spacing = this.itemHeight / 18;
			this.contentRect.left = this.bounds.left;
			this.contentRect.right = this.bounds.right;
			this.contentRect.top = this.bounds.top + y_ofs;
			this.contentRect.bottom = this.contentRect.top + this.itemHeight;
			// Draw highlight?
			if (item_idx == this.highlightIndex) {
				int radius = this.itemHeight / 4;
				this.paint.setColor(0xfff3b848);
				this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
				this.roundBounds.set(this.contentRect);
				canvas.drawRoundRect(this.roundBounds, radius, radius, this.paint);
			}
			this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			ListItem item = this.visibleItems.get(item_idx);
			String txt = item.label;
			int padding = this.itemHeight / 2;
			int color = 0xffdddfde;
			this.textPaint.setColor(color);
			this.textPaint.getTextBounds(txt, 0, txt.length(), this.textBounds);
			// The baseline sits (itemHeight − text height)/2 above the row bottom. Example: a 75
			// px row and 25 px text put the baseline 50 px below the row top.
			canvas.drawText(txt, this.contentRect.left + padding, this.contentRect.top + this.itemHeight - (this.itemHeight - this.textBounds.height()) / 2, this.textPaint);
		} catch (Throwable e) { }
	}

	public void setBounds(Rect bounds) {
		this.bounds.set(bounds);
		// Compact lists grow their rows to maxItemHeight.
		if (this.isCompact) {
			if (this.maxItemHeight > this.itemHeight) {
				this.itemHeight = this.maxItemHeight;
			}
		}
		// Text size is 14/30 of the row height in integer math; for example, 75 px rows give 35.
		this.textPaint.setTextSize(this.itemHeight * 14 / 30);
		int small_spacing = (this.isCompact) ? (this.itemHeight / 18) : (this.itemHeight / 15);
		this.strokeWidth = this.itemHeight / 40.0f;
		if (this.isCompact) { this.strokeWidth = (this.strokeWidth / 2); }
		if (this.strokeWidth < 1.0f) { this.strokeWidth = 1.0f; }
		// The scroll range depends on both the bounds height and the row height, so it is
		// recomputed here.
		this.updateMaxScroll();
	}
	

	/**
	 * Add an item to the list with the specified label and id
	 */
	public void addItem(String label, int item_id) {
		// A null label is ignored. New entries are checked, appended to both lists, and extend the
		// scroll range.
		if (label == null) { return; }
		try {
			ListItem item = new ListItem();
			item.label = label;
			item.itemId = item_id;
			item.checked = true;
			this.allItems.add(item);
			this.visibleItems.add(item);
			this.updateMaxScroll();
		} catch (Throwable e) { }
	}

	public synchronized boolean		onTouchEvent(MotionEvent event) {
		
		// The tracker is obtained on demand and recycled on up and cancel.
		if (null == velocityTracker) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		int action = event.getActionMasked();
		int px_x = (int)event.getX();
		int px_y = (int)event.getY();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			isPressed = false;
			isDragging = false;
			isSwiping = false;
			highlightIndex = -1;
			// Only presses on the drawn rows count, because contentRect shrinks to the rows' total
			// height when they are shorter than bounds.
			this.updateContentRect();
			if (contentRect.contains(px_x, px_y)) {
				isPressed = true;
				downX = px_x;
				downY = px_y;
				activePointerId = event.getPointerId(event.getActionIndex());
				startScrollY = scrollY;
				this.updateHighlight(downX, downY);
				if (this.listener != null) { this.listener.get().onInvalidate(); }
			}
			break;
		
		case MotionEvent.ACTION_MOVE: {
			// Ignore when we've not started
			if (!isPressed) {
				return false;
			}
			// Moves follow the tracked finger, which need not be the first one.
			int pointer_idx = event.findPointerIndex(activePointerId);
			if (pointer_idx < 0) { break; }
			px_x = (int)event.getX(pointer_idx);
			px_y = (int)event.getY(pointer_idx);
	        // Vertical travel past touchSlop turns the press into a drag for the rest of the
	        // gesture and drops the highlight.
	        if ((px_y - downY > touchSlop) ||
	            (downY - px_y > touchSlop)) {
	            isDragging = true;
				highlightIndex = -1;
				if (this.listener != null) { this.listener.get().onInvalidate(); }
	        }
	        if (isDragging) {
	            // Velocity is in pixels per second, capped at maxFlingVelocity. It is negated
	            // because a finger moving up (negative y velocity) increases scrollY.
	            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
	            velocityY = (int)velocityTracker.getYVelocity(activePointerId);
	            velocityY = -velocityY;
	            // Example: startScrollY 100, downY 400 and px_y 340 give new_y 160, so the content
	            // follows the finger up by 60 px.
	            int new_y = startScrollY + downY - px_y;
	            scrollTo(new_y);
	        } else {
            	int delta_x = px_x - downX;
            	if (delta_x < 0) { delta_x = 0 - delta_x; }
            	// Without a vertical drag, horizontal travel of at least one row height marks a
            	// swipe, which keeps the release from counting as a tap.
            	if (delta_x >= this.itemHeight) {
        			isSwiping = true;
            	}
	        }
	        
		}
		break;
		
		case MotionEvent.ACTION_UP: {
			// Ignore when we've not started
			if (!isPressed) {
				highlightIndex = -1;
				if (this.listener != null) { this.listener.get().onInvalidate(); }
				return false;
			}
			boolean clicking = false;
	        if (isDragging) {
	            int new_y = startScrollY + downY - px_y;
	            scrollTo(new_y);
				startFling();
				clicking = false;
	        } else  {
				// The flingTimer check comes before stopScroll, which clears the timer, so a tap
				// that only stops a running fling selects nothing.
				clicking = ((flingTimer == null) && !isSwiping);
	            stopScroll();
	        }
	        isDragging = false;
	    if (null != velocityTracker) {
	        velocityTracker.recycle();
	        velocityTracker = null;
	    }
	    
		if (clicking) {
	    	// Selection uses the down point, not the release point.
	    	this.onItemTap(downX, downY);
	    }

	    isSwiping = false;
	    

	    if (this.listener != null) { this.listener.get().onInvalidate(); }
	}
			break;
			
		case MotionEvent.ACTION_CANCEL:
			highlightIndex = -1;
			if (this.listener != null) { this.listener.get().onInvalidate(); }
			if (!isPressed) { return false; }
            isPressed = false;
            isDragging = false;
            isSwiping = false;
            if (null != velocityTracker) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            return true;
            
		// A second finger during a drag takes over, and positions are rebased to it so the content
		// does not jump.
		case MotionEvent.ACTION_POINTER_DOWN:
	        if (!isPressed) { return false; }
	        if (!isDragging) { return false; }
			{
				int pointerIndex = event.getActionIndex();
				downX = (int)event.getX(pointerIndex);
				downY = (int)event.getY(pointerIndex);
				activePointerId = event.getPointerId(pointerIndex);
				startScrollY = scrollY;
			}
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
	        if (!isPressed) { return false; }
	        if (!isDragging) { return false; }
			this.handlePointerUp(event);
			break;
			
		}
		if (isPressed) { return true; }
		return false;
	}
	
	private void handlePointerUp(MotionEvent event) {
		final int pointerIndex = event.getActionIndex();
        if (event.getPointerId(pointerIndex) == this.activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
            // Rebasing downY and startScrollY to the remaining finger keeps the next move from
            // jumping.
            downX = (int)event.getX(newPointerIndex);
            downY = (int)event.getY(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
            startScrollY = scrollY;
            if (null != velocityTracker) {
                // Clearing drops the lifted finger's samples, so the fling speed reflects only the
                // finger that remains.
                velocityTracker.clear();
            }
        }
	}
	
	public int getItemCount() {
		return this.visibleItems.size();
	}
	
	/**
	 * The range is total row height minus view height, plus a fifth of the view height when rows
	 * overflow. Example: 20 rows of 75 px in a 600 px view give 1500 − 600 + 120 = 1020, while
	 * rows that fit give 0.
	 */
	private void updateMaxScroll() {
		maxScroll = (visibleItems.size() * itemHeight);
		maxScroll -= bounds.height();
		if (maxScroll < 0) {
			maxScroll = 0;
		} else {
			maxScroll += bounds.height() / 5;
		}
	}

	/**
	 * Clamps to 0..maxScroll and notifies only on a real change, so repeated calls at an edge
	 * cause no redraw.
	 */
	public synchronized void scrollTo(int px_y) {
		int old_scroll = this.scrollY;
		this.scrollY = px_y;
		if (scrollY < 0) {
			scrollY = 0;
		}
		if (scrollY > maxScroll) {
			scrollY = maxScroll; 
		}
		if (old_scroll == scrollY) { return; }
		if (this.listener != null) { this.listener.get().onInvalidate(); }
	}

	/**
	 * Uses the same row search as onItemTap but only records the index for drawing.
	 */
	protected void updateHighlight(int px_x, int px_y) {
		highlightIndex = -1;
		if (!bounds.contains(px_x, px_y)) { return; }
		int y = px_y + scrollY;
		int item_y = 0;
		y -= bounds.top;
		int num_items = visibleItems.size();
		int bottom_y = bounds.height();
		for (int i = 0; i < num_items; i += 1) {
			if ((item_y + itemHeight) >= y) {
				this.highlightIndex = i;
				break;
			}
			item_y += itemHeight;
			if (item_y > (scrollY + bottom_y)) { return; }
		}
	}
	
	protected void drawBackground(Canvas canvas) {
		try {
			// textPaint serves as the panel fill here, and drawItem resets its colour and style
			// before drawing text.
			this.textPaint.setColor(0xf529292a);
			this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// When the rows are shorter than bounds, the panel covers only their height.
			this.updateContentRect();
			int radius = itemHeight / 4;
			this.roundBounds.set(this.contentRect);
			canvas.drawRoundRect(roundBounds, radius, radius, textPaint);
		} catch (Throwable e) { }
	}
	

	protected void updateContentRect() {
		this.contentRect.left = bounds.left;
		this.contentRect.right = bounds.right;
		this.contentRect.top = bounds.top;
		this.contentRect.bottom = bounds.bottom;
		int num_items = this.getItemCount();
		int items_height = num_items * this.itemHeight;
		if (this.contentRect.height() > items_height) {
			this.contentRect.bottom = this.contentRect.top + items_height;
		}
	}

	public void selectItem(int idx) {
		try {
			// Without a live listener nothing changes. An out-of-range idx still sets activeIndex
			// and requests a redraw, but reports no selection.
			ScrollListener listener = this.listener.get();
			if (listener == null) { return; }
			this.activeIndex = idx;
			listener.onInvalidate();
			ListItem item = this.getItem(this.activeIndex);
			if (item == null) { return; }
			this.highlightIndex = -1;
			listener.onItemSelected(item.itemId); 
        } catch (Throwable e) { }
	}
	
	protected void drawItems(Canvas canvas) {
		int num_items = visibleItems.size();
		int y_ofs = 0;
		int bottom_y = bounds.height();
		textPaint.setTypeface(Typeface.DEFAULT);
		for (int i = 0; i < num_items; i += 1) {
			// Drawing starts at the first row whose bottom reaches scrollY. Example: itemHeight 75
			// and scrollY 100 skip row 0 (bottom 75) and draw row 1 at −25.
			if ((y_ofs + itemHeight) >= scrollY) {
				this.drawItem(canvas, i, y_ofs - scrollY);
			}
			y_ofs += itemHeight;
			// The loop stops once a row starts past the visible bottom, so off-screen rows below
			// are never drawn.
			if (y_ofs > (scrollY + bottom_y)) { return; }
		}
	}
	
	public boolean 	isInContent(int x, int y) {
		if (null == bounds) { return false; }
		this.updateContentRect();
		if (contentRect.contains(x, y)) { return true; }
		return false;
	}
	
	protected synchronized void computeScroll() {
		// Runs from the fling timer every 15 ms, taking turns with touches on this list's lock. It
		// ends the timer once the scroller has finished.
		if (scroller.isFinished()) {
			stopScroll();
			return;
		}
		// computeScrollOffset returns false once the animation has ended, and the timer is stopped
		// after that last position is applied.
		boolean success = scroller.computeScrollOffset();
		scrollTo(scroller.getCurrY());
		if (!success) {
			stopScroll();
		}
	}

	/**
	 * Rebuilds the visible items from the checked entries
	 */
	public void refreshVisibleItems() {
		try {
			ListItem item = null;
			int num_items = this.allItems.size();
			// Visible entries keep their order in allItems.
			this.visibleItems.clear();
			for(int i = 0; i < num_items; i += 1) {
				item = this.allItems.get(i);
				if (item == null) { continue; }
				if (!item.checked) { continue; }
				this.visibleItems.add(item);
			}
			// The scroll range follows the rows now shown, and the offset stays inside it.
			this.updateMaxScroll();
			this.scrollTo(this.scrollY);
		} catch (Throwable e) { e.printStackTrace(); }
	}

	protected void startFling() {
		// The fling starts at scrollY with the velocityY from the last drag move, with y bounded
		// to 0..maxScroll and x held at 0.
		scroller.fling(0, scrollY,
			0, velocityY, 0, 0, 0, maxScroll);
		startFlingTimer();
	}

	protected void stopScroll() {
		stopFlingTimer();
		// Forcing the finish leaves the scroller idle, so a later computeScroll sees isFinished
		// and stops.
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
		}
	}

	
} // ScrollableList
