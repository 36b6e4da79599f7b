/*
 * UPC-A variant of CheckDigitBarcode that pads the text to 12 digits and draws it through
 * EAN13Writer.
 */
package com.belsarix.barcodegenerator;

import com.google.zxing.oned.EAN13Writer;

/**
 * UPC-A: eleven digits and a check digit, drawn as the EAN-13 with a leading 0.
 */
public class UpcABarcodeDelegate extends CheckDigitBarcode {

    @Override
    protected boolean[] encode(String contents) {
        // The leading 0 adds nothing to the weighted sum, so the check digit already in contents
        // is also correct for the 13 digits.
        return new EAN13Writer().encode("0" + contents);
    }

    @Override
    public int getMaxLength() {
        return 12;
    }

    @Override
    public int getType() {
        return 1;
    }
}
