/*
 * EAN-8 variant of CheckDigitBarcode: the text is padded to 8 digits, its last digit is replaced
 * by the check digit, and the result goes to EAN8Writer.
 */
package com.belsarix.barcodegenerator;

import com.google.zxing.oned.EAN8Writer;

/**
 * EAN-8: seven digits and a check digit.
 */
public class Ean8BarcodeDelegate extends CheckDigitBarcode {

    @Override
    protected boolean[] encode(String contents) {
        return new EAN8Writer().encode(contents);
    }

    @Override
    public int getMaxLength() {
        return 8;
    }

    @Override
    public int getType() {
        return 2;
    }
}
