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
		return encoder.hasChecksum();
	}

	public boolean setBarcodeText(String text) {
		//treat null as an empty string
		this.barcodeText = text;
		if (text == null)
			this.barcodeText = "";

		// The result is true when the encoder keeps the text unchanged or returns null, or when
		// the padded length differs from maxLength. Otherwise barcodeText takes the encoder's text.
		boolean accepted = false;
		int maxLength = encoder.getMaxLength();
		if (!encoder.hasChecksum()) {

			encoder.setText(this.barcodeText);
			String encoderText = encoder.getText();
			if (null != encoderText) {
				if (this.barcodeText.compareTo(encoderText) == 0)
					accepted = true;
				else
					this.barcodeText = encoderText;
			} else
				accepted=true;
		} else {//has checksum, so pad with zeros
			text = this.barcodeText;

			// Pads up to the encoder's length. With length 13, "123" gets ten zeros, and longer text
			// passes unchanged.
			while (maxLength > text.length())
				text += "0";

			encoder.setText(text);

			if (this.barcodeText.length() != maxLength)
				accepted = true;
			else {
				String encoderText = encoder.getText();
				if (null != encoderText) {
					if (this.barcodeText.compareTo(encoderText) == 0)
						accepted = true;
					else
						this.barcodeText = encoderText;
				}
				else accepted=true;
			}
		}

		// postInvalidate lets this run from a non-UI thread.
		this.postInvalidate();


		return accepted;
	}

	public String getBarcodeString() {
		return encoder.getText();
	}

	public int getBarcodeTextLen() {
		return encoder.getMaxLength();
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

	public void setType(int type) {
		if (type == encoder.getType())
			return;

		encoder.setStrategy(type);

		int maxLength = encoder.getMaxLength();

		// The text is cut to the new length before being set again.
		if (barcodeText.length() > maxLength)
			barcodeText = barcodeText.substring(0, maxLength);

		setBarcodeText(barcodeText);
	}

}
