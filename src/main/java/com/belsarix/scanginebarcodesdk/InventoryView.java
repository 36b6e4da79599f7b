/*
 * Hand-drawn inventory screen. It holds four child components: a filter panel, a scrollable item
 * list, a bottom toolbar and a popup menu drawn only while menuOpen is true. It acts as the
 * listener for all of them, so clicks, selections and confirmations come back through its callback
 * methods. Touches are offered to the children in a fixed order, and onSizeChanged lays out all
 * four regions. It reaches the activity and the owning dialog only through weak references, so
 * every action first checks that they still exist.
 */
package com.belsarix.scanginebarcodesdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Full-screen inventory list, drawn by hand on a Canvas: a filter panel at the top, the item list
 * in the middle, a toolbar at the bottom and a popup menu that shows while menuOpen is true.
 */
public class InventoryView extends View
		implements
		ScrollListView.SelectionListener,
		ScrollableList.ScrollListener,
		ActionMenu.ActionMenuListener,
		SaveDialog.TextDialogListener,
		ButtonBar.ButtonListener, ConfirmDialog.ConfirmListener {
	
	private int clearCountsCode = 101;
	/**
	 * Action id of the toolbar's right button; onItemClicked reads it as "add" outside selection
	 * mode and as "remove" inside it.
	 */
	private int toggleCode = 102;
	/**
	 * This id and the next are handed to ConfirmDialog and come back in actionConfirmed to tell
	 * the two confirmations apart.
	 */
	private int removeItemsCode = 1;
	private int clearCountsConfirmCode = 2;
	
	private ScrollListView itemList = new ScrollListView();
	private Rect bounds = new Rect();
	private ActionMenu filterPanel = new ActionMenu();
	protected int backgroundColor = 0xFF101010;
	private Paint paint = new Paint();
	protected ScrollableList menuPanel = new ScrollableList(this);
	protected boolean menuOpen = false;
	protected WeakReference<StartActivity> activityRef = null;
	protected WeakReference<InventoryDialog> dialogRef = null;
	private Rect menuBounds = new Rect();
	protected float density = 1;
	private int filterPanelHeight = 20;
	private ButtonBar toolbar = new ButtonBar();
	private boolean selectionMode = false;
	
	/**
	 * Returns false for null or empty input; otherwise every character must pass
	 * Character.isDigit, which also accepts non-ASCII Unicode digits.
	 */
	private boolean isNumeric(String str) {
		if (str == null)
			return false;
		
		int length = str.length();
		if (length <= 0)
			return false;
		
		for (int i = 0; i < length; ++i) {
			if (Character.isDigit(str.charAt(i)) == false) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The ids given here must match the cases in onItemSelected and the ids in enableMenuItems.
	 * Items show in insertion order, so "Open as CSV" (202) comes last even though its id is
	 * lower.
	 */
	private void initMenu(Context context) {
		try {
			this.menuPanel.init(context);
			this.menuPanel.clear();
			this.menuPanel.addItem("Clear counts", 200);
			this.menuPanel.addItem("Clear inventory", 201);
			this.menuPanel.addItem("Sort by name", 203);
			this.menuPanel.addItem("Sort by count", 204);
			this.menuPanel.addItem("Open as CSV", 202);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void dismissDialog() {
		try {
			Dialog dialog = getDialog();
			if (dialog == null)
				return;
			dialog.dismiss();
		}
		catch (Throwable e) {
		}
	}
	
	private void showNewItemEditor() {
		try {
			this.showItemEditor(null);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/* constructors */
	public InventoryView(Context context) {
		super(context);
		// Every constructor forces a software layer before setup, so all drawing in onDraw goes
		// through the software canvas.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		setup(context);
	}
	
	public InventoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		setup(context);
	}
	
	public InventoryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		setup(context);
	}
	
	private void setup(Context context) {
		// get density. use it to adjust for different resolutions
		this.density = context.getResources().getDisplayMetrics().density;
		
		// init list view
		this.itemList.initSizes(context);
		this.itemList.setListener(this);
		// init filter panel
		this.filterPanel.setListener(this);
		// filterPanelHeight has to be computed after density is read, since toPixels scales by it.
		this.filterPanel.init(context);
		// Example: at density 2, toPixels(15) = 15 * 160 / 72 * 2 ≈ 66.7, stored as 66.
		this.filterPanelHeight = (int) toPixels(15);
		
		this.toolbar.reset();
		this.toolbar.setListener(this);
		
		this.initMenu(context);
		// The toolbar starts in its non-selection look (Close and +) before any selection mode
		// event arrives.
		this.showCloseMenu();
	}
	
	protected float toPixels(float dp) {
		// Scales by 160/72 and then by the display density. For example, 3 at density 2 gives 3 *
		// 2.222 * 2 ≈ 13.3.
		return (dp * 160f / 72f) * this.density;
	}
	
	@Override
	public void onChanged() {
		postInvalidate();
	}
	
	@Override
	public void onPopupAt(float x, float y) {
		try {
			if (this.menuOpen) {
				this.hideMenu();
			}
			else {
				this.showMenu();
			}
		}
		catch (Throwable e) {
		}
	}
	
	@Override
	public void onItemClick(int itemId) {
		try {
			switch (itemId) {
				case 0:
					dismissDialog();
					break;
				case 4:
					itemList.toggleSelectAll();
					break;
				default:
					break;
			}
		}
		catch (Throwable e) {
		}
	}
	
	@Override
	public void onItemTouch(MotionEvent motionEvent) {
		try {
			this.handleOutsideTap(motionEvent);
		}
		catch (Throwable e) {
		}
	}
	
	@Override
	public void onItemClick(ListItem item) {
		// A null item is ignored here, whereas showItemEditor(null) opens an empty editor for a
		// new item.
		if (item == null)
			return;
		
		try {
			this.showItemEditor(item);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSelectionModeChanged(boolean active) {
		try {
			// Entering selection mode turns the toolbar into Cancel and -, and the filter panel is
			// rebuilt with hasSelection set to match.
			this.selectionMode = active;
			if (!this.selectionMode) {
				this.showCloseMenu();
			}
			else {
				this.showCancelMenu();
			}
			this.filterPanel.hasSelection = this.selectionMode;
			this.filterPanel.rebuildMenu();
			postInvalidate();
		}
		catch (Throwable e) {
		}
	}
	
	@Override
	public void actionConfirmed(int actionId) {
		try {
			// Action ids come from the ConfirmDialog opened by showRemoveDialog or
			// showClearCountsDialog; any other id is ignored.
			if (actionId == this.removeItemsCode) {
				this.itemList.deleteSelectedItems();
				this.postInvalidate();
			}
			else if (actionId == this.clearCountsConfirmCode) {
				if (this.getActivity() != null) {
					this.getActivity().resetCounts();
					this.postInvalidate();
				}
			}
		}
		catch (Throwable e) {
		}
	}
	
	@Override
	public void onPressChanged() {
		this.postInvalidate();
	}
	
	@Override
	public void onItemClicked(int itemId) {
		try {
			// This 203 comes from the toolbar and has nothing to do with the menu's "Sort by name"
			// 203, which arrives through onItemSelected instead.
			if (itemId == 203) { // back or cancel
				// In selection mode the back button only clears the selection, and the dialog
				// stays open.
				if (this.selectionMode) {
					this.itemList.clearSelection();
				}
				else {
					this.dismissDialog();
				}
				return;
			}
			
			// The right button does different work in each mode: outside selection mode it adds an
			// item, inside it asks before removing the selected items.
			if (this.selectionMode == false) {
				if (itemId == this.toggleCode) {
					this.showNewItemEditor();
				}
			}
			else {
				if (itemId == this.toggleCode) {
					this.showRemoveDialog();
				}
			}
		}
		catch (Throwable e) {
		}
	}
	
	protected void showItemEditor(ListItem item) {
		if (this.getActivity() == null)
			return;
		
		String code = null;
		String name = null;
		double price = 0.0;
		String descr = null;
		int count = 0;
		// A null item opens the editor with null code, name and description, a price of 0.0 and a
		// count of 0. The result comes back in onTextDialogOK.
		if (item != null) {
			code = item.code;
			name = item.name;
			price = item.price;
			descr = item.info;
			count = item.count;
		}
		
		SaveDialog.showSaveDialog(this.getActivity(), this, code, name, "Enter product info", price, descr, count);
		
	}
	
	protected boolean handleOutsideTap(MotionEvent motionEvent) {
		if (this.menuOpen == false)
			return false;
		
		// Only ACTION_DOWN outside the menu's content closes it, and that event is consumed.
		// Moves, ups and presses inside the menu fall through.
		if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int x = (int) motionEvent.getX();
			int y = (int) motionEvent.getY();
			
			if (this.menuPanel.isInContent(x, y) == false) {
				this.hideMenu();
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onLongPress() {
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	}
	
	@Override
	public void onItemSelected(int code) {
		try {
			// The menu is closed before the chosen action runs, so a dialog opened by the action
			// is not drawn over an open menu.
			hideMenu();
			System.gc();
			
			switch (code) {
				case 200: // clear counts
					this.showClearCountsDialog();
					break;
				case 201: // clear inventory
					this.getActivity().confirmClearInventory();
					break;
				case 202: // open as csv file
					this.getActivity().exportInventory();
					break;
				case 203: // sort by name
					this.itemList.sortByName();
					break;
				case 204: // sort by quantities
					this.itemList.sortByCount();
					break;
				default:
					break;
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onInvalidate() {
		postInvalidate();
	}
	
	public StartActivity getActivity() {
		// Returns null when no activity was set or the weak reference has been cleared.
		if (this.activityRef == null)
			return null;
		return this.activityRef.get();
	}
	
	protected void showClearCountsDialog() {
		try {
			StartActivity activity = this.getActivity();
			if (activity == null)
				return;
			new ConfirmDialog(activity, this, this.clearCountsConfirmCode, "All counts will be set to 0. Do you want to proceed?").show();
		}
		catch (Throwable e) {
		}
	}
	
	protected void showRemoveDialog() {
		try {
			StartActivity activity = this.getActivity();
			if (activity == null)
				return;
			new ConfirmDialog(activity, this, this.removeItemsCode, "Selected items will be removed. Do you want to proceed?").show();
		}
		catch (Throwable e) {
		}
	}
	
	public InventoryDialog getDialog() {
		if (this.dialogRef == null)
			return null;
		return this.dialogRef.get();
	}
	
	/**
	 * Calls release on the list and detaches this view from the filter panel, so filter panel
	 * events stop reaching it afterwards.
	 */
	public void clearSelection() {
		this.itemList.release();
		this.filterPanel.setListener(null);
	}
	
	public void hideMenu() {
		try {
			this.menuOpen = false;
			postInvalidate();
		}
		catch (Throwable e) {
		}
	}
	
	/**
	 * Runs each time the menu opens and sets all five items from initMenu to checked.
	 */
	public void enableMenuItems() {
		try {
			final ScrollableList list = this.menuPanel;
			if (list == null)
				return;
			
			list.setItemChecked(200, true);
			list.setItemChecked(201, true);
			list.setItemChecked(202, true);
			list.setItemChecked(204, true);
			list.setItemChecked(203, true);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void saveInventory() {
		StartActivity activity = this.getActivity();
		if (activity == null)
			return;
		
		activity.save();
	}
	
	void showCloseMenu() {
		this.toolbar.setLeftButton("Close");
		this.toolbar.setRightButton("+", this.toggleCode);
	}
	
	
	void showCancelMenu() {
		this.toolbar.setLeftButton("Cancel");
		this.toolbar.setRightButton("-", this.toggleCode);
	}
	
	public void showMenu() {
		try {
			// The flag is set before the items are refreshed and the redraw is posted, so the next
			// onDraw includes the menu.
			this.menuOpen = true;
			this.enableMenuItems();
			postInvalidate();
		}
		catch (Throwable e) {
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			this.getDrawingRect(bounds);
			
			this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
			this.paint.setColor(this.backgroundColor);
			canvas.drawRect(bounds, this.paint);
			
			// Draw order sets the stacking: the list, then the filter panel, then the menu if
			// open, and the toolbar last, on top of them all.
			this.itemList.draw(canvas);
			this.filterPanel.draw(canvas);
			
			if (menuOpen) {
				this.menuPanel.draw(canvas);
			}
			
			
			this.toolbar.draw(canvas);
		}
		catch (Throwable e) {
		}
		
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		
		this.getDrawingRect(bounds);
		width = bounds.width();
		height = bounds.height();
		
		// The toolbar height is one eighth of the shorter side. For example, a 1080x1920 view
		// gives 135.
		int size = height < width ? height : width;
		size /= 8;
		// filter panel
		this.menuBounds.left = bounds.left;
		this.menuBounds.right = bounds.right;
		this.menuBounds.top = bounds.top;
		this.menuBounds.bottom = this.menuBounds.top + this.filterPanelHeight;
		this.filterPanel.setBounds(this.menuBounds);
		this.menuBounds.top = this.menuBounds.bottom;
		// The list fills the space between the filter panel and the toolbar. With density 2 on
		// 1080x1920, that is from 66 to 1785.
		this.menuBounds.bottom = bounds.bottom - size;
		this.itemList.setBounds(this.menuBounds);
		
		
		// menu
		int menuMargin = (int) this.toPixels(3);
		int menuWidth = (int) (bounds.width() * 0.65f);
		
		// Continuing the example, the menu is 702 wide, spans x 378..1067 and y 79..1907, and
		// reaches down into the toolbar's band, which is drawn over it.
		int menuX = bounds.right - menuWidth;
		int menuY = bounds.top + menuMargin + this.filterPanelHeight;
		int menuX2 = bounds.right - menuMargin;
		int menuY2 = bounds.bottom - menuMargin;
		this.menuBounds.set(menuX, menuY, menuX2, menuY2);
		this.menuPanel.setBounds(this.menuBounds);
		
		this.menuBounds.left = bounds.left;
		this.menuBounds.right = bounds.right;
		this.menuBounds.bottom = bounds.bottom;
		this.menuBounds.top = this.menuBounds.bottom - size;
		this.toolbar.setBounds(menuBounds);
		
		this.postInvalidate();
	}
	
	
	
	@Override
	public void onTextDialogOK(String code, String name, Double price, String description, int count) {
		// Nothing is added when the code or name is null, when the activity is gone or when the
		// list has no adapter.
		if (code == null)
			return;
		if (name == null)
			return;
		
		StartActivity activity = this.getActivity();
		if (activity == null)
			return;
		
		if (this.itemList.adapter == null)
			return;
		
		try {
			int len = code.length();
			if (this.isNumeric(code)) {
				if (len == 13) {
					// EAN-13
				}
				else if (len == 12) {
					// UPC-A
				}
			}
			
			// The item is always stored with the type "EAN13". A non-null result means it was
			// added, so the list is re-sorted by name and its column widths and scroll range are
			// recomputed.
			if (this.itemList.adapter.addItem(code, "EAN13", name, count, price.doubleValue(), description) != null) {
				this.itemList.adapter.sortByName();
				activity.msg("item was added");
				this.itemList.updateColumnWidths();
				this.itemList.updateScrollRange();
				postInvalidate();
			}
		}
		catch (Throwable e) {
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		try {
			// Touches go first to an open menu. Next, a down outside the menu closes it. After
			// that come the toolbar, the filter panel and the list, and finally the default View
			// handling.
			if (this.menuOpen) {
				if (this.menuPanel.onTouchEvent(motionEvent)) {
					return true;
				}
			}
			
			if (handleOutsideTap(motionEvent)) {
				return true;
			}
			
			if (this.toolbar.onTouchEvent(motionEvent)) {
				return true;
			}
			
			if (this.filterPanel.onTouchEvent(motionEvent)) {
				return true;
			}
			
			if (this.itemList.onTouchEvent(motionEvent)) {
				return true;
			}
			
			return super.onTouchEvent(motionEvent);
		}
		catch (Throwable e) {
			// A failure anywhere in the dispatch still consumes the event.
			return true;
		}
	}
	
	public void setActivity(StartActivity activity) {
		// The reference is reset first, so passing null detaches the activity.
		this.activityRef = null;
		if (activity != null) {
			this.activityRef = new WeakReference<StartActivity>(activity);
		}
	}
	
	public void setDialog(InventoryDialog dialog) {
		this.dialogRef = null;
		if (dialog != null) {
			this.dialogRef = new WeakReference<InventoryDialog>(dialog);
		}
	}
	
	public void setInventory(Inventory inventory) {
		// The inventory becomes the list's adapter; onTextDialogOK reads it back through
		// itemList.adapter.
		this.itemList.setAdapter(inventory);
		this.postInvalidate();
	}
}
