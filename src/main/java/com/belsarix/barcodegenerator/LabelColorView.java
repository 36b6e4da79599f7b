/*
 * Shows a white area with a SegmentedSelector on it and feeds every touch to that selector, which
 * reports back through onItemSelected and onPressChanged. colorType tracks the selected segment,
 * so getColor reads the current choice. setColor and setColorType push a choice the other way and
 * move the selector to match, and updateBounds sizes the selector to the view on each size change.
 */
package com.belsarix.barcodegenerator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Wraps a SegmentedSelector that works in color types. getColor and setColor map types 0, 1 and 2 to
 * fixed ARGB values and must stay in step.
 */
public class LabelColorView extends View implements SegmentedSelector.SelectionListener {

	protected Rect bounds=new Rect();
	protected Paint fillPaint=new Paint();
	protected Paint textPaint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Index of the selected segment; 0 also stands for white and for any color setColor does not
	 * know.
	 */
	protected int colorType=0;
	protected SegmentedSelector colorPicker=new SegmentedSelector();

	public LabelColorView(final Context context) {
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		initPicker();
	}

	public LabelColorView(final Context context,final AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		initPicker();
	}

	public LabelColorView(final Context context,final AttributeSet attrs,int style) {
		super(context, attrs, style);
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		initPicker();
	}

	@Override
	public void onPressChanged(){postInvalidate();}

	/**
	 * Records the tapped segment as the current color type.
	 */
	@Override
	public void onItemSelected(final int type){
		try{
			colorType=type;
			getColor();
		}catch(final Throwable t){}
	}

	protected void drawBackground(Canvas canvas){
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(bounds,fillPaint);
	}

	public void initPicker(){
		colorPicker.setListener(this);
		colorPicker.setSelectedIndex(colorType);
	}

	protected void drawPicker(Canvas canvas){
		colorPicker.draw(canvas);
	}

	/**
	 * Detaches this view so the selector stops calling back.
	 */
	public void clearListener(){colorPicker.setListener(null);}

	/**
	 * Returns false if measuring or resizing the selector throws.
	 */
	protected boolean updateBounds(){
		try{
			getDrawingRect(bounds);
			colorPicker.setArea(bounds);
		}catch(final Throwable t){return false;}
		return true;
	}

	public int getColor(){
		int ret=Color.WHITE;
		switch(colorType){
			default:break;
			case 1:ret=0xFFF3B848;break;
			case 2:ret=0xFFB3172A;break;
		}
		return ret;
	}

	@Override
	protected void onDraw(Canvas canvas){
		try{
		getDrawingRect(bounds);
		drawBackground(canvas);
		drawPicker(canvas);
		}catch(final Throwable t){}
	}

	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh){
		super.onSizeChanged(w,h,oldw,oldh);
		// Text size is half the view height, e.g. 80 px gives 40.
		int fontSize=h*2/4;
		textPaint.setTextSize(fontSize);
		updateBounds();
	}

	/**
	 * Always returns true, so this view keeps receiving the rest of each gesture.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event){
		try{colorPicker.onTouchEvent(event);}catch(final Throwable t){}
		return true;
	}

	/**
	 * Any color other than the two listed selects type 0, so setColor(getColor()) keeps each of
	 * types 0, 1 and 2.
	 */
	public void setColor(final int color){
		colorType=0;
		switch(color){
			default:break;
			case 0xFFB3172A:{colorType=2;}break;
			case 0xFFF3B848:{colorType=1;}break;
		}
		colorPicker.setSelectedIndex(colorType);
	}

	public void setColorType(final int type){
		colorType=type;
		colorPicker.setSelectedIndex(type);
	}
};
