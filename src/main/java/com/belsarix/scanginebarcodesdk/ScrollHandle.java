/*
 * Draws a round scroll handle inside the inherited bounds. It first fills a circle whose color
 * depends on state and on pressed, then draws three dots stacked vertically in the middle. Both
 * drawing methods use the inherited textPaint and discard any exception.
 */
package com.belsarix.scanginebarcodesdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;

public class ScrollHandle extends TouchItem {
	
	protected int circleColor = 0xff949086;
	protected int dotColor = 0xff210900;
	protected int activeColor = 0xfff3b848;
	

	protected int pressedCircleColor = 0xff5e5e5e;
	protected int pressedDotColor = 0xffdddfde;
	
    protected boolean pressed = false;
	public ScrollHandle(int id) {
		super(id);
		new Path();
		// Alpha 0x55 over the gray 0x5e5e5e: 0x55ffffff & 0xff5e5e5e gives 0x555e5e5e, a
		// translucent form of the field's initial color.
		pressedCircleColor = 0x55ffffff & (~(0x00a1a1a1));		
	}

	// filled circle in the color of the current state
    @Override
    protected void drawBackground(Canvas cnv)
    {
    	try {
	        int w = (int)textPaint.getStrokeWidth();
	        int x = (bounds.left + bounds.right) / 2;
	        int y = (bounds.top + bounds.bottom) / 2;
	        
	        // The radius is half the shorter side, so the circle fits the bounds: 40 by 60 px
	        // gives radius 20.
	        float d = bounds.width();
	        if (d > bounds.height()) {
	        	d = bounds.height();
	        }
	        d = d / 2;
	        
	        // State 1 uses activeColor whether or not the handle is pressed; the other states pick
	        // the pressed or normal circle color.
	        if (state == 2) {
	        	if (pressed) {
	       			textPaint.setColor(pressedCircleColor);
	       		}else {
	       			textPaint.setColor(circleColor);
	       		}
	        	textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        	cnv.drawCircle(x, y, d, textPaint);
	        	
	        }else if (state == 1) {
	       		textPaint.setColor(activeColor);
	        	textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        	cnv.drawCircle(x, y, d, textPaint);
	       		
	        }else {
	       		if (pressed) {
	       			textPaint.setColor(pressedCircleColor);
	       		}else {
	       			textPaint.setColor(circleColor);
	       		}
	        	textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        	cnv.drawCircle(x, y, d, textPaint);
	        	
	        }
    	}catch(Throwable t) {
    		
    	}
    }
    
    // three vertically stacked dots
    @Override
    protected void drawContent(Canvas cnv)
    {
    	try {
	        if (pressed) {
	            textPaint.setColor(pressedDotColor);
	    	}else {
	            textPaint.setColor(dotColor);
	    	}
		    textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		    
	        float w = bounds.width();
	        int r = bounds.height();
	        // Dot radius is a sixteenth of the height, at least 1 px, and the dots sit 4 radii
	        // apart. For example, height 64 gives radius 4 and dots at center - 16, center and
	        // center + 16, spanning 40 px.
	        r = r / 16;
	        if (r < 1) r = 1;
	        int x = (bounds.left + bounds.right) / 2;
	        int y = (bounds.top + bounds.bottom) / 2;
	        
	        cnv.drawCircle(x, y - r * 4, r, textPaint);
		    
	        y = (bounds.top + bounds.bottom) / 2;
	        cnv.drawCircle(x, y, r, textPaint);
	        
	        cnv.drawCircle(x, y + r * 4, r, textPaint);
    	}catch(Throwable t) {
    		
    	}
    }   	
}
