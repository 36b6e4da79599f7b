/*
 * Code 39 variant of ZxingBarcode that passes the text unchanged to Code39Writer once isValid has
 * checked each character.
 */
package com.belsarix.barcodegenerator;

import com.google.zxing.oned.Code39Writer;

/**
 * Code 39: up to 20 characters from its set of digits, upper-case letters and - . space $ / + %.
 */
public class Code39BarcodeDelegate extends ZxingBarcode {

    private static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

    @Override
    protected boolean[] encode(String contents) {
        return new Code39Writer().encode(contents);
    }

    @Override
    protected boolean isAllowed(char c) {
        // Lower-case letters and '*' are absent from CHARACTERS, so text containing them fails
        // isValid and nothing is drawn.
        return CHARACTERS.indexOf(c) >= 0;
    }

    @Override
    public int getMaxLength() {
        return 20;
    }

    @Override
    public int getType() {
        return 5;
    }
}
