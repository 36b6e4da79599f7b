/*
 * ITF variant of ZxingBarcode that accepts only digits and makes their count even before ITFWriter
 * encodes them.
 */
package com.belsarix.barcodegenerator;

import com.google.zxing.oned.ITFWriter;

/**
 * ITF: up to 14 digits. The digits are encoded in pairs, so an odd count is drawn with a leading 0,
 * while getText keeps the text as typed.
 */
public class ItfBarcodeDelegate extends ZxingBarcode {

    @Override
    protected String toContents(String text) {
        // Example: "12345" becomes "012345" for both the modules and the printed text, while
        // getText still returns "12345".
        if(text.length() % 2 != 0)
            return "0" + text;

        return text;
    }

    @Override
    protected boolean[] encode(String contents) {
        return new ITFWriter().encode(contents);
    }

    @Override
    protected boolean isAllowed(char c) {
        return c >= '0' && c <= '9';
    }

    @Override
    public int getMaxLength() {
        return 14;
    }

    @Override
    public int getType() {
        return 4;
    }
}
