package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Every member except hasChecksum throws, so a strategy must override each one BarcodeRenderer
 * calls.
 */
public class BarcodeDelegate {
    public String getText() {
        throw new NullPointerException();

    }

    public void draw(Canvas canvas) {
        throw new NullPointerException();

    }

    public void setBounds(Rect rect) {
        throw new NullPointerException();

    }

    public void setText(String barcode) {
        throw new NullPointerException();

    }

    public int getMaxLength() {
        throw new NullPointerException();

    }

    public boolean isValid(String alphaNumeric) {
        throw new NullPointerException();
    }

    public int getType() {
        throw new NullPointerException();

    }

    /**
     * The only default that does not throw: a delegate that leaves it alone reports a checksum.
     */
    public boolean hasChecksum() {
        return true;
    }
}
