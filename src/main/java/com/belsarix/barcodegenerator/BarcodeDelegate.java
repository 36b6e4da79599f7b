package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Every member except isEmpty throws, so a strategy must override each one BarcodeRenderer calls.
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

    public int getWidth() {
        throw new NullPointerException();

    }

    public boolean isValid(String alphaNumeric) {
        throw new NullPointerException();
    }

    public int getHeight() {
        throw new NullPointerException();

    }

    /**
     * The only default that does not throw: a delegate that leaves it alone reports empty.
     */
    public boolean isEmpty() {
        return true;
    }
}
