/*
 * Analyses one greyscale frame per call: analyze takes the centre row, splits it into black and
 * white runs held in a reused ElementRow, and hands that row to DigitRowDecoder. When the decoder
 * returns text, its start and end element indices are turned back into pixel positions in point
 * and hasPoint is set. The text then goes to the listener with FORMAT_ITF and the zoom the caller
 * passed in.
 */
package com.belsarix.barcodescansdk;

// The analyzer: reads the bars along the centre row of each greyscale frame as Interleaved 2 of 5
// and reports a decoded code to the result listener. It has no region tracker and no label
// finder, so those getters report nothing.
public class PdfTarget {

    static final int FORMAT_ITF = 1;

    // A row whose darkest and lightest pixels differ by less than this holds no bars.
    private static final int MIN_CONTRAST = 40;

    int rotation = 0;
    int frameWidth = 0;
    int frameHeight = 0;
    boolean showCrosshair = false;
    boolean showLines = true;
    boolean showRegion = false;
    boolean hasPoint = false;
    ResultPoint point = new ResultPoint();

    private final DigitRowDecoder decoder = new DigitRowDecoder();
    private ElementRow row = null;
    private ScanCallbacks.ScanResultListener listener = null;

    void setResultListener(ScanCallbacks.ScanResultListener listener) {
        this.listener = listener;
    }

    LabelEditDialog getLabel() {
        return null;
    }

    boolean isTrackingQuad() {
        return false;
    }

    int getX1() { return 0; }
    int getY1() { return 0; }
    int getX2() { return 0; }
    int getY2() { return 0; }
    int getX3() { return 0; }
    int getY3() { return 0; }
    int getX4() { return 0; }
    int getY4() { return 0; }
    int getX5() { return 0; }
    int getY5() { return 0; }
    int getX6() { return 0; }
    int getY6() { return 0; }

    int getColor() {
        return 0;
    }

    String getSubText() {
        return null;
    }

    String getFormatName(int format) {
        return format == FORMAT_ITF ? "ITF" : null;
    }

    String getExtraText(String text, int format) {
        return null;
    }

    /**
     * Splits the centre row of a width x height luminance frame into black and white runs at the
     * middle between its darkest and lightest pixel, and decodes them.
     */
    void analyze(byte[] luminance, int width, int height, float zoom) {
        // frameWidth, frameHeight and hasPoint are set before any early return, so a frame with no
        // contrast or no code still clears the previous line.
        this.frameWidth = width;
        this.frameHeight = height;
        this.hasPoint = false;

        // For a 90-pixel-high frame the row is y 45; offset is the index of that row's first byte,
        // so luminance must hold at least (y + 1) * width bytes.
        int y = height / 2;
        int offset = y * width;
        int min = 255;
        int max = 0;
        for (int x = 0; x < width; x++) {
            int v = luminance[offset + x] & 0xff;
            if (v < min) min = v;
            if (v > max) max = v;
        }
        // A flat centre row spanning 120 to 150 has contrast 30 and is dropped before any run is
        // built.
        if (max - min < MIN_CONTRAST) return;
        int threshold = (min + max) / 2;

        // One pixel opens at most one run, so room for width elements always suffices; the row is
        // only replaced when a wider frame arrives.
        if (this.row == null || this.row.bars.length < width) {
            this.row = new ElementRow(width);
        }
        ElementRow r = this.row;
        r.count = 0;
        for (int x = 0; x < width; x++) {
            // With min 40 and max 200 the threshold is 120: darker pixels become colour 2 (black),
            // pixels at or above it colour 1 (white).
            int color = (luminance[offset + x] & 0xff) < threshold ? 2 : 1;
            // A pixel of the same colour widens the last run, otherwise it opens a new one; the
            // first pixel always opens a run because count starts at 0.
            if (r.count > 0 && r.bars[r.count - 1].color == color) {
                r.bars[r.count - 1].width += 1;
            } else {
                r.bars[r.count].color = color;
                r.bars[r.count].width = 1;
                r.count++;
            }
        }

        String text = this.decoder.decodeRow(r, false);
        if (text == null) return;

        // The found line runs from the left edge of the start pattern to the right edge of the
        // end guard's wide bar (or the same elements mirrored for a reversed row).
        int start = this.decoder.getStart();
        int end = this.decoder.getEnd();
        float left = 0;
        // Example: if element 0 is an 80-pixel white margin and start is 1, left is 80; right then
        // adds the widths of elements start through end inclusive.
        for (int n = 0; n < start; n++) left += r.bars[n].width;
        float right = left;
        for (int n = start; n <= end; n++) right += r.bars[n].width;
        this.point.x = (int) left;
        this.point.y = y;
        this.point.x2 = (int) right;
        this.point.y2 = y;
        this.hasPoint = true;

        if (this.listener != null) {
            this.listener.onScanResult(text, FORMAT_ITF, zoom, false);
        }
    }
}
