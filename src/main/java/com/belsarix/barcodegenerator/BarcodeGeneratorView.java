package com.belsarix.barcodegenerator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BarcodeGeneratorView extends View {
	protected Rect drawingRect = new Rect();
	protected Paint paint = new Paint();
	protected Rect barRect = new Rect();
	public String barcodeText = "";

	BarcodeRenderer encoder = new BarcodeRenderer();

	public BarcodeGeneratorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		set(context);
	}

	public BarcodeGeneratorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		set(context);
	}

	public BarcodeGeneratorView(Context context) {
		super(context);
		set(context);
	}

	private void set(Context c) {

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		setBarcodeText("0000000000000");
	}

	protected void updateBounds() {
		try {
			this.getDrawingRect(drawingRect);
			int width = drawingRect.width();
			int height = drawingRect.height();

			// The insets are a tenth of the width per side and an eighth of the height. A 400x160
			// view gives a 320x120 bar area.
			int padx = width / 10;
			int pady = height / 8;

			barRect.left = drawingRect.left + padx;
			barRect.top = drawingRect.top + pady;
			barRect.right = drawingRect.right - padx;
			barRect.bottom = drawingRect.top + height - pady;

			// Any failure is swallowed, so the encoder keeps its previous bounds.
			encoder.setBounds(barRect);
		} catch (Throwable t) {
			// ignored
		}
	}

	public boolean isValidText(String t) {
		return encoder.isValid(t);
	}

	public boolean hasChecksum() {
		return encoder.isEmpty();
	}

	public boolean setBarcodeText(String text) {
		//treat null as an empty string
		this.barcodeText = text;
		if (text == null)
			this.barcodeText = "";

		// The result is true when the encoder keeps the text unchanged or returns null, or when
		// the padded length differs from barLen. Otherwise barcodeText takes the encoder's text.
		boolean size_changed = false;
		int barLen = encoder.getWidth();
		String t;
		if (!encoder.isEmpty()) {

			encoder.setText(this.barcodeText);
			String b = encoder.getText();
			if (null != b) {
				if (this.barcodeText.compareTo(b) == 0)
					size_changed = true;
				else
					this.barcodeText = b;
			} else
				size_changed=true;
		} else {//has checksum, so pad with zeros
			text = this.barcodeText;

			// Pads up to the encoder width. With width 13, "123" gets ten zeros, and longer text
			// passes unchanged.
			while (barLen > text.length())
				text += "0";

			encoder.setText(text);

			if (this.barcodeText.length() != barLen)
				size_changed = true;
			else {
				String b = encoder.getText();
				if (null != b) {
					if (this.barcodeText.compareTo(b) == 0)
						size_changed = true;
					else
						this.barcodeText = b;
				}
				else size_changed=true;
			}
		}

		// postInvalidate lets this run from a non-UI thread.
		this.postInvalidate();


		return size_changed;
	}

	public String getBarcodeString() {
		return encoder.getText();
	}

	public int getBarcodeTextLen() {
		return encoder.getWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		//Update drawing dimensions
		this.getDrawingRect(drawingRect);

		if (null == canvas)
			return;
		canvas.drawRect(drawingRect, paint);

		// draw barcode directly to canvas
		encoder.draw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		updateBounds(); //resize barcode to fit frame
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void setType(int booklandEan) {
		if (booklandEan == encoder.getHeight())
			return;

		encoder.setStrategy(booklandEan);

		int barLen = encoder.getWidth();

		// The text is cut to the new width before being set again.
		if (barcodeText.length() > encoder.getWidth())
			barcodeText = barcodeText.substring(0, barLen);

		setBarcodeText(barcodeText);
	}

}
