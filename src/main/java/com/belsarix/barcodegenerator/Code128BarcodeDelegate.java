/*
 * Code 128 variant of ZxingBarcode: isValid accepts space through tilde, and the text goes to
 * Code128Writer unchanged.
 */
package com.belsarix.barcodegenerator;

import com.google.zxing.oned.Code128Writer;

/**
 * Code 128: up to 20 printable ASCII characters. The writer adds the check symbol.
 */
public class Code128BarcodeDelegate extends ZxingBarcode {

    @Override
    protected boolean[] encode(String contents) {
        return new Code128Writer().encode(contents);
    }

    @Override
    protected boolean isAllowed(char c) {
        return c >= ' ' && c <= '~';
    }

    @Override
    public int getMaxLength() {
        return 20;
    }

    @Override
    public int getType() {
        return 6;
    }
}
