/*
 * Home screen drawn by hand: a centered logo, four command buttons in a 2x2 grid, a menu button in
 * the top-right corner and a popup menu shown while menuOpen is true. bind must be called with the
 * activity before use, because it sets the button texts, icons and listeners, builds the menu and
 * loads the logo. Button and menu clicks arrive as ids in onTouchItemSelected and onItemSelected
 * and are forwarded to the activity, which is held only weakly. Layout is recomputed on every size
 * change.
 */
package com.belsarix.scanginebarcodesdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;

public class MainView extends View implements TouchItem.StateListener, ScrollableList.ScrollListener {
	
	/**
	 * The ids passed here (5 for the menu button, 1 to 4 for the command buttons) are the values
	 * that onTouchItemSelected switches on.
	 */
	protected ScrollHandle menuButton = new ScrollHandle(5);
	protected ScrollableList menu = new ScrollableList(this);
	protected boolean menuOpen = false;
	
	protected WeakReference<StartActivity> activityRef = null;
	
	protected Rect bounds = new Rect();
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	
	protected Rect iconBounds = new Rect();
	protected Drawable logo = null;
	protected int logoWidth = 0;
	protected int logoHeight = 0;
	protected int logoX = 0;
	protected int logoY = 0;
	
	protected ButtonItem scanButton = new ButtonItem(1);
	protected ButtonItem editButton = new ButtonItem(2);
	protected ButtonItem checkInButton = new ButtonItem(3);
	protected ButtonItem checkOutButton = new ButtonItem(4);
	
	public MainView(Context context) {
		super(context);
	}
	
	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onStateChanged() {
		postInvalidate();
	}
	
	@Override
	public void onTouchItemSelected(int itemId) {
		// Button presses are dropped once the weak activity reference is empty, including presses
		// of the menu button.
		StartActivity activity = this.getActivity();
		if (activity == null)
			return;
		
		try {
			if (itemId == 5) {
				if (this.menuOpen) {
					this.hideMenu();
				}
				else {
					this.showMenu();
				}
				return;
			}
			
			if (itemId == 1) {
				activity.startScan();
			}
			else if (itemId == 2) {
				activity.editScan();
			}
			else if (itemId == 3) {
				activity.checkInScan();
			}
			else if (itemId == 4) {
				activity.checkOutScan();
			}
		}
		catch (Throwable e) {
		}
	}
	
	/**
	 * The context parameter is not used; the menu is built from the activity, so it stays empty if
	 * bind has not set one. The ids added here (110, 105, 111, 102, 106) are the ones
	 * updateMenuItems toggles.
	 */
	private void loadMenu(Context context) {
		try {
			StartActivity activity = this.getActivity();
			if (activity == null)
				return;
			
			this.menu.init(activity);
			this.menu.clear();
			
			this.menu.addItem("Unlock paid features", 110);
			this.menu.addItem("Open inventory", 105);
			this.menu.addItem("Start labels generator", 111);
			this.menu.addItem("About", 102);
			this.menu.addItem("More...", 106);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	protected void drawBackground(Canvas canvas) {
		this.paint.setColor(0xFF100E10);
		this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(this.bounds, this.paint);
	}
	
	public void bind(StartActivity activity) {
		this.textPaint.setColor(Color.WHITE);
		// The reference is set before loadMenu runs, because loadMenu reads the activity back
		// through getActivity.
		this.activityRef = new WeakReference<StartActivity>(activity);
		this.scanButton.setText("Scan");
		this.scanButton.setListener(this);
		Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.barcode, null);
		this.scanButton.setIcon(drawable);
		// All four command buttons are marked momentary.
		this.scanButton.momentary = true;
		
		this.editButton.setText("Edit Inventory");
		this.editButton.setListener(this);
		drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit, null);
		this.editButton.setIcon(drawable);
		this.editButton.momentary = true;
		
		this.checkInButton.setText("Check In");
		this.checkInButton.setListener(this);
		drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.checkin, null);
		this.checkInButton.setIcon(drawable);
		this.checkInButton.momentary = true;
		
		this.checkOutButton.setText("Check Out");
		this.checkOutButton.setListener(this);
		drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.checkout, null);
		this.checkOutButton.setIcon(drawable);
		this.checkOutButton.momentary = true;
		
		
		
		// bind menu button
		this.menuButton.setText("Menu");
		this.menuButton.setListener(this);
		this.loadMenu(activity);
		
		
		// load logo drawable and extract its size
		this.logo = activity.getResources().getDrawable(R.drawable.belsarix);
		// The logo is drawn at its intrinsic size; layoutButtons centers it horizontally using
		// logoWidth.
		if (this.logo != null) {
			this.logoWidth = this.logo.getIntrinsicWidth();
			this.logoHeight = this.logo.getIntrinsicHeight();
		}
	}
	
	
	protected boolean handleOutsideTap(MotionEvent motionEvent) {
		if (this.menuOpen == false)
			return false;
		
		// Only a down press outside the menu content closes the menu and consumes the event.
		if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int x = (int) motionEvent.getX();
			int y = (int) motionEvent.getY();
			
			if (this.menu.isInContent(x, y) == false) {
				this.hideMenu();
				return true;
			}
		}
		return false;
	}
	
	public StartActivity getActivity() {
		if (this.activityRef == null)
			return null;
		return this.activityRef.get();
	}
	
	@Override
	public void onItemClicked(int itemId) {
	
	}
	
	protected void drawLogo(Canvas canvas) {
		if (this.logo == null)
			return;
		
		final int x = this.logoX;
		final int y = this.logoY;
		
		try {
			this.logo.setBounds(x, y, x + this.logoWidth, y + this.logoHeight);
			this.logo.draw(canvas);
		}
		catch (Throwable e) {
		}
	}
	
	public void hideMenu() {
		try {
			this.menuOpen = false;
			postInvalidate();
		}
		catch (Throwable e) {
		}
	}
	
	@Override
	public void onItemSelected(int code) {
		try {
			// The menu is closed before the action runs. Every case calls the activity directly,
			// so a missing activity throws inside the try and the stack trace is printed.
			hideMenu();
			System.gc();
			
			switch (code) {
				case 109: // availability scan
					this.getActivity().availabilityScan();
					break;
				case 102: // show about dialog
					this.getActivity().showAbout();
					break;
				case 103: // reset counts
					this.getActivity().resetCounts();
					break;
				case 110: // buy
					this.getActivity().showGoProDialog();
					break;
				case 104: // clear inventory
					this.getActivity().confirmClearInventory();
					break;
				case 105: // show inventory
					this.getActivity().showInventoryList();
					break;
				case 106: // more
					this.getActivity().openWebsite();
					break;
				case 111: // labels generator
					this.getActivity().startLabelsActivity();
					break;
				case 112: // export inventory
					this.getActivity().exportInventory();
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
	
	public void updateMenuItems() {
		try {
			if (menu == null)
				return;
			
			menu.setItemChecked(111, true);
			menu.setItemChecked(105, true);
			menu.setItemChecked(102, true);
			menu.setItemChecked(106, true);
			// Item 110 is first cleared, then set again only when the product is not purchased;
			// with no activity attached it stays unchecked.
			menu.setItemChecked(110, false);
			
			StartActivity activity = this.getActivity();
			if (activity != null) {
				if (activity._productInfo.purchased == false) {
					menu.setItemChecked(110, true);
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	protected void layoutButtons() {
		try {
			this.getDrawingRect(bounds);
			
			// measure sizes
			int w = bounds.width();
			int h = bounds.height();
			// h becomes the shorter side, while w keeps the full width for centering the logo.
			if (w <= h) {
				h = w;
			}
			// Example, 1080x1920: h = 1080, size 360, margin 45, whole 765, so the grid starts at
			// x 157, y 577 and the second column starts at x 562.
			int size = h / 3;
			int margin = size / 8;
			int whole = 2 * size + margin;
			
			
			// compute scan button rectangle
			int x = bounds.left + (bounds.width() - whole) / 2;
			int y = bounds.top + (bounds.height() - whole) / 2;
			this.iconBounds.set(x, y, x + size, y + size);
			this.scanButton.updateBounds(this.iconBounds);
			
			x += size + margin;
			this.iconBounds.set(x, y, x + size, y + size);
			this.editButton.updateBounds(this.iconBounds);
			
			// update next row of buttons
			y += size + margin;
			x = bounds.left + (bounds.width() - whole) / 2;
			this.iconBounds.set(x, y, x + size, y + size);
			this.checkInButton.updateBounds(this.iconBounds);
			
			x += size + margin;
			this.iconBounds.set(x, y, x + size, y + size);
			this.checkOutButton.updateBounds(this.iconBounds);
			
			
			// In the example, iconSize is 108 and padding 27, so the menu button spans (945,27) to
			// (1053,135) and the logo top is 27 + 36 = 63.
			final int iconSize = h / 10;
			int padding = iconSize / 4;
			if (padding < 0) {
				padding = 0;
			}
			
			int menuX = (bounds.right - (iconSize + padding));
			
			// compute logo position
			this.logoX = bounds.left + (w - this.logoWidth) / 2;
			this.logoY = bounds.top + padding + iconSize / 3;
			// compute menu button
			this.iconBounds.set(menuX, bounds.top + padding, menuX + iconSize, bounds.top + padding + iconSize);
			this.menuButton.updateBounds(iconBounds);
			
			
			// menu
			int menuMargin = padding / 2;
			// The menu width uses the shorter side, not the view width. In the example it is 702,
			// so the menu spans x 378..1067 and y 162..1812.
			int menuWidth = (int) (h * 0.65f);
			
			int menuX1 = bounds.right - menuWidth;
			int menuY1 = bounds.top + padding + iconSize + padding;
			int menuX2 = bounds.right - menuMargin;
			int menuY2 = bounds.bottom - iconSize;
			this.iconBounds.set(menuX1, menuY1, menuX2, menuY2);
			this.menu.setBounds(this.iconBounds);
			
			this.postInvalidate();
		}
		catch (Throwable e) {
		}
	}
	
	
	public void showMenu() {
		try {
			this.menuOpen = true;
			this.updateMenuItems();
			postInvalidate();
		}
		catch (Throwable e) {
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		this.getDrawingRect(bounds);
		
		this.drawBackground(canvas);
		this.drawLogo(canvas);
		
		this.scanButton.draw(canvas);
		this.editButton.draw(canvas);
		this.checkInButton.draw(canvas);
		this.checkOutButton.draw(canvas);
		this.menuButton.draw(canvas);
		// The menu is drawn last so it covers the buttons and logo.
		if (this.menuOpen) {
			this.menu.draw(canvas);
		}
	}
	
	
	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		layoutButtons();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// An open menu gets the event first. Then comes the menu button, which is offered the
		// touch before the outside-tap check, then the four command buttons, and finally the
		// default View handling.
		if (this.menuOpen) {
			if (this.menu.onTouchEvent(motionEvent)) {
				return true;
			}
		}
		
		if (this.menuButton.handleTouch(motionEvent, 0)) {
			return true;
		}
		
		if (handleOutsideTap(motionEvent)) {
			return true;
		}
		
		if (this.scanButton.handleTouch(motionEvent, 0)) {
			return true;
		}
		
		if (this.editButton.handleTouch(motionEvent, 0)) {
			return true;
		}
		
		if (this.checkInButton.handleTouch(motionEvent, 0)) {
			return true;
		}
		
		if (this.checkOutButton.handleTouch(motionEvent, 0)) {
			return true;
		}
		
		return super.onTouchEvent(motionEvent);
	}
}
