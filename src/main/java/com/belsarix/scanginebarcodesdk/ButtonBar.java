/*
 * A bottom strip of three button slots that is painted on a Canvas and hit-tested from touch
 * events. setBounds stores the area and splits its width evenly among slots that have a label,
 * dividing by at least two. draw and actionAt both walk the slots left to right, adding up the
 * same widths, so a painted cell and its touch area line up. onTouchEvent remembers the action
 * under the finger on down and reports a click to the listener on up. Slot 0 is the left button
 * and slot 2 the right one.
 */
package com.belsarix.scanginebarcodesdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

public class ButtonBar {

	/**
	 * A slot with a null label gets width 0 and is skipped by hit-testing. Action -1 can never be
	 * clicked, because a click needs pressedAction >= 0.
	 */
	static class ButtonItem {
		public int action = -1;
		public String label = null;
		public int width = 0;
		public boolean highlighted = false;
	}

	public interface ButtonListener {
		public void onItemClicked(int id);

		public void onPressChanged();
	}

	private String closeLabel = "Close";

	/**
	 * Example: with width 900 and both side labels set, each labelled slot gets 450. With only the
	 * left label set, it still gets 450 and the right half stays empty.
	 */
	private void layoutItems() {
		try {
			int cnt = items.length;
			int valid_cnt = 0;
			for (int i = 0; i < cnt; i++) {
				ButtonItem item = items[i];
				if (item == null)
					continue;
				if (item.label != null) {
					valid_cnt += 1;
				}
			}
			// The floor of two keeps a lone button at half width and avoids dividing by zero when
			// no slot has a label.
			if (valid_cnt < 2) {
				valid_cnt = 2;
			}
			int w = bounds.width();
			int item_w = w / valid_cnt;
			for (int i = 0; i < cnt; i++) {
				ButtonItem item = items[i];
				if (item == null)
					continue;
				if (item.label != null) {
					item.width = item_w;
				} else {
					item.width = 0;
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Replaces every slot with an empty item and then restores the left button with closeLabel, so
	 * any right button is removed.
	 */
	private void resetItems() {
		int cnt = items.length;
		for (int i = 0; i < cnt; i++) {
			items[i] = new ButtonItem();
		}
		setLeftButton(closeLabel);
	}

	/**
	 * Accumulates slot widths from bounds.left. For example, with widths 450 and 450, x=600 passes
	 * 450 and falls before 900, which returns the right slot's action. Pixels past the summed
	 * widths, such as remainders of integer division, return -1.
	 */
	protected int actionAt(int x, int y) {
		int xa = bounds.left;
		if (x < xa)
			return -1;
		if (x > bounds.right)
			return -1;
		int ya = bounds.top;
		if (y < ya)
			return -1;
		if (y > bounds.bottom)
			return -1;
		int cnt = items.length;
		for (int i = 0; i < cnt; i++) {
			ButtonItem item = items[i];
			if (item == null)
				continue;
			if (item.label != null) {
				xa += item.width;
				if (x < xa)
					return item.action;
			}
		}
		return -1;
	}

	public void reset() {
		try {
			resetItems();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void draw(Canvas canvas) {
		int x = bounds.left;
		int y = bounds.top;
		int h = bounds.height();
		paint.setColor(lineColor);
		int height = bounds.height();
		int cnt = items.length;
		// This is integer division: a height of 120 gives a stroke of 2, and heights under 50 give
		// 0, which Android draws as a hairline.
		float lw = height / 50;
		paint.setColor(0x33000000);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(bounds, paint);
		paint.setColor(lineColor);
		// Saved so that each separator can restore the original stroke width before text is drawn.
		float lwt = paint.getStrokeWidth();
		paint.setStrokeWidth(lw);
		canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top,
				paint);
		paint.setStrokeWidth(lwt);
		int x0 = x;
		// separator position, advanced only where a separator is drawn
		float lineX = x;
		ButtonItem pitem = items[cnt - 1];
		for (int i = 0; i < cnt; i++) {
			ButtonItem item = items[i];
			if (item == null)
				continue;
			cellRect.left = x0;
			cellRect.right = x0 + item.width;
			cellRect.top = bounds.top;
			cellRect.bottom = bounds.bottom;
			if (item.action == pressedAction) {
				paint.setColor(0xff222222);
				canvas.drawRect(cellRect, paint);
			}
			// A separator follows each slot except the last.
			if (i < cnt - 1) {
				if (i == 0 || (pitem != null && pitem.label != null)) {
					paint.setColor(lineColor);
					paint.setStrokeWidth(lw);
					lineX += item.width;
					canvas.drawLine(lineX, bounds.top, lineX, bounds.bottom, paint);
					paint.setStrokeWidth(lwt);
				}
			}
			if (item.label != null) {
				paint.setColor(item.highlighted ? highlightColor : lineColor);
				boolean enlargedText = false;
				// The "+" and "-" labels are drawn larger, and the text size is restored after
				// drawing.
				if (item.label.compareTo("+") == 0) {
					paint.setTextSize(2 * textSize);
					paint.getTextBounds("+", 0, 1, textBounds);
					enlargedText = true;
				} else if (item.label.compareTo("-") == 0) {
					paint.setTextSize(2.4f * textSize);
					paint.getTextBounds("+", 0, 1, textBounds);
					enlargedText = true;
				} else {
					paint.getTextBounds(item.label, 0, item.label.length(),
							textBounds);
				}
				// Centers the label in its cell. For example, cell 450 and text 90 wide give an
				// offset of 180. With h 120 and text 40 high, the baseline is at y+80.
				float textX = (item.width - textBounds.width()) / 2;
				float textY = y + h - (h - textBounds.height()) / 2;
				canvas.drawText(item.label, textX + x0, textY, paint);
				if (enlargedText) {
					paint.setTextSize(textSize);
				}
			}
			x0 += item.width;
		}
	}

	private float textSize = 10;

	/**
	 * Must run before draw or touch handling give useful results. Relayouts the slots and sets the
	 * text size to a third of the height, so 120 gives 40.
	 */
	public void setBounds(Rect r) {
		bounds.set(r);
		int h = bounds.height();
		bounds.width();
		layoutItems();
		textSize = h / 3;
		paint.setTextSize(textSize);
	}

	private ButtonListener listener = null;

	public void setListener(ButtonListener l) {
		listener = l;
	}

	public void setLeftButton(String label) {
		ButtonItem it = new ButtonItem();
		// A null label falls back to "Close". The listener receives 203 when this button is
		// clicked.
		it.label = label == null ? "Close" : label;
		it.width = 10; // dummy real size set later
		it.action = 203;
		items[0] = it;
		layoutItems();
	}

	public void setRightButton(String label, int action) {
		ButtonItem it = new ButtonItem();
		it.label = label;
		it.width = 10; // dummy real size set later
		it.action = action;
		// Slot 1 is never filled by either setter.
		items[2] = it;
		layoutItems();
	}

	private Rect bounds = new Rect();
	private Rect cellRect = new Rect();
	private Rect textBounds = new Rect();
	private TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	protected int downX = 0;
	protected int downY = 0;

	protected boolean pressed = false;

	public boolean onTouchEvent(MotionEvent event) {
		try {

			boolean rv = false;
			int action = event.getActionMasked();
			int touch_x = (int) event.getX();
			int touch_y = (int) event.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Cleared on every down so that a stale press never carries into a new gesture.
				pressed = false;
				pressedAction = -1;
				if (bounds.contains(touch_x, touch_y)) {
					pressed = true;
					downX = touch_x;
					downY = touch_y;
					pressedAction = actionAt(touch_x, touch_y);
					if (listener != null) {
						listener.onPressChanged();
					}
				}
				rv = pressed;
				break;
			case MotionEvent.ACTION_UP:
				if (!pressed)
					return false;
				// The up point only has to be inside the bar. The click also requires that the
				// down point, hit-tested again against the current layout, still maps to the
				// pressed action, so a relayout between down and up suppresses it.
				if (pressedAction >= 0 && bounds.contains(touch_x, touch_y)) {
					int downAction = actionAt(downX, downY);
					if (pressedAction == downAction && listener != null) {
						listener.onItemClicked(pressedAction);
					}
				}
				pressedAction = -1;
				if (listener != null) {
					listener.onPressChanged();
				}
				rv = true;
				break;
			// Moves are consumed while pressed but change no state.
			case MotionEvent.ACTION_MOVE:
				if (!pressed)
					return false;
				int dx = touch_x - downX;
				int dy = touch_y - downY;
				break;
			case MotionEvent.ACTION_CANCEL:
				if (!pressed)
					return false;
				pressed = false;
				pressedAction = -1;
				if (listener != null) {
					listener.onPressChanged();
				}
				rv = true;
				break;
			}
			// An active press makes every event report as handled.
			if (pressed)
				rv = true;
			return rv;
		} catch (Throwable e) {
		}
		;
		// Any exception also reports the event as handled.
		return true;
	}

	private int pressedAction = -1;
	private int lineColor = 0xbbffffff;
	private int highlightColor = 0xffffffff;

	private ButtonItem items[] = new ButtonItem[3];

}
