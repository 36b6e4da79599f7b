/*
 * EAN-13 variant of CheckDigitBarcode; when encode runs, contents is always 13 digits ending in
 * the computed check digit.
 */
package com.belsarix.barcodegenerator;

import com.google.zxing.oned.EAN13Writer;

/**
 * EAN-13: twelve digits and a check digit.
 */
public class Ean13BarcodeDelegate extends CheckDigitBarcode {

    @Override
    protected boolean[] encode(String contents) {
        return new EAN13Writer().encode(contents);
    }

    @Override
    public int getMaxLength() {
        return 13;
    }

    @Override
    public int getType() {
        return 0;
    }
}
