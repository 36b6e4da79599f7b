/*
 * Renders an ITF code into a frame and checks that PdfTarget passes its text, format name and zoom
 * to the listener and marks the line's left end.
 */
package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.oned.ITFWriter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PdfTargetTest {

    @Test
    public void centreRowOfFrameReachesListenerAsItf() {
        // A grey frame with the bars of "0042" at 4 px a module across its middle third.
        boolean[] modules = new ITFWriter().encode("0042");
        // 80 px of white on each side of the bars, so the start pattern begins at x 80.
        int width = modules.length * 4 + 160;
        int height = 90;
        byte[] frame = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int m = (x - 80) / 4;
                // x >= 80 is tested before modules[m], so the m computed for the left margin is
                // never used as an index.
                boolean black = y >= 30 && y < 60 && x >= 80 && m < modules.length && modules[m];
                // Dark 40 and light 200 give analyze a threshold of 120.
                frame[y * width + x] = (byte) (black ? 40 : 200);
            }
        }

        List<String> results = new ArrayList<>();
        PdfTarget analyzer = new PdfTarget();
        analyzer.setResultListener((text, format, zoom, continuous) ->
                results.add(text + " " + analyzer.getFormatName(format) + " " + zoom));
        analyzer.analyze(frame, width, height, 1.5f);

        assertEquals(List.of("0042 ITF 1.5"), results);
        assertTrue(analyzer.hasPoint);
        assertEquals(80, analyzer.point.x);
    }
}
