/*
 * Holds one label's content (optional top text, optional bottom text, a barcode string with its
 * numeric type), its fill color and its rectangle, and paints it onto a Canvas. setBarcode stores
 * the string and pushes type and text into a BarcodeRenderer; draw later computes a sub-rectangle
 * for that renderer and asks it to paint there. setBounds must be called before drawing, since
 * bounds starts as an empty Rect. Layout depends on whether the bounds are wider than tall, and
 * every drawn coordinate is moved up by bottomTextShift.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

public class BarcodeLabel {
    private TextPaint paint;
    /**
     * Label area in canvas coordinates; getBounds hands out this same object, so changes made
     * through it affect later drawing.
     */
    private Rect bounds = new Rect();
    /**
     * Scratch rectangle reused for the background fill and then for the barcode area given to the
     * renderer, which copies it into its own Rect.
     */
    private Rect clipBounds = new Rect();
    /**
     * Scratch rectangle that receives measured text extents; overwritten by every measurement.
     */
    private Rect textBounds= new Rect();
    private String topText, bottomText;
    private String barcode;
    private BarcodeRenderer renderer;
    private int barcodeType;
    /**
     * Background fill for non-empty labels only; empty labels are always filled white by
     * drawEmpty.
     */
    private int color;

    /**
     * Type 0 matches the renderer's initial Ean13BarcodeDelegate.
     */
    public BarcodeLabel(){
        paint=new TextPaint();
        topText=bottomText=null;
        renderer = new BarcodeRenderer();
        barcode=null;
        barcodeType = 0;
        color = Color.WHITE;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Placeholder for a label with no texts and no barcode: white fill and a translucent black
     * "(empty)" centred in the top third. For h = 90 the third is 30, the text size about 15.8,
     * and the baseline sits at top + 30 - (30 - textHeight) / 2.
     */
    protected void drawEmpty(Canvas canvas, int bottomTextShift){
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        clipBounds.set(bounds);
        // Moving both edges by the same amount shifts the rectangle up without changing its
        // height.
        clipBounds.top -= bottomTextShift;
        clipBounds.bottom -= bottomTextShift;
        canvas.drawRect(clipBounds, paint);
        int h = bounds.height();
        int w = bounds.width();
        paint.setColor(0x77000000);
        int oneThirdHeight = h / 3;
        paint.setTextSize(((float) oneThirdHeight) / 1.9f);
        final String emptyStr = "(empty)";
        paint.getTextBounds(emptyStr, 0, emptyStr.length(), textBounds);

        final int textX = bounds.left + (w - textBounds.width()) / 2;
        final int textY = bounds.top + oneThirdHeight - (oneThirdHeight - textBounds.height()) / 2;
        canvas.drawText(emptyStr, textX, textY - bottomTextShift, paint);
    }

    /**
     * A null rect is ignored; otherwise the values are copied, so later changes to the caller's
     * Rect do not move the label.
     */
    public void setBounds(Rect rect) {
        if(null==rect) return;
        bounds.set(rect);
    }

    public void setBottomText(String alphaNumeric) {
        bottomText=alphaNumeric;
    }

    /**
     * The string and type are stored even when the renderer throws, because the failure is
     * swallowed. An unknown type leaves the renderer's previous strategy in place while
     * barcodeType still records the new value.
     */
    public void setBarcode(String barcode, int type) {
        this.barcode = barcode;

        barcodeType = type;
        try {
            renderer.setStrategy(type);
            renderer.setText(this.barcode);
        }catch (Throwable _t) {

        }
    }

    public int getBarcodeType() {
        return barcodeType;
    }

    /**
     * Does nothing for a null canvas and paints the placeholder when isEmpty is true; otherwise
     * fills with color and lays out texts and barcode in black.
     */
    public void draw(Canvas canvas, int bottomTextShift) {
        if(null==canvas) return;

        if(isEmpty()){
            drawEmpty(canvas, bottomTextShift);
            return;
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(color);
        clipBounds.set(bounds);
        clipBounds.top -= bottomTextShift;
        clipBounds.bottom -= bottomTextShift;
        canvas.drawRect(clipBounds, paint);
        final int h = bounds.height();
        final int w = bounds.width();

        // smaller of the two sides
        int contentHeight = w;
        if (w > h) contentHeight = h;

        paint.setColor(Color.BLACK);

        // landscape: texts and barcode share the width; portrait: stacked vertically
        if(w>h){
            // Landscape with both texts: the top text is centred in the top third; the bottom text
            // fills a column of 2w/3 on the right of the lower two thirds; the barcode sits to the
            // left of that column.
            if(topText!=null || bottomText!=null) {
                if (topText != null && bottomText != null) {
                    int oneThirdHeight = h / 3;
                    int twoThirdsHeight = h - oneThirdHeight;
                    float textHeight = ((float) oneThirdHeight) / 1.9f;

                    paint.setTextSize(textHeight);
                    String text = topText;
                    paint.getTextBounds(text, 0, text.length(), textBounds);

                    // Width budget for the top text is w / 2.5 * 0.85, e.g. w = 300 gives 120,
                    // then 102; the size shrinks by 30% per pass until the text fits.
                    int desiredWidth = (int) (w/2.5f);
                    desiredWidth= (int) (desiredWidth*0.85);
                    while (textBounds.width() > desiredWidth) {
                        textHeight = (float) (textHeight * 0.7);
                        paint.setTextSize(textHeight);
                        paint.getTextBounds(text, 0, text.length(), textBounds);
                    }

                    final int textX = bounds.left + (w - textBounds.width()) / 2;
                    final int textY = bounds.top + oneThirdHeight - (oneThirdHeight - textBounds.height()) / 2;
                    canvas.drawText(text, textX, textY - bottomTextShift, paint);

                    text = bottomText;
                    // Starts at twoThirdsHeight / 1.8, e.g. h = 90 gives 60 / 1.8 ≈ 33.3, and
                    // shrinks by 30% until the width is at most 2w/3 (200 for w = 300).
                    textHeight = ((float) twoThirdsHeight) / 1.8f;
                    desiredWidth = 2 * w / 3;
                    do {
                        paint.setTextSize(textHeight);
                        paint.getTextBounds(text, 0, text.length(), textBounds);
                        if (textBounds.width() > desiredWidth) {
                            textHeight = (float) (textHeight * 0.7);
                        } else {
                            break;
                        }
                    } while (true);
                    // Centres the text inside the rightmost desiredWidth pixels rather than across
                    // the whole label.
                    final int secondX = bounds.left + w - desiredWidth + (desiredWidth - textBounds.width()) / 2;
                    final int secondY = bounds.bottom - (twoThirdsHeight - textBounds.height()) / 2;
                    canvas.drawText(text, secondX, secondY - bottomTextShift, paint);

                    // Text-only labels stop here, after the texts are drawn.
                    if(barcode==null) return;

                    // For h = 90: third 30, twoThirds 60, top offset 15, so the barcode spans top
                    // + 45 to top + 75, running from the left margin up to where the bottom-text
                    // column starts.
                    final int barcodeOffset = contentHeight/40;
                    final int barcodeTopOffset = (twoThirdsHeight - oneThirdHeight)/2;

                    clipBounds.left = bounds.left + barcodeOffset;
                    clipBounds.right = bounds.left + w-desiredWidth;
                    clipBounds.top = bounds.top + oneThirdHeight + barcodeTopOffset - bottomTextShift;
                    clipBounds.bottom = clipBounds.top + oneThirdHeight;

                    renderer.setBounds(clipBounds);
                    renderer.draw(canvas);
                } else {
                    // A single text (whichever is non-null) starts at h / 4, shrinks by 25% per
                    // pass until within 85% of the width, and is centred in the upper half; the
                    // barcode takes the lower half inset by contentHeight / 20.
                    float textHeight = ((float) h) / 4f;
                    paint.setTextSize(textHeight);
                    String text = topText;
                    if (text == null) text = bottomText;
                    int desiredWidth = (int) (w * 0.85);
                    final int textHomeHeight = h / 2;
                    paint.getTextBounds(text, 0, text.length(), textBounds);
                    while (textBounds.width() > desiredWidth) {
                        textHeight = (float) (textHeight * 0.75);
                        paint.setTextSize(textHeight);
                        paint.getTextBounds(text, 0, text.length(), textBounds);
                    }

                    final int textX = bounds.left + (w - textBounds.width()) / 2;
                    final int textY = bounds.bottom - textHomeHeight - (textHomeHeight - textBounds.height()) / 2;
                    canvas.drawText(text, textX, textY - bottomTextShift, paint);

                    if(barcode==null) return;

                    final int barcodeOffset = contentHeight / 20;
                    clipBounds.left = bounds.left + barcodeOffset;
                    clipBounds.right = bounds.right - barcodeOffset;
                    clipBounds.top = bounds.top + textHomeHeight + barcodeOffset - bottomTextShift;
                    clipBounds.bottom = bounds.bottom - barcodeOffset - bottomTextShift;
                    renderer.setBounds(clipBounds);
                    renderer.draw(canvas);
                }
            }else{
                // No texts: the barcode fills the whole label inset by contentHeight / 20 on every
                // side, e.g. 5 px for 300 x 100.
                if(barcode==null) return;
                final int barcodeOffset = contentHeight / 20;
                clipBounds.left = bounds.left + barcodeOffset;
                clipBounds.right = bounds.right - barcodeOffset;
                clipBounds.top = bounds.top + barcodeOffset - bottomTextShift;
                clipBounds.bottom = bounds.bottom - barcodeOffset - bottomTextShift;
                renderer.setBounds(clipBounds);
                renderer.draw(canvas);
            }
        }else{
            // Portrait: the top text, if present, takes the first quarter and the bottom text the
            // following half; usedSpace adds up the height they consume and the barcode goes
            // below.
            int oneQuarterHeight = h/4;
            int desiredWidth = (int) (w * 0.85);
            int usedSpace = 0;
            if(topText!=null) {
                float textHeight = oneQuarterHeight / 1.9f;
                paint.setTextSize(textHeight);
                String text = topText;
                paint.getTextBounds(text, 0, text.length(), textBounds);
                while(textBounds.width()>desiredWidth){
                    textHeight = (float) (textHeight * 0.7);
                    paint.setTextSize(textHeight);
                    paint.getTextBounds(text, 0, text.length(), textBounds);
                }
                final int textX = bounds.left + (w - textBounds.width()) / 2;
                final int textY = bounds.top + oneQuarterHeight - (oneQuarterHeight - textBounds.height()) / 2;
                canvas.drawText(text, textX, textY -bottomTextShift, paint);
                usedSpace+=oneQuarterHeight;
            }
            if(bottomText!=null){
                int oneHalfHeight = oneQuarterHeight * 2;
                float textHeight = oneHalfHeight / 1.8f;
                paint.setTextSize(textHeight);
                String text = bottomText;
                paint.getTextBounds(text, 0, text.length(), textBounds);
                while(textBounds.width()>desiredWidth){
                    textHeight = (float) (textHeight * 0.7);
                    paint.setTextSize(textHeight);
                    paint.getTextBounds(text, 0, text.length(), textBounds);
                }
                final int textX = bounds.left + (w - textBounds.width()) / 2;
                final int textY = bounds.top + usedSpace + oneHalfHeight - (oneHalfHeight - textBounds.height()) / 2;
                canvas.drawText(text, textX, textY -bottomTextShift, paint);
                usedSpace+=oneHalfHeight;
            }

            int barcodeSpace = h - usedSpace;

            if(barcode==null) return;

            // Vertical margin is 1/20 of the height left under the texts; horizontal margin is
            // 1/30 of the width.
            int barcodeOffsetY = barcodeSpace/20;
            int barcodeOffsetX = w/30;

            // barcode height is capped at 2/5 of the label and centered in the remaining space
            barcodeSpace = h - (usedSpace + barcodeOffsetY + barcodeOffsetY);
            // Example h = 400, w = 200, no texts: offsetY 20, space 400 - 40 = 360 exceeds 160, so
            // additionalOffset is 100 and the barcode spans top + 120 to top + 280.
            int maxSpace = 2*h/5;
            int additionalOffset = 0;
            if(barcodeSpace>maxSpace) {
                additionalOffset = (barcodeSpace - maxSpace) / 2;
                barcodeSpace = maxSpace;
            }

            clipBounds.left = bounds.left + barcodeOffsetX;
            clipBounds.right = bounds.right - barcodeOffsetX;
            clipBounds.top = bounds.top + usedSpace + barcodeOffsetY + additionalOffset -bottomTextShift;
            clipBounds.bottom = clipBounds.top + barcodeSpace;

            renderer.setBounds(clipBounds);
            renderer.draw(canvas);
        }
    }

    public void setTopText(String text) {
        topText=text;
    }

    /**
     * Color, bounds, barcodeType and the renderer's strategy and text are kept; only the three
     * content fields are reset, which makes isEmpty true.
     */
    public void clear() {
        topText=bottomText=null;
        barcode = null;
    }

    /**
     * Unshifted bottom edge; bottomTextShift applies only while drawing.
     */
    public int getBottom() {
        return bounds.bottom;
    }

    public Rect getBounds() {
        return bounds;
    }

    public int getColor() {
        return color;
    }

    /**
     * Only null counts as absent, so an empty string still makes the label non-empty.
     */
    public boolean isEmpty() {
        if(topText!=null) return false;
        if(bottomText!=null) return false;
        if(barcode!=null) return false;
        return true;
    }

    public String getBottomText() {
        return bottomText;
    }

    public String getTopText() {
        return topText;
    }
}
