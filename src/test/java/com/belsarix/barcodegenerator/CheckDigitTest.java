/*
 * Sets text on each barcode delegate and checks the text it keeps, which carries the standard
 * check digit.
 */
package com.belsarix.barcodegenerator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckDigitTest {

    private static String encoded(BarcodeDelegate delegate, String text) {
        delegate.setText(text);
        return delegate.getText();
    }

    @Test
    public void ean13UpcAAndEan8ReplaceTheLastDigitWithTheCheckDigit() {
        // EAN-13 weights the first 12 digits 1 and 3 in turn: 400638133393 sums to 89, and (10 -
        // 89 mod 10) gives check digit 1.
        assertEquals("4006381333931", encoded(new Ean13BarcodeDelegate(), "4006381333930"));
        assertEquals("036000291452", encoded(new UpcABarcodeDelegate(), "036000291459"));
        assertEquals("96385074", encoded(new Ean8BarcodeDelegate(), "96385070"));
    }

    @Test
    public void upcECheckDigitIsThatOfTheExpandedUpcA() {
        // 0123456 expands to 01234500006, 1234567 to 12345600007.
        assertEquals("01234565", encoded(new UpcEBarcode(), "01234560"));
        // The expanded 12345600007 weighs to 60, so its check digit is 0.
        assertEquals("12345670", encoded(new UpcEBarcode(), "12345679"));
    }
}
