/*
 * Fixed-capacity list of the light and dark runs found along one row.
 */
package com.belsarix.barcodescansdk;

// The runs of one image row, left to right: color 2 = black, 1 = white, width in pixels.
class ElementRow {

    static class Element {
        int color;
        float width;
    }

    int count = 0;
    Element[] bars;

    /**
     * All elements are created up front and reused; only the first count entries hold data.
     */
    ElementRow(int capacity) {
        bars = new Element[capacity];
        for (int n = 0; n < capacity; n++) {
            bars[n] = new Element();
        }
    }
}
