/*
 * A renderer implements drawOverlay to paint the result box inside the given bounds.
 */
package com.belsarix.barcodescansdk;

import android.graphics.Canvas;
import android.graphics.Rect;

// Draws the result box into bounds.
public interface ScanCallback {
    void drawOverlay(Canvas canvas, Rect bounds, int centerX, int centerY);
}
