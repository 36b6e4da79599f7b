/*
 * Picks one barcode drawing strategy by numeric type 0 to 6 and drives it for BarcodeLabel. It
 * keeps its own copy of the drawing rectangle so that a strategy created later is handed the last
 * known bounds. The expected order is setStrategy, then setText, then setBounds and draw, which is
 * how BarcodeLabel calls it.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Forwards every call to the delegate chosen by setStrategy, starting with Ean13BarcodeDelegate
 * (type 0). Every method except hasChecksum catches any Throwable and falls back to 0, "", true or
 * doing nothing.
 */
public class BarcodeRenderer {
    private BarcodeDelegate delegate;
    /**
     * The same Rect object is passed to every delegate, in setStrategy and in setBounds.
     */
    private Rect bounds = new Rect();
    public BarcodeRenderer(){
        delegate = new Ean13BarcodeDelegate();
    }

    public int getMaxLength() {
        try {
            if (null == delegate) {
                return 0;
            }
            return delegate.getMaxLength();
        }catch (Throwable _t) {

        }
        return 0;
    }

    /**
     * Each call builds a fresh delegate, so text set earlier is gone and setText must follow. An
     * unknown type returns before anything changes, keeping the current delegate and its text.
     */
    public void setStrategy(int type) {
        try {
            switch (type) {
                case 0:
                    delegate = new Ean13BarcodeDelegate();
                    break;
                case 1:
                    delegate = new UpcABarcodeDelegate();
                    break;
                case 2:
                    delegate = new Ean8BarcodeDelegate();
                    break;
                case 3:
                    delegate = new UpcEBarcode();
                    break;
                case 4:
                    delegate = new ItfBarcodeDelegate();
                    break;
                case 5:
                    delegate = new Code39BarcodeDelegate();
                    break;
                case 6:
                    delegate = new Code128BarcodeDelegate();
                    break;
                default:
                    return;
            }
            // Without this the new delegate would have no bounds until the next setBounds call.
            delegate.setBounds(bounds);
        }catch (Throwable _t) {

        }
    }

    public void draw(Canvas canvas) {
        try {
            if (null == delegate) {
                return;
            }
            delegate.draw(canvas);
        }catch (Throwable _t) {

        }
    }

    /**
     * Null is ignored; otherwise the values are copied into the held Rect before it is forwarded.
     */
    public void setBounds(Rect rect) {
        if(null==rect) return;
        try {
            bounds.set(rect);
            delegate.setBounds(bounds);
        }catch (Throwable _t) {

        }
    }

    public boolean isValid(String text) {
        try {
            if (null == delegate) {
                return true;
            }

            return delegate.isValid(text);
        }catch (Throwable _t) {

        }
        return true;
    }

    public int getType() {
        try {
            if (null == delegate) {
                return 0;
            }
            return delegate.getType();
        }catch (Throwable _t) {

        }
        return 0;
    }

    public void setText(String barcode) {
        try {
            if (null == delegate) {
                return;
            }
            delegate.setText(barcode);
        }catch (Throwable _t) {

        }
    }

    public String getText() {
        try {
            if (null == delegate) {
                return "";
            }
            return delegate.getText();
        }catch (Throwable _t) {

        }
        return "";
    }

    /**
     * Unlike the other methods it has no try block, so an exception from the delegate reaches the
     * caller.
     */
    public boolean hasChecksum() {
        if(null==delegate) return true;
        return delegate.hasChecksum();
    }
}
