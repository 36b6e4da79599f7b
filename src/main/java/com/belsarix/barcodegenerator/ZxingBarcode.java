/*
 * Shared base for barcode types drawn through a ZXing writer. setText clears the previous result
 * and checks the text with isValid, using getMaxLength and isAllowed. It then lets toContents
 * adjust the text and encode turn it into module flags. draw later sizes the modules to fit the
 * bounds. Subclasses supply encode, isAllowed, getMaxLength and getType, and may override
 * toContents and setText.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

/**
 * Draws the modules a ZXing writer returns for the text, with a quiet zone of quietZoneModules on
 * each side and the encoded text centred under the bars. Text of variable length passes as typed,
 * up to getMaxLength characters that isAllowed accepts.
 */
public abstract class ZxingBarcode extends BarcodeDelegate {

    protected Rect bounds = new Rect();
    protected RectF barRect = new RectF();
    private int quietZoneModules = 10;
    private TextPaint paint = new TextPaint(0);
    /**
     * One flag per module, where true is a dark module. Empty when the text could not be encoded.
     */
    protected boolean []modules = new boolean[0];
    /**
     * What the modules hold, printed under them.
     */
    protected String contents = "";
    /**
     * The text as passed to setText and returned by getText; it differs from contents when
     * toContents pads or changes it.
     */
    protected String encodedText = "";

    ZxingBarcode() {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns one flag per module for contents that toContents has already converted.
     */
    protected abstract boolean[] encode(String contents);

    protected abstract boolean isAllowed(char c);

    /**
     * The text the modules are made from; by default the text itself.
     */
    protected String toContents(String text) {
        return text;
    }

    @Override
    public String getText() {
        return encodedText;
    }

    @Override
    public void draw(Canvas canvas) {
        int i,count;
        float left,moduleWidth,textSize,max,textLeft;

        paint.setColor(Color.WHITE);
        canvas.drawRect(bounds,paint);
        paint.setColor(Color.BLACK);

        count = modules.length;
        // Geometry is recomputed on every draw from the current module count, so setBounds need
        // not be called again after setText. Example: 80 modules in 1000 pixels give 1000 / (80 +
        // 20) = 10-pixel modules and a textSize of 80, capped at a quarter of the height.
        moduleWidth = bounds.width() / (float)(count + quietZoneModules * 2);
        textSize = moduleWidth * 8.0f;
        max = bounds.height() / 4.0f;

        if(textSize > max)
            textSize = max;

        left = bounds.left + moduleWidth * quietZoneModules;
        barRect.top = bounds.top;
        // Bars stop one textSize above the bottom, leaving a band for the text.
        barRect.bottom = bounds.bottom - textSize;

        // Each run of dark modules is drawn as one rectangle.
        for(i = 0;i < count;i++) {
            if(!modules[i]) continue;

            barRect.left = left + moduleWidth * i;

            // Example: flags true,true,false,true draw modules 0 to 1 as one rectangle and module
            // 3 as another.
            while(i + 1 < count && modules[i + 1])
                i++;

            barRect.right = left + moduleWidth * (i + 1);
            canvas.drawRect(barRect,paint);
        }

        paint.setTextSize(textSize);
        // The text is centred on the whole bounds width, with its baseline at bounds.bottom inside
        // the band below the bars.
        textLeft = bounds.left + (bounds.width() - paint.measureText(contents)) * 0.5f;
        canvas.drawText(contents,textLeft,bounds.bottom,paint);
    }

    @Override
    public void setBounds(Rect rect) {
        // A null rect keeps the previous bounds.
        if(rect == null) return;

        bounds.set(rect);
    }

    /**
     * Text that is null, empty or not valid leaves getText empty and no modules to draw.
     */
    @Override
    public void setText(String text) {
        String s;

        encodedText = "";
        contents = "";
        modules = new boolean[0];

        if(text == null || text.length() <= 0 || !isValid(text)) return;

        // modules, contents and encodedText are set only after encode returns, so if encode throws
        // they stay as cleared above.
        s = toContents(text);
        modules = encode(s);
        contents = s;
        encodedText = text;
    }

    /**
     * Null and empty text count as valid, as in UpcEBarcode.
     */
    @Override
    public boolean isValid(String text) {
        int i,length;

        if(text == null) return true;
        length = text.length();
        if(length > getMaxLength()) return false;

        for(i = 0;i < length;i++) {
            if(!isAllowed(text.charAt(i)))
                return false;
        }

        return true;
    }

    @Override
    public boolean hasChecksum() {
        return false;
    }
}
