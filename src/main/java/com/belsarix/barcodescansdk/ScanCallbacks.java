/*
 * Groups the result callback that PdfTarget calls after decoding a row, with text, format, zoom
 * and a continuous flag.
 */
package com.belsarix.barcodescansdk;

public class ScanCallbacks {

    public interface ScanResultListener {
        // text is null when nothing was found; format is the analyzer's format number.
        void onScanResult(String text, int format, float zoomFactor, boolean continuous);
    }
}
