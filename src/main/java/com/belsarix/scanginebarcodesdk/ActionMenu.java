/*
 * Draws a one-row menu bar inside a rectangle and turns taps on it into item callbacks. init reads
 * the display density, sizes padding and text, and builds either the default row (Back, spacer,
 * More) or, when hasSelection is set, a row that adds Select all. layoutSpacer then stretches the
 * spacer so the items fill the bounds width. draw lays items out left to right by their widths,
 * and itemIdAt maps touch points to ids with the same running sum. A press is kept from down to
 * up, and a release on the same item either asks the listener for a popup (item 2) or reports the
 * id.
 */
package com.belsarix.scanginebarcodesdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

/**
 * The action menu is a panel indicating which actions are
 * available to the user. Its items can be tapped to perform an action.
 */
public class ActionMenu {

	/**
	 * Callbacks sent to the host. A press sends onItemTouch and onPressChanged, and release or
	 * cancel sends onPressChanged again. A completed tap sends onItemClick, and a tap on item 2
	 * sends onPopupAt with the bottom-right corner of the bounds.
	 */
	interface ActionMenuListener {
		public void onItemTouch(MotionEvent event);
		public void onPressChanged();
		public void onPopupAt(float px_x, float px_y);
		public void onItemClick(int item_id);
	}
	
	/**
	 * One cell of the row. width is in pixels, and a cell's position is the sum of the widths of
	 * the cells before it. A spacer draws nothing and never reports an id.
	 */
	static class MenuItem {
		protected int		itemId;
		protected String	label;
		protected int		width;
		protected boolean	isSpacer;
		protected MenuItem() {
			this.itemId		= -1;
			this.label		= null;
			this.width		= 0;
			this.isSpacer	= false;
		}
	}
	
	/**
	 * Travel in pixels on either axis after which a press stops counting as a tap; init does not
	 * scale it by density.
	 */
	private int				touchSlop							= 20;
	private int				downX								= 0;
	private int				downY								= 0;
	private boolean			isPressed							= false;
	
	private Rect			bounds								= new Rect();
	private Rect			highlightRect						= new Rect();

	protected float			textSize							= 10;
	protected int			padding								= 0;
	private int				textColor							= 0xffdddfde;
	private int				backgroundColor						= 0xff394f5d;
	private ActionMenuListener listener							= null;
	/**
	 * Id of the item under the current press, or -1 for none. draw skips spacers before comparing,
	 * so their -1 id is never highlighted.
	 */
	private int				pressedItemId						= -1;

	protected MenuItem[]	items								= null;
	/**
	 * The flexible cell in items; layoutSpacer gives it whatever width the other cells leave free.
	 */
	protected MenuItem		spacerItem							= null;
	/**
	 * Selects which item set rebuildMenu builds; changing it has no effect until rebuildMenu runs.
	 */
	public boolean			hasSelection						= false;
	private int				rightInset							= 0;
	
	protected TextPaint		textPaint							= new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private Paint			paint								= new Paint(Paint.ANTI_ALIAS_FLAG);
	protected float			density								= 1.0f;
	
	protected Path			arrowPath							= new Path();

	/**
	 * @return the id of the item at the specified absolute coordinates
	 */
	private int itemIdAt(int px_x, int px_y) {
		if (null == this.items) { return -1; }
		int left = this.bounds.left;
		if (px_x < left) { return -1; }
		if (px_x > this.bounds.right) { return -1; }
		if (px_y < this.bounds.top) { return -1; }
		if (px_y > this.bounds.bottom) { return -1; }
		int num_items = items.length;
		if (num_items <= 0) { return -1; }
		// Walks the cells left to right, keeping the running right edge in left, and the first
		// cell whose right edge lies past px_x wins. Example: bounds.left 0 and widths 100, 200,
		// 60 with px_x 250 give right edges 100 and 300, so the spacer is hit and -1 is returned.
		for (int i = 0; i < num_items; i += 1) {
			MenuItem item = this.items[i];
			if (null == item) { continue; }
			left = left + item.width;
			if (px_x < left) {
				if (item.isSpacer) { return -1; }
				return item.itemId;
			}
			// bounds.right is accepted above, so px_x equal to the summed right edge reaches this
			// point without a match. The point is credited to the last cell unless it is a spacer.
			// With no spacerItem assigned, the loop ends and -1 is returned.
			if (i == (num_items - 1)) {
				if (this.spacerItem == null) { continue; }
				if (item.isSpacer) { continue; }
				return item.itemId;
			}
		}
		return -1;
	}
	
	/**
	 * Strokes an open chevron pointing left, centred vertically in the bar. The tip sits height px
	 * right of the cell's left edge, and the arms reach width px further right, each rising or
	 * falling 1.05 × width. Only the stroke width of the shared paint is put back afterwards.
	 */
	private void drawBackChevron(Canvas canvas, int left, MenuItem item) {
		float thickness = this.ptToPx(2);
		int width = (int)this.ptToPx(5);
		int height = (int)this.ptToPx(7);
		float old_strokewidth = this.paint.getStrokeWidth();
		int bottom = this.bounds.height();
		// bottom holds the bar height here, so cy is the vertical centre of the bounds.
		int cy = this.bounds.top + bottom / 2;
		float arm = 1.05f * width;
		this.paint.setStrokeWidth(thickness);
		this.paint.setColor(0xffdddfde);
		this.paint.setStyle(Style.STROKE);
		this.arrowPath.reset();
		this.arrowPath.moveTo(left + height + width, cy - arm);
		this.arrowPath.lineTo(left + height, cy);
		this.arrowPath.lineTo(left + height + width, cy + arm);
		canvas.drawPath(this.arrowPath, this.paint);
		this.paint.setStrokeWidth(old_strokewidth);
	}
	
	/**
	 * Three dots of radius r sit 3r apart centre to centre, so the group spans 8r. It starts
	 * (width − 8r)/2 into the cell, and the first centre is r further right. Example: at density
	 * 1.0, r ≈ 3.78 px and the group spans about 30.2 px.
	 */
	private void drawMoreDots(Canvas canvas, int left, MenuItem item) {
		final float r = this.ptToPx(1.7f);
		int bottom = this.bounds.height();
		int cy = this.bounds.top + bottom / 2;
		float cx = 8.0f * r;
		cx = (item.width - cx) / 2.0f;
		cx = left + cx;
		cx += r;
		this.paint.setStyle(Style.FILL_AND_STROKE);
		this.paint.setColor(0xffdddfde);
		canvas.drawCircle(cx, cy, r, this.paint);
		cx = cx + 3.0f * r;
		canvas.drawCircle(cx, cy, r, this.paint);
		cx = cx + 3.0f * r;
		canvas.drawCircle(cx, cy, r, this.paint);
	}

	/**
	 * Example: 15 pt at density 2.0 gives 15 × 160 / 72 × 2 ≈ 66.7 px, which init truncates to 66
	 * for padding.
	 */
	protected float ptToPx(float pt) {
		float dpi = 160.0f;
		return pt * dpi / 72.0f * density;
	}	
	
    /**
     * Replaces items and spacerItem. Both builders end with layoutSpacer, so the new spacer
     * already fits the current bounds.
     */
    void rebuildMenu() {
    	if (this.hasSelection) {
    		this.buildSelectionItems();
    	} else {
    		this.buildDefaultItems();
    	}
    }
	
	
	/**
	 * All sizing waits for init, which needs a Context to read the density.
	 */
	public ActionMenu() {
	}

	/**
	 * Initialize the sizes and the text paint of the action menu from
	 * the display density and build its items.
	 */
	public void init(Context context) {
		// density must be set first, since every ptToPx below depends on it.
		density					= context.getResources().getDisplayMetrics().density;
		rightInset				= 0;
		padding					= (int)this.ptToPx(15);
		textSize				= this.ptToPx(8);		
		textColor				= 0xffdddfde;

		textPaint.setTextSize(textSize);
		// Items are built after textSize is set, because the builders measure labels at that size.
		this.rebuildMenu();
	}
	
	public void draw(Canvas canvas) {
		int saveCount = canvas.save();
		// Clipping keeps content such as a label wider than its cell inside the bar. Every exit
		// restores the canvas to saveCount.
		canvas.clipRect(bounds);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setColor(backgroundColor);
		canvas.drawRect(bounds, paint);
		paint.setColor(0x55ffffff);
		canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
		if (null == this.items) {
			canvas.restoreToCount(saveCount);
			return;
		}
		int pos_x = bounds.left;
		int pos_y = bounds.top;
		textPaint.setColor(textColor);
		int height = bounds.height();
	    int num_items = items.length;
	    highlightRect.set(bounds);
	    // Separators span 70% of the bar height, centred. Example: a height of 100 gives
	    // small_height 70 and a margin of 15, so each separator runs from top + 15 to top + 85.
	    final float small_height = height * 0.7f;
	    final int small_margin = (height - (int)small_height) / 2;
	    final int separatorTop = bounds.top + small_margin;
	    for (int i = 0; i < num_items; i += 1) {
	      MenuItem item = items[i];
	      if (null == item) { continue; }
	      // A spacer only advances the x position; it gets no drawing and no separator.
	      if (item.isSpacer) {
	        pos_x += item.width;
	        continue;
	      }
	      if (item.itemId == this.pressedItemId) {
	        highlightRect.left = pos_x;
	        highlightRect.right = pos_x + item.width;
			paint.setStyle(Style.FILL_AND_STROKE);
			paint.setColor(0x33ffffff);
			canvas.drawRect(highlightRect, paint);
	      }
	      switch (item.itemId) {
	        case 2:
	          // Overflow menu (3 dots)
	          this.drawMoreDots(canvas, pos_x, item);
	          break;

	        case 0:
	          // Back key (an arrow)
	          this.drawBackChevron(canvas, pos_x, item);
	          break;

	        default: {
	          if (null == item.label) { break; }
	          textPaint.setColor(0xffdddfde);
	          int text_left = pos_x + (padding / 2);
	          // Centres text of height textSize vertically. At density 1.0, textSize is ptToPx(8),
	          // about 17.8 px.
	          int text_y = pos_y + height - (int)((height - textSize) / 2.0f);
	          String text = item.label;
	          canvas.drawText(text, 0, text.length(), text_left, text_y, textPaint);
	          float old_strokewidth = paint.getStrokeWidth();
	          paint.setStrokeWidth(1.0f);
	          paint.setStyle(Style.STROKE);
	          paint.setColor(0x55ffffff);
	          // The separator sits on the right edge of each labelled item; the chevron and dots
	          // cells get none.
	          int left = pos_x + item.width;
	          canvas.drawLine(left, separatorTop, left, separatorTop + (int)small_height, paint);
	          paint.setStrokeWidth(old_strokewidth);
	          break; }
	      }
	      pos_x = pos_x + item.width;
	    }
		canvas.restoreToCount(saveCount);
		
		
	}

	/**
	 * A null rect leaves the bounds unchanged. Otherwise the values are copied into the existing
	 * rect and the spacer is resized to the new width.
	 */
	public void setBounds(Rect bounds) {
		if (bounds == null) { return; }
		this.bounds.set(bounds);
		this.layoutSpacer();
	}
	
	public void setListener(ActionMenuListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		try {
			int action = event.getActionMasked();
			int px_x = (int)event.getX();
			int px_y = (int)event.getY();
			
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				isPressed = false;
				pressedItemId = -1;
				// A down outside the bounds clears any press, so the up, move and cancel events
				// that follow return false.
				if (bounds.contains(px_x, px_y)) {
					isPressed = true;
					downX = px_x;
					downY = px_y;
					// The id may be -1 (a spacer or gap), which still counts as a press but can
					// never produce a click.
					pressedItemId = this.itemIdAt(px_x, px_y);
					if (this.listener != null) {
						this.listener.onItemTouch(event);
						this.listener.onPressChanged();
					}
				}
				break;
			
			case MotionEvent.ACTION_UP: {
					// Ignore when we've not started
					if (!isPressed) { return false; }
			        if (pressedItemId < 0) {
			          // Nothing
					} else if (bounds.contains(px_x, px_y)) {
						// A click needs the release inside the bounds and pressedItemId still
						// equal to the item under the down point. ACTION_MOVE sets pressedItemId
						// to -1 once the finger drifts past touchSlop.
						int origin_item = this.itemIdAt(downX, downY);
						if ((pressedItemId == origin_item) && (listener != null)) {
							// Item 2 goes to showOverflowMenu, which sends onPopupAt instead of
							// onItemClick.
							if (pressedItemId == 2) {
								this.showOverflowMenu();
							} else {
								listener.onItemClick(pressedItemId);
							}
						}
					}
			        pressedItemId = -1;
			        if (this.listener != null) { this.listener.onPressChanged(); }
			        return true;
				}
				
			case MotionEvent.ACTION_CANCEL:
				// Ignore when we've not started
				if (!isPressed) { return false; }
				isPressed = false;
		        pressedItemId = -1;
		        if (this.listener != null) { this.listener.onPressChanged(); }
		        return true;
	            
			case MotionEvent.ACTION_MOVE: {
				// Ignore when we've not started
				if (!isPressed) { return false; }
	          	// Distance is measured from the down point on each axis separately. Once a drift
	          	// passes touchSlop, the tap is lost for the rest of the gesture even if the finger
	          	// comes back, because pressedItemId is not restored.
	          	int delta_x = px_x - downX;
	          	if (delta_x < 0) { delta_x = 0 - delta_x; }
	          	if (delta_x > this.touchSlop) { pressedItemId = -1; }
	          	delta_x = px_y - downY;
	          	if (delta_x < 0) { delta_x = 0 - delta_x; }
	          	if (delta_x > this.touchSlop) { pressedItemId = -1; }
			}
			break;
			}
			// Returning true while a press is active keeps the rest of the gesture coming to this
			// menu. Any exception thrown in handling ends in a return of false.
			if (isPressed) { return true; }
        } catch (Throwable e) { }
		return false;
	}
	
	/**
	 * Builds Back with a fixed width of 35 pt plus padding, a spacer starting at width 0, and More
	 * at 27 pt.
	 */
	void buildDefaultItems() {
		this.items = new MenuItem[3];
	    Rect bounds = new Rect();
	    MenuItem item = null;
	    // Back/Cancel
	    this.textPaint.setTextSize(this.textSize);
	    item = new MenuItem();
	    item.label = "Back";
	    item.isSpacer = false;
	    this.textPaint.getTextBounds(item.label, 0, item.label.length(), bounds);
	    item.width = (int)(this.ptToPx(35) + this.padding);
	    item.itemId = 0;
	    this.items[0] = item;
	    // Spacing item
	    item = new MenuItem();
	    item.label = "";
	    item.isSpacer = true;
	    item.width = 0;
	    item.itemId = -1;
	    this.items[1] = item;
	    this.spacerItem = item;
	    // More
	    item = new MenuItem();
	    item.label = "More";
	    item.isSpacer = false;
	    int item_width = (int)this.ptToPx(27);
	    item.width = item_width;
	    item.itemId = 2;
	    this.items[2] = item;
	    this.layoutSpacer();
	}
	
	/**
	 * The same row with Select all (id 4) placed before More. Its width is padding plus the
	 * measured label width, and draw starts the text padding/2 in, so the label has padding/2 of
	 * space on each side.
	 */
	void buildSelectionItems() {
		this.items = new MenuItem[4];
	    MenuItem item = null;
	    // Back/Cancel
	    Rect bounds = new Rect();
	    this.textPaint.setTextSize(this.textSize);
	    item = new MenuItem();
	    item.label = "Back";
	    item.isSpacer = false;
	    this.textPaint.getTextBounds(item.label, 0, item.label.length(), bounds);
	    item.width = (int)(this.padding + this.ptToPx(35));
	    item.itemId = 0;
	    this.items[0] = item;
	    // Spacing item
	    item = new MenuItem();
	    item.label = "";
	    item.isSpacer = true;
	    item.width = 0;
	    item.itemId = -1;
	    this.items[1] = item;
	    this.spacerItem = item;
	    // Select all
	    item = new MenuItem();
	    item.label = "Select all";
	    item.isSpacer = false;
	    this.textPaint.getTextBounds(item.label, 0, item.label.length(), bounds);
	    item.width = this.padding + bounds.width();
	    item.itemId = 4;
	    this.items[2] = item;
	    // More
	    item = new MenuItem();
	    item.label = "More";
	    item.isSpacer = false;
	    int item_width = (int)this.ptToPx(27);
	    item.width = item_width;
	    item.itemId = 2;
	    this.items[3] = item;
	    this.layoutSpacer();
	}
	

	/**
	 * Gives the spacer the bar width left after all other items and rightInset, with a floor of 0.
	 * Example: at density 1.0 Back is (int)(77.8 + 33) = 110 and More is 60, so a 1080 px bar
	 * leaves a spacer of 910.
	 */
	protected void layoutSpacer() {
		if (null == this.spacerItem) { return; }
		if (null == this.items) { return; }
		int num_items = items.length;
		if (num_items <= 0) { return; }
		int non_spacer_width = 0;
		for(int i = 0; i < num_items; i += 1) {
			MenuItem item = this.items[i];
			if (item == this.spacerItem) { continue; }
			non_spacer_width += item.width;
		}
		float spacer_width = (bounds.width() - non_spacer_width);
		spacer_width -= this.rightInset;
		// If the other items are wider than the bar, the spacer collapses to 0 and draw clips
		// whatever passes the right edge.
		if (spacer_width < 0) { spacer_width = 0; }
		this.spacerItem.width = (int)spacer_width;
	}
	

	/**
	 * The popup is anchored at bounds.left + width and bounds.top + height, the bottom-right
	 * corner of the bar. Exceptions thrown by the listener are swallowed.
	 */
	void showOverflowMenu() {
		if (null == this.listener) { return; }
		try {
			int px_x = bounds.left;
			px_x += bounds.width();
			int px_y = bounds.top;
			px_y += bounds.height();
			listener.onPopupAt(px_x, px_y);
        } catch (Throwable e) { }
	}
	
	
	
} // ActionMenu
