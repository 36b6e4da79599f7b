package com.belsarix.scanginebarcodesdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.belsarix.barcodescansdk.ScanCallback;

/**
 * Draws the text word-wrapped inside a translucent rounded box, either at the top or at the bottom
 * of the bounds.
 */
public class WrappedTextRenderer implements ScanCallback {

	protected String text = null;
	protected TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected RectF textArea = new RectF();
	protected Rect textBounds = new Rect();
	protected boolean visible = false;
	/**
	 * Only the first 150 characters are measured and drawn; the rest are dropped.
	 */
	protected float charWidths[] = new float[150];

	/**
	 * Converts points to pixels. 12 pt at density 2 gives 12*160/72*2, about 53 px.
	 */
	protected float ptToPx(float pt) {
		return pt * 160 / 72 * density;
	}

	private float density = 1;

	public void initDensity(Context ctx) {
		Resources rs = ctx.getResources();
		DisplayMetrics metrics = rs.getDisplayMetrics();
		density = metrics.density;
	}

	@Override
	public void drawOverlay(Canvas canvas, Rect bounds, int what, int selection_top) {

		if (!visible)
			return;
		if (text == null)
			return;
		if (text.length() <= 0) {
			return;
		}
		try {
			int w = bounds.width();
			int h = bounds.height();
			float tpx = ptToPx(12);
			int th = (int) tpx;
			int ri = w / 12;
			textArea.set(bounds);
			int xx0 = bounds.left + w / 20;
			int yy0 = bounds.top;

			paint.setTextSize(th * 0.58f);
			paint.setColor(0xffdddfde);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(1);

			float tw = 0;
			int yy = 0;
			// The box sits at the top when the bounds start at or below selection_top. Otherwise
			// it is pinned to the bottom.
			boolean too_early = bounds.top >= selection_top;

			int len = text.length();

			int cnt = len;
			if (cnt > charWidths.length)
				cnt = charWidths.length;
			paint.getTextWidths(text, 0, cnt, charWidths);

			// A 5% margin on each side; a width of 400 leaves 360.
			int total_w = w - w / 20 * 2;

			int num_lines = 1;

			tw = 0;
			int i = 0;
			int start = 0;
			int last_i = -1;
			// First pass only counts lines, using the same break rule as the drawing pass so the
			// box height matches. On overflow, scanning restarts just after the last whitespace;
			// a line with no whitespace breaks where it overflows. last_i < start means none.
			while (i < cnt) {
				char ccc = text.charAt(i);
				switch (ccc) {
				case ' ':
				case '\n':
				case '\t':
					last_i = i;
					i += 1;
					continue;
				}
				tw += charWidths[i];

				if (tw > total_w) {
					int end = last_i >= start ? last_i : Math.max(i, start + 1);
					if (start < end)
						num_lines += 1;
					start = last_i >= start ? last_i + 1 : end;
					last_i = start - 1;
					i = start;
					tw = 0;
					continue;
				}
				i += 1;
			}

			int h_draw = num_lines * th;

			tw = 0;

			yy = bounds.top;
			if (!too_early)
				yy += bounds.height() - h_draw;
			textArea.top = yy;
			textArea.bottom = textArea.top + h_draw;

			paint.setColor(0x77000000);
			canvas.drawRoundRect(textArea, ri, ri, paint);

			paint.setColor(0xffdddfde);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			// One text height serves every line, so the vertical offset is the same on each.
			paint.getTextBounds(text, 0, text.length(), textBounds);
			i = 0;
			last_i = -1;
			int breaks0 = 0;
			while (i < cnt) {
				char ccc = text.charAt(i);
				if (ccc == ' ' || ccc == '\t' || ccc == '\n') {
					last_i = i;
					i += 1;
					continue;
				}
				tw += charWidths[i];
				if (tw > total_w) {
					int end = last_i >= breaks0 ? last_i : Math.max(i, breaks0 + 1);
					// the line advances only when something is drawn
					if (breaks0 < end) {
						yy += th;
						int efx = (th - textBounds.height()) / 2;
						canvas.drawText(text, breaks0, end, xx0, yy - efx,
								paint);
					}
					breaks0 = last_i >= breaks0 ? last_i + 1 : end;
					last_i = breaks0 - 1;
					i = breaks0;
					tw = 0;
					continue;
				}
				i += 1;
			}
			// Whatever follows the last break goes on one more line.
			if (breaks0 < cnt) {
				int efx = (th - textBounds.height()) / 2;
				canvas.drawText(text, breaks0, cnt, xx0, yy + th - efx, paint);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		;
	}

	public void setText(String t) {
		text = t;
	}

	public void setVisible(boolean b) {
		visible = b;
	}
}
