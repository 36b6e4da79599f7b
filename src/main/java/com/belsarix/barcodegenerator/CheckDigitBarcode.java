/*
 * Base for the fixed-length, digits-only symbols whose last digit is a check digit.
 * ZxingBarcode.setText checks the text with isValid, toContents pads it and replaces its last
 * digit, and the subclass encode turns the result into modules. This class's setText then copies
 * contents into encodedText, so getText reports the completed number.
 */
package com.belsarix.barcodegenerator;

/**
 * A fixed-length number whose last digit is always replaced by the computed check digit, whatever
 * was typed there. Shorter text is left-padded with zeros.
 */
public abstract class CheckDigitBarcode extends ZxingBarcode {

    /**
     * The check digit of the data digits: weights 3 and 1 alternate from the rightmost digit,
     * and the digit brings the sum up to a multiple of 10. Example: 400638133393 sums to 89, so
     * the result is 1.
     */
    static int computeChecksum(String digits) {
        int i,sum,weight;

        sum = 0;
        weight = 3;

        for(i = digits.length() - 1;i >= 0;--i) {
            sum += (digits.charAt(i) - '0') * weight;
            // Toggles between 3 and 1, since 4 - 3 = 1 and 4 - 1 = 3.
            weight = 4 - weight;
        }

        // The outer % 10 turns a sum that is already a multiple of 10 into 0 rather than 10.
        return (10 - sum % 10) % 10;
    }

    @Override
    protected String toContents(String text) {
        String s;

        s = text;

        while(s.length() < getMaxLength())
            s = "0" + s;

        // toContents runs only after isValid has capped the length at getMaxLength. After padding,
        // the text is therefore exactly that long, and this cut removes only its last digit.
        s = s.substring(0,s.length() - 1);
        return s + computeChecksum(s);
    }

    /**
     * getText returns the whole number with its check digit.
     */
    @Override
    public void setText(String text) {
        super.setText(text);
        // Example for EAN-8 and text "123": it is padded to "00000123" and cut to "0000012", whose
        // check digit is 3 (2*3 + 1*1 = 7), so contents is "00000123". A rejected text leaves
        // contents empty, and so getText is empty too.
        encodedText = contents;
    }

    @Override
    protected boolean isAllowed(char c) {
        return c >= '0' && c <= '9';
    }

    @Override
    public boolean hasChecksum() {
        return true;
    }
}
