/*
 * Draws an 8-digit barcode straight onto a Canvas from its own digit tables rather than through a
 * ZXing writer. setText parses the number into digits and overwrites the last one with a check
 * digit. That digit is computed over a 12-digit expansion, built by fillChecksumInput, that
 * inserts a run of zeros. setBounds turns the target rectangle into module width, text size and
 * bar height, so it should run before draw, which otherwise uses the 1-pixel defaults. draw picks
 * a parity row from digits[0] and the check digit, then lays out guards, six data digits and the
 * two outer digits from left to right, reusing barRect and paint throughout.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

/**
 * Draws an 8-digit barcode. The first digit is text left of the bars, then a 3-module leading
 * guard, six 7-module data digits, a 1-module gap and the trailing guard, with the last digit
 * printed after it. 3 + 6*7 + 6 = 51 modules, matching codeModules.
 */
public class UpcEBarcode extends BarcodeDelegate {

    /**
     * Six flags, one per data digit. A 1 draws that digit from evenPatterns and a 0 draws it from
     * oddPatterns.
     */
    static class ParityPattern {
        int []pattern = {
          0,0,0,0,0,0,
        };

        /**
         * Flags are stored in argument order and read by draw position, so digit0 applies to the
         * first data digit after the leading guard.
         */
        ParityPattern(int digit0,int digit1,int digit2,int digit3,int digit4,int digit5) {
            pattern[0] = digit0;
            pattern[1] = digit1;
            pattern[2] = digit2;
            pattern[3] = digit3;
            pattern[4] = digit4;
            pattern[5] = digit5;
        }
    }

    /**
     * The seven modules of one digit, left to right, where 1 is a dark module.
     */
    static class DigitPattern {
        int []pattern = {
        	0,0,0,0,0,0,0,
        };

        /**
         * Tables hold rows in digit order and are looked up by position, so row n must describe
         * digit n; only the seven flags are kept.
         */
        DigitPattern(int value,int digit0,int digit1,int digit2,int digit3,int digit4,int digit5,int digit6) {
            pattern[0] = digit0;
            pattern[1] = digit1;
            pattern[2] = digit2;
            pattern[3] = digit3;
            pattern[4] = digit4;
            pattern[5] = digit5;
            pattern[6] = digit6;
        }
    }

    /**
     * Indexed by digit value. Every row in both tables starts with a light module and ends with a
     * dark one, so two adjacent digits never merge into one bar at their shared edge.
     */
    private DigitPattern []oddPatterns = {
        new DigitPattern(0,0,0,0,1,     1,0,1),
        new DigitPattern(1,0,0,1,1,     0,0,1),
        new DigitPattern(2,0,0,1,0,     0,1,1),
        new DigitPattern(3,0,1,1,1,     1,0,1),
        new DigitPattern(4,0,1,0,0,     0,1,1),
        new DigitPattern(5,0,1,1,0,     0,0,1),
        new DigitPattern(6,0,1,0,1,     1,1,1),
        new DigitPattern(7,0,1,1,1,     0,1,1),
        new DigitPattern(8,0,1,1,0,     1,1,1),
        new DigitPattern(9,0,0,0,1,     0,1,1),
    };

    private DigitPattern []evenPatterns = {
        new DigitPattern(0,0,1,0,0,     1,1,1),
        new DigitPattern(1,0,1,1,0,     0,1,1),
        new DigitPattern(2,0,0,1,1,     0,1,1),
        new DigitPattern(3,0,1,0,0,     0,0,1),
        new DigitPattern(4,0,0,1,1,     1,0,1),
        new DigitPattern(5,0,1,1,1,     0,0,1),
        new DigitPattern(6,0,0,0,0,     1,0,1),
        new DigitPattern(7,0,0,1,0,     0,0,1),
        new DigitPattern(8,0,0,0,1,     0,0,1),
        new DigitPattern(9,0,0,1,0,     1,1,1),
    };

    /**
     * Copy of the last rect passed to setBounds; draw clears the area and positions everything
     * relative to it.
     */
    protected Rect bounds = new Rect();
    /**
     * Scratch rectangle shared by the guard and digit drawing methods; each of them sets its sides
     * before drawing.
     */
    protected RectF barRect = new RectF();
    protected Rect textBounds = new Rect();
    /**
     * These four values are derived only in setBounds; until it runs they keep these defaults.
     */
    private float moduleWidth = 1.0f;
    private float barHeight = 1.0f;
    private float textSize = 1.0f;
    private float quietZoneWidth = 0.0f;

    /**
     * Chosen in draw when digits[0] is 0, indexed by the check digit digits[7].
     */
    private ParityPattern []altPatterns = {
      new ParityPattern(1,1, 1,0,0,0),
      new ParityPattern(1,1, 0,1,0,0),
      new ParityPattern(1,1, 0,0,1,0),
      new ParityPattern(1,1, 0,0,0,1),
      new ParityPattern(1,0, 1,1,0,0),
      new ParityPattern(1,0, 0,1,1,0),
      new ParityPattern(1,0, 0,0,1,1),
      new ParityPattern(1,0, 1,0,1,0),
      new ParityPattern(1,0, 1,0,0,1),
      new ParityPattern(1,0, 0,1,0,1),
    };

    /**
     * Chosen when digits[0] is non-zero, also indexed by digits[7].
     */
    private ParityPattern []parityPatterns = {
      new ParityPattern(0,0, 0,1,1,1),
      new ParityPattern(0,0, 1,0,1,1),
      new ParityPattern(0,0, 1,1,0,1),
      new ParityPattern(0,0, 1,1,1,0),
      new ParityPattern(0,1, 0,0,1,1),
      new ParityPattern(0,1, 1,0,0,1),
      new ParityPattern(0,1, 1,1,0,0),
      new ParityPattern(0,1, 0,1,0,1),
      new ParityPattern(0,1, 0,1,1,0),
      new ParityPattern(0,1, 1,0,1,0),
    };

    /**
     * Excludes the quiet zones; setBounds adds quietZoneModules on each side.
     */
    private int codeModules = 51;
    /**
     * Ten modules of quiet zone on each side; the first digit is printed inside the left one.
     */
    private int quietZoneModules = 10;
    private TextPaint paint = new TextPaint(0);
    /**
     * Filled by setText: digits[0] is the leading digit, digits[1..6] are drawn as bars and
     * digits[7] is the check digit. All zeros until a number is parsed.
     */
    private int []digits = {0,0,0,0,   0,0,0,0};
    /**
     * Twelve slots filled by fillChecksumInput. Slot 11 holds digits[7], but the checksum loop
     * never reads it.
     */
    private int []checksumInput = {          0,0, 0,0,0,0,0,0,0,0,   0,0};
    /**
     * Empty until setText parses a number, and emptied again by a parse that fails.
     */
    protected String encodedText = "";

    UpcEBarcode() {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Used as the leading guard, with bars at modules 0 and 2 that reach half the text size below
     * the data bars.
     */
    private void drawStartGuard(Canvas canvas,float left,float top) {
        barRect.left = left;
        barRect.right = barRect.left + moduleWidth;
        barRect.top = top;
        // Because setBounds sets barHeight = height - textSize, this bottom lands at bounds.bottom
        // - textSize/2.
        barRect.bottom = barRect.top + this.barHeight + textSize * 0.5f;
        canvas.drawRect(barRect,paint);

        // The second bar keeps the top and bottom of the first; only its horizontal sides change,
        // which leaves module 1 light.
        barRect.left = left + moduleWidth * 2.0f;
        barRect.right = barRect.left + moduleWidth;
        canvas.drawRect(barRect,paint);
    }

    /**
     * Draws one seven-module digit starting at left. The position advances before each flag is
     * read, so module i spans left + i*moduleWidth to left + (i+1)*moduleWidth. barRect.left moves
     * only on light modules, so in a run of dark modules each step redraws from the start of the
     * run to the current module. For odd row 1 (0,0,1,1,0,0,1) that draws module 2, then modules 2
     * to 3, then module 6.
     */
    private void drawDigitBars(Canvas canvas,float left,float top,DigitPattern digitPattern) {
        int count,i;
        boolean draw;
        int bar;

        count = digitPattern.pattern.length;
        barRect.left = left;
        barRect.right = left;
        barRect.top = top;
        barRect.bottom = top + barHeight;
        draw = false;

        // Each dark module is drawn as soon as it is reached, because draw is flushed at the end
        // of every step. Adjacent dark modules become touching one-module rectangles.
        for(i = 0;i < count;++i) {
            left += moduleWidth;
            bar = digitPattern.pattern[i];

            if(bar == 1) {
                barRect.right = left;
                draw = true;
            } else {
                if(draw) {
                    canvas.drawRect(barRect,paint);
                    draw = false;
                }
                barRect.left = left;
                barRect.right = left;
            }

            if(draw) {
                canvas.drawRect(barRect,paint);
                draw = false;
            }
        }
    }

    /**
     * Three one-module bars at offsets 0, 2 and 4, extended below the data bars like the leading
     * guard.
     */
    private void drawEndGuard(Canvas canvas,float left,float top) {
        barRect.left = left;
        barRect.right = barRect.left + moduleWidth;
        barRect.top = top;
        barRect.bottom = barRect.top + this.barHeight + textSize * 0.5f;
        canvas.drawRect(barRect,paint);

        left += moduleWidth * 2.0f;
        barRect.left = left;
        barRect.right = barRect.left + moduleWidth;
        canvas.drawRect(barRect,paint);

        left += moduleWidth * 2.0f;
        barRect.left = left;
        barRect.right = barRect.left + moduleWidth;
        canvas.drawRect(barRect,paint);
    }


    @Override
    public String getText() {
        return encodedText;
    }

    @Override
    public void draw(Canvas canvas) {
        int i;
        float left,top,bottom,right,textLeft,textTop,halfTextSize;
        String sign;
        DigitPattern []patterns;
        ParityPattern parity;


        // Clear the whole bounds to white first, then switch back to black for bars and text.
        paint.setColor(Color.WHITE);
        canvas.drawRect(bounds,paint);
        paint.setColor(Color.BLACK);
        left = bounds.left;
        top = bounds.top;
        bottom = bounds.bottom;

        // Bars start after the left quiet zone; from here on, left stays at the leading guard.
        left += quietZoneWidth;
        halfTextSize = this.textSize * 0.5f;

        sign = "" + digits[0];
        paint.getTextBounds(sign, 0,sign.length(), textBounds);
        // Right-aligns the first digit one module left of the leading guard, inside the quiet
        // zone.
        textLeft = left - (textBounds.width() + moduleWidth);
        // The baseline is half a text size above the bottom, level with the lower end of the guard
        // bars.
        textTop = bottom - halfTextSize;

        canvas.drawText(sign, textLeft,textTop,paint);
        drawStartGuard(canvas,left,top);

        top = bounds.top;
        bottom = bounds.bottom;
        textLeft = left + moduleWidth * 3.0f; // past the leading guard
        // Data digit text sits on the bottom edge, in the band below the bars, which end at
        // bounds.bottom - textSize.
        textTop = bottom;

        // Any non-zero digits[0] selects parityPatterns, and since setText does not call isValid,
        // that digit can be 2 to 9. Rows of the two tables are complements: check digit 4 gives
        // 1,0,1,1,0,0 when digits[0] is 0 and 0,1,0,0,1,1 otherwise.
        if(digits[0] == 0)
            parity = this.altPatterns[digits[7]];
        else
            parity = this.parityPatterns[digits[7]];

        // the six data digits
        for(i = 0;i < 6;i++) {
            // A flag of 1 selects the even table and 0 the odd table for data digit i.
            if(parity.pattern[i] == 1)
                patterns = this.evenPatterns;
            else
                patterns = this.oddPatterns;

            sign = "" + digits[i + 1];
            // Each data digit owns seven modules; its text starts at the slot's left edge, and
            // right becomes the start of the next slot.
            right = textLeft + moduleWidth * 7.0f;
            canvas.drawText(sign,textLeft,textTop,paint);

            // digits[1..6] index 10-entry tables, so each must be 0..9.
            drawDigitBars(canvas,textLeft,top,patterns[digits[i + 1]]);
            textLeft = right;
        }

        textLeft += moduleWidth; // gap before the trailing guard
        // After the loop, textLeft is 3 + 6*7 = 45 modules past left, and the gap makes it 46;
        // guard bars at 46, 48 and 50 end at 51, matching codeModules.
        drawEndGuard(canvas,textLeft,top);

        // The guard spans 5 modules from textLeft, so 6 leaves a one-module gap before the last
        // digit.
        textLeft += moduleWidth * 6.0f; // past the trailing guard
        sign = "" + digits[7];
        // Same baseline as the first digit, level with the bottom of the guard bars.
        canvas.drawText(sign,textLeft,bottom - halfTextSize,paint);
    }

    @Override
    public void setBounds(Rect rect) {
        float max;

        // A null rect keeps the previous geometry.
        if(rect == null) return;

        bounds.set(rect);

        // Example: a 710-pixel-wide rect gives 710 / (51 + 2*10) = 10-pixel modules and textSize
        // 80, unless height/4 is smaller.
        moduleWidth = bounds.width() / (float)(codeModules + quietZoneModules * 2);
        textSize = moduleWidth * 8.0f;
        max = bounds.height() / 4.0f;

        // Example: a 710 by 200 rect caps textSize at 200/4 = 50, which leaves a barHeight of 150.
        if(this.textSize > max)
            this.textSize = max;

        // Bars fill the height above a text band one textSize tall at the bottom.
        barHeight = bounds.height() - this.textSize;
        paint.setTextSize(this.textSize);
        // quietZoneWidth is derived together with moduleWidth, so the offsets in draw stay in
        // proportion to the code.
        quietZoneWidth = moduleWidth * quietZoneModules;
        paint.setStrokeWidth(moduleWidth * 0.5f);
    }

    @Override
    public void setText(String text) {
        int i,len;
        long v;
        String s;

        // Cleared before parsing, so text that fails to parse leaves getText empty while digits
        // keep their previous values.
        encodedText = "";
        len = digits.length;

        try {
            // Text that Long.valueOf rejects returns here with encodedText already empty. That
            // includes null, empty text and values beyond the long range.
            v = Long.valueOf(text);
        } catch (Throwable e) {
            return;
        }

        // Digits fill from the right. Fewer than 8 are left-padded with zeros, and more than 8
        // keep only the last 8.
        i = len - 1;

        while(i >= 0) {
            // Each pass takes the lowest decimal digit; once v reaches 0 the remaining slots get
            // 0, which produces the left padding.
            digits[i--] = (int)(v % 10);
            v /= 10;
        }

        // The last position is always replaced by the computed check digit, whatever was typed
        // there.
        digits[len - 1] = computeChecksum();
        s = "";

        for(i = 0;i < len;i++) {
            s += digits[i];
        }

        // Example: for "123", digits become 0,0,0,0,0,1,2 plus a check digit of 5 (odd 1*3 + even
        // 2 = 5), so getText returns "00000125".
        encodedText = s;
    }

    @Override
    public int getMaxLength() {
        return 8;
    }

    @Override
    public boolean isValid(String text) {
        int length;
        long v;
        char first;

        // Null and empty text count as valid. Otherwise the text must be at most 8 numeric
        // characters starting with 0 or 1.
        if(text == null) return true;
        length = text.length();
        if(length > 8) return false;
        if(length <= 0) return true;

        // A leading '+' or '-' fails here, since only '0' and '1' are accepted as the first
        // character.
        first = text.charAt(0);

        if(first != '0' && first != '1')
            return false;

        try {
            // Only the digit content is left to check: text such as "1A" passes the
            // first-character test and is rejected by the parse.
            v = Long.valueOf(text);
        } catch (Throwable e) {
            return false;
        }

        if(v < 0) return false;

        return true;
    }

    @Override
    public int getType() {
        return 3;
    }

    // expands the digits into the twelve-digit form used for the check digit
    protected void fillChecksumInput() {
        int size,k;

        size = digits.length;
        // digits[6] decides where the run of zeros goes, following the layouts in the comments
        // below.
        k = digits[size - 2];
        // Example for this layout: digits 0,1,2,3,4,5,1,x expand to 0,1,2,1,0,0,0,0,3,4,5,x. The
        // values 3 and 4 are not copied into their expansions. Any value from 5 to 9 falls through
        // to the last layout.
        if(k == 0 || k == 1 || k == 2) {
            //xxxx0000xxxx
            checksumInput[0] = digits[0];
            checksumInput[1] = digits[1];
            checksumInput[2] = digits[2];
            checksumInput[3] = digits[6];

            checksumInput[4] = 0;
            checksumInput[5] = 0;
            checksumInput[6] = 0;
            checksumInput[7] = 0;

            checksumInput[8] = digits[3];
            checksumInput[9] = digits[4];
            checksumInput[10] = digits[5];
            checksumInput[11] = digits[7];
            return;
        }

        // Example: digits 0,1,2,3,4,5,3,x expand to 0,1,2,3,0,0,0,0,0,4,5,x.
        if(k == 3) {
            //xxxx00000xxx
            checksumInput[0] = digits[0];
            checksumInput[1] = digits[1];
            checksumInput[2] = digits[2];
            checksumInput[3] = digits[3];

            checksumInput[4] = 0;
            checksumInput[5] = 0;
            checksumInput[6] = 0;
            checksumInput[7] = 0;
            checksumInput[8] = 0;

            checksumInput[9] = digits[4];
            checksumInput[10] = digits[5];
            checksumInput[11] = digits[7];
            return;
        }

        // Example: digits 0,1,2,3,4,5,4,x expand to 0,1,2,3,4,0,0,0,0,0,5,x.
        if(k == 4) {
            //xxxxx00000xx
            checksumInput[0] = digits[0];
            checksumInput[1] = digits[1];
            checksumInput[2] = digits[2];
            checksumInput[3] = digits[3];
            checksumInput[4] = digits[4];

            checksumInput[5] = 0;
            checksumInput[6] = 0;
            checksumInput[7] = 0;
            checksumInput[8] = 0;
            checksumInput[9] = 0;

            checksumInput[10] = digits[5];
            checksumInput[11] = digits[7];
            return;
        }

        //xxxxxx0000xx
        checksumInput[0] = digits[0];
        checksumInput[1] = digits[1];
        checksumInput[2] = digits[2];
        checksumInput[3] = digits[3];
        checksumInput[4] = digits[4];
        checksumInput[5] = digits[5];

        checksumInput[6] = 0;
        checksumInput[7] = 0;
        checksumInput[8] = 0;
        checksumInput[9] = 0;

        checksumInput[10] = digits[6];
        checksumInput[11] = digits[7];
        return;
    }

    /**
     * Example: digits 1,2,3,4,5,6,7,x expand to 1,2,3,4,5,6,0,0,0,0,7,x. Then odd = 7+5+3+1 = 16
     * and even = 6+4+2 = 12, and 16*3 + 12 = 60, so the result is 0.
     */
    protected int computeChecksum() {
        int even,odd,i,k,pos;

        // The expansion is rebuilt on every call, so the result always reflects the current
        // digits[0..6].
        fillChecksumInput();
        odd = even = k = 0;
        pos = 1;

        // Walks index 10 down to 0, so index 11 is never summed; index 10 is position 1 and counts
        // as odd.
        for(i = checksumInput.length - 2;i >= 0;--i) {

            k = checksumInput[i];
            if(pos % 2 == 0)
                even += k;
            else
                odd += k;
            pos++;
        }

        // Odd positions, counted leftwards from index 10, carry weight 3 and even positions carry
        // weight 1.
        odd *= 3;
        odd += even;
        even = 10 - (odd % 10);

        // A zero remainder maps to 0, keeping the result in 0..9.
        if(even == 10)
            even = 0;

        return even;
    }
}
