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
 * Draws word-wrapped text in a translucent rounded box as a scan overlay. drawOverlay makes two
 * passes with the same break rule: the first counts lines to size the box, and the second draws
 * each line. Only the first 150 characters are measured and drawn. setText and setVisible control
 * what is shown, and initDensity makes ptToPx scale with screen density.
 */
public class WrappedTextRenderer implements ScanCallback {

	protected String text = null;
	protected TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected RectF textArea = new RectF();
	protected Rect textBounds = new Rect();
	protected boolean visible = false;
	protected float charWidths[] = new float[150];

	/**
	 * Points to pixels at 160 dpi, scaled by density. For example, 12 pt gives 26.67 px at density
	 * 1.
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
	public void drawOverlay(Canvas canvas, Rect bounds, int centerX, int centerY) {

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
			int lineHeight = (int) ptToPx(12);
			int cornerRadius = w / 12;
			textArea.set(bounds);
			// Left margin of w/20. maxLineWidth subtracts that margin on both sides, so w=600
			// gives 540.
			int textLeft = bounds.left + w / 20;

			// Text height is 58% of the line height.
			paint.setTextSize(lineHeight * 0.58f);
			paint.setColor(0xffdddfde);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(1);

			float lineWidth = 0;
			int lineY = 0;
			// The box sits at the top when the bounds start at or below centerY. Otherwise
			// it is pinned to the bottom.
			boolean boxAtTop = bounds.top >= centerY;

			int len = text.length();

			// Capped at the length of charWidths, so longer text is cut off.
			int cnt = len;
			if (cnt > charWidths.length)
				cnt = charWidths.length;
			paint.getTextWidths(text, 0, cnt, charWidths);

			int maxLineWidth = w - w / 20 * 2;

			int num_lines = 1;

			lineWidth = 0;
			int i = 0;
			int start = 0;
			int lastSpace = -1;
			// First pass only counts lines, using the same break rule as the drawing pass so the
			// box height matches. On overflow, scanning restarts just after the last whitespace;
			// a line with no whitespace breaks where it overflows. lastSpace < start means none.
			while (i < cnt) {
				char ch = text.charAt(i);
				switch (ch) {
				case ' ':
				case '\n':
				case '\t':
					lastSpace = i;
					i += 1;
					continue;
				}
				lineWidth += charWidths[i];

				if (lineWidth > maxLineWidth) {
					// Example with 10-px characters, max 30, and "ab cd": the width overflows at
					// "d", so the line breaks at the space and "cd" starts the next line, giving
					// two lines. With no space, max(i, start+1) ensures even one over-wide
					// character advances the scan.
					int end = lastSpace >= start ? lastSpace : Math.max(i, start + 1);
					if (start < end)
						num_lines += 1;
					start = lastSpace >= start ? lastSpace + 1 : end;
					lastSpace = start - 1;
					i = start;
					lineWidth = 0;
					continue;
				}
				i += 1;
			}

			// The box grows downward from bounds.top, or is placed so that it ends at
			// bounds.bottom when boxAtTop is false.
			int boxHeight = num_lines * lineHeight;

			lineWidth = 0;

			lineY = bounds.top;
			if (!boxAtTop)
				lineY += bounds.height() - boxHeight;
			textArea.top = lineY;
			textArea.bottom = textArea.top + boxHeight;

			paint.setColor(0x77000000);
			canvas.drawRoundRect(textArea, cornerRadius, cornerRadius, paint);

			paint.setColor(0xffdddfde);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			// The whole text's bounds set one vertical offset that is shared by every line.
			paint.getTextBounds(text, 0, text.length(), textBounds);
			i = 0;
			lastSpace = -1;
			int lineStart = 0;
			while (i < cnt) {
				char ch = text.charAt(i);
				if (ch == ' ' || ch == '\t' || ch == '\n') {
					lastSpace = i;
					i += 1;
					continue;
				}
				lineWidth += charWidths[i];
				if (lineWidth > maxLineWidth) {
					int end = lastSpace >= lineStart ? lastSpace : Math.max(i, lineStart + 1);
					// the line advances only when something is drawn
					if (lineStart < end) {
						lineY += lineHeight;
						// lineY marks the bottom of the line, and the offset centers the text
						// height within lineHeight.
						int baselineOffset = (lineHeight - textBounds.height()) / 2;
						canvas.drawText(text, lineStart, end, textLeft, lineY - baselineOffset,
								paint);
					}
					lineStart = lastSpace >= lineStart ? lastSpace + 1 : end;
					lastSpace = lineStart - 1;
					i = lineStart;
					lineWidth = 0;
					continue;
				}
				i += 1;
			}
			// Text after the last break is drawn one line below the last drawn line.
			if (lineStart < cnt) {
				int baselineOffset = (lineHeight - textBounds.height()) / 2;
				canvas.drawText(text, lineStart, cnt, textLeft, lineY + lineHeight - baselineOffset, paint);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void setText(String t) {
		text = t;
	}

	public void setVisible(boolean b) {
		visible = b;
	}
}
