/*
 * Builds ElementRows from ZXing's ITFWriter modules and checks that DigitRowDecoder reads them
 * forwards and reversed, and returns null when the start pattern or end guard is cut off.
 */
package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.oned.ITFWriter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DigitRowDecoderTest {

    // ITF modules of the code with a ten-module quiet zone on each side, as runs of px pixels a
    // module.
    static ElementRow row(boolean[] modules, int px, boolean reversed) {
        List<int[]> runs = new ArrayList<>();
        // Colour 1 is white and 2 black, as PdfTarget codes them; the row opens with a ten-module
        // white margin.
        runs.add(new int[] {1, 10 * px});
        for (boolean black : modules) {
            int color = black ? 2 : 1;
            int[] last = runs.get(runs.size() - 1);
            // Adjacent modules of one colour merge into one run: a wide bar of 3 modules at 3 px
            // becomes one black run of 9.
            if (last[0] == color) last[1] += px;
            else runs.add(new int[] {color, px});
        }
        int[] last = runs.get(runs.size() - 1);
        // The closing margin extends a final white run or follows a final black one.
        if (last[0] == 1) last[1] += 10 * px;
        else runs.add(new int[] {1, 10 * px});

        ElementRow row = new ElementRow(runs.size());
        row.count = runs.size();
        for (int n = 0; n < row.count; n++) {
            // Reversed rows take the runs from the last one back, as a scan from the right would
            // see the code.
            int[] run = runs.get(reversed ? row.count - 1 - n : n);
            row.bars[n].color = run[0];
            row.bars[n].width = run[1];
        }
        return row;
    }

    static boolean[] itf(String digits) {
        return new ITFWriter().encode(digits);
    }

    @Test
    public void decodesRowForwards() {
        assertEquals("12345678", new DigitRowDecoder().decodeRow(row(itf("12345678"), 3, false), false));
    }

    @Test
    public void decodesReversedRowInTheBackwardPass() {
        // 2 px a module here against 3 in the forward case.
        assertEquals("9876543210", new DigitRowDecoder().decodeRow(row(itf("9876543210"), 2, true), false));
    }

    @Test
    public void rowWithoutStartPatternGivesNull() {
        boolean[] modules = itf("12345678");
        // The start pattern is the first four modules.
        boolean[] noStart = Arrays.copyOfRange(modules, 4, modules.length);
        assertNull(new DigitRowDecoder().decodeRow(row(noStart, 3, false), false));
    }

    @Test
    public void rowWithoutEndGuardGivesNull() {
        boolean[] modules = itf("12345678");
        // The end guard is the last five modules: wide bar, narrow space, narrow bar.
        boolean[] noEnd = Arrays.copyOf(modules, modules.length - 5);
        assertNull(new DigitRowDecoder().decodeRow(row(noEnd, 3, false), false));
    }
}
