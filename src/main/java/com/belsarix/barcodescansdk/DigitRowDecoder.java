/*
 * Decodes a row of bar and space widths into a string of digits. Each group of ten elements
 * carries two digits: the five black bars give one and the five interleaved white spaces give the
 * next, each as a five-element pattern with exactly two wide elements. decodeRow walks the row
 * left to right and, if that returns nothing, right to left. In each pass a start search sets the
 * narrow and wide reference widths, pair decoding fills the preallocated entries array, and a
 * closing-pattern check triggers buildResult. The reference widths, firstHalf, secondHalf,
 * entries, entryCount and the flags read by isDetected, isComplete and isDecoded are shared
 * mutable state, so one instance works on one row at a time.
 */
package com.belsarix.barcodescansdk;

// Bar colors in an ElementRow: 2 = black, 1 = white.
class DigitRowDecoder extends RowDecoder {

    /**
     * Holds one five-element wide/narrow pattern (1 = wide, 0 = narrow) and the digit it stands
     * for; the same type serves as a fixed table row and as the scratch pattern being read.
     */
    static class PatternEntry {
        protected int value = 0;
        /**
         * Sized from the outer patternWidth, while both constructors write indices 0 to 4
         * directly, so patternWidth cannot drop below 5 without those writes failing.
         */
        protected int[] bits = new int[patternWidth];

        protected PatternEntry() {
            value = 0;
            bits[0] = 0;
            bits[1] = 0;
            bits[2] = 0;
            bits[3] = 0;
            bits[4] = 0;
        }

        protected PatternEntry(int val, int bit0, int bit1, int bit2, int bit3, int bit4) {
            value = val;
            bits[0] = bit0;
            bits[1] = bit1;
            bits[2] = bit2;
            bits[3] = bit3;
            bits[4] = bit4;
        }

        /**
         * Compares only the bits and ignores value, so a freshly read pattern whose value is still
         * stale can be tested against the table.
         */
        protected boolean matches(PatternEntry inPat) {

            for (int n = 0; n < patternWidth; n++) {
                if (bits[n] != inPat.bits[n]) return false;
            }

            return true;
        }

        /**
         * Copies into this existing object rather than keeping a reference to inPat, which matters
         * because firstHalf and secondHalf are overwritten on every decode attempt; a null
         * argument leaves the entry unchanged.
         */
        protected void copyFrom(PatternEntry inPat) {
            if (inPat == null) {
                return;
            }
            for (int n = 0; n < patternWidth; n++) {
                bits[n] = inPat.bits[n];
            }
            value = inPat.value;
        }
    }

    protected static int patternWidth = 5;

    /**
     * Lookup table from wide/narrow pattern to digit. Every row has exactly two wide elements, so
     * a misread that yields one or three wide elements matches nothing and the whole pair is
     * rejected.
     */
    protected PatternEntry[] patterns =
            {
            new PatternEntry(0, 0, 0, 1, 1, 0),
            new PatternEntry(1, 1, 0, 0, 0, 1),
            new PatternEntry(2, 0, 1, 0, 0, 1),
            new PatternEntry(3, 1, 1, 0, 0, 0),
            new PatternEntry(4, 0, 0, 1, 0, 1),
            new PatternEntry(5, 1, 0, 1, 0, 0),
            new PatternEntry(6, 0, 1, 1, 0, 0),
            new PatternEntry(7, 0, 0, 0, 1, 1),
            new PatternEntry(8, 1, 0, 0, 1, 0),
            new PatternEntry(9, 0, 1, 0, 1, 0)
            };

    /**
     * Scratch patterns reused by both decode methods: firstHalf takes the black bars of a pair and
     * secondHalf the white spaces.
     */
    protected PatternEntry firstHalf = new PatternEntry();
    protected PatternEntry secondHalf = new PatternEntry();
    /**
     * Decoded digits in scan order, preallocated by initEntries so decoding only copies values
     * into existing objects; entryCount counts the used slots.
     */
    protected PatternEntry[] entries = new PatternEntry[40];
    protected int entryCount = 0;

    /**
     * Reference widths in pixels, set from the start pattern by findForwardStart or
     * findBackwardStart and read by every later width test of that pass; the wide values are
     * always twice the narrow ones.
     */
    float narrowBar = 0;
    float narrowSpace = 0;
    float wideBar = 0;
    float wideSpace = 0;


    private String result = null;

    private boolean complete = false;
    private boolean detected = false;
    private boolean finished = false;

    /**
     * Row indexes of the start pattern's first bar and of the closing pattern's wide bar; after a
     * backward pass startIndex lies to the right of endIndex.
     */
    public int startIndex = -1;
    public int endIndex = -1;

    public DigitRowDecoder()
    {
        reversible = true;
        // The entries slots must exist before the first copyFrom in decodeForward or
        // decodeBackward.
        initEntries();
    }



    /**
     * Recognises the closing pattern read left to right from index: a wide black bar, a narrow
     * space, a narrow black bar and a following white margin. Widths are judged against the
     * references of the current start, so the result only means something after findForwardStart
     * has succeeded in this pass.
     */
    private boolean isForwardGuard(int index, ElementRow row) {

        int count = row.count;

        // The four elements index to index+3 must exist; index+4 is checked separately because the
        // margin may end the row.
        if (index+3 >= count) {
            return false;
        }

        if (row.bars[index].color    != 2) return false;
        if (row.bars[index+1].color  != 1) return false;
        if (row.bars[index+2].color  != 2) return false;
        if (row.bars[index+3].color  != 1) return false;

        float wa0 = row.bars[index].width;
        float wa1 = row.bars[index+1].width;
        float wa2 = row.bars[index+2].width;
        float wa3 = row.bars[index+3].width;
        // Each width may range from cmpPercent to 1/cmpPercent times its reference. With narrowBar
        // = 5, cmpPercent = 0.5 and maxA = 2, so with wideBar = 10 the first bar may be 5 to 20
        // pixels wide.
        float cmpPercent = 0.59f;
        if (narrowBar < 6) {
            cmpPercent = 0.5f;
        }

        float maxA = 1.0f/cmpPercent;

        // If the white element after the guard is narrower than 9 times the narrow space, and a
        // black bar under 8 times narrowSpace follows it, the guard is rejected.
        if (wa3 < 9.0f * narrowSpace) {

            if (index+4 < count) {
                if (row.bars[index+4].color == 2 &&
                        row.bars[index + 4].width < 8.0f * narrowSpace) {
                    return false;
                }
            }
        }

        if (wa1 > (narrowSpace * maxA)) {
            return false;
        }

        if (wa1 < (narrowSpace * cmpPercent)) {
            return false;
        }

        if (wa0 > (wideBar * maxA)) {
            return false;
        }

        if (wa2 > (narrowBar * maxA)) {
            return  false;
        }

        if (wa0 < (wideBar * cmpPercent)) {
            return false;
        }

        if (wa2 < (narrowBar * cmpPercent)) {
            return  false;
        }

        // The first bar must classify as wide by the same midpoint rule as decodeForward: with
        // narrowBar = 4 and wideBar = 8 it must exceed 6 pixels.
        if ((wa0 - narrowBar) <= (wideBar - wa0)) {
            return false;
        }

        // The guard is accepted only when the second bar and the space both classify as narrow; a
        // wide second bar falls through to false.
        if ((wa2 - narrowBar) <= (wideBar - wa2)) {

            firstHalf.bits[1] = 0;

            if ((wa1 - narrowSpace) > (wideSpace - wa1)) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Scans the table in order and, on the first bit match, writes that row's digit into
     * entry.value; with no match entry.value keeps whatever it held before.
     */
    private boolean matchEntry(PatternEntry entry) {

        int count = patterns.length;

        for (int n=0; n<count; n++) {
            if (patterns[n].matches(entry)) {
                entry.value = patterns[n].value;
                return true;
            }
        }

        return false;
    }

    /**
     * Mirror of isForwardGuard for the right-to-left pass: the pattern is read leftward from
     * index, with index-3 as the white margin and index-4 as the bar beyond it. Its normal
     * tolerance is 0.6 instead of 0.59.
     */
    private boolean isBackwardGuard(int index, ElementRow row) {

        int count = row.count;

        if ((index-3) < 0) {
            return false;
        }

        if (row.bars[index].color    != 2) return false;
        if (row.bars[index-1].color  != 1) return false;
        if (row.bars[index-2].color  != 2) return false;
        if (row.bars[index-3].color  != 1) return false;

        float wa0 = row.bars[index].width;

        float wa1 = row.bars[index-1].width;
        float wa2 = row.bars[index-2].width;
        float wa3 = row.bars[index-3].width;
        float cmpPercent = 0.6f;

        if (narrowBar < 6) {
            cmpPercent = 0.5f;
        }

        float maxA = 1.0f/cmpPercent;

        // Same rejection rule as the forward guard, mirrored: with narrowSpace = 3, a margin under
        // 27 pixels followed on its left by a black bar under 24 pixels rejects the guard.
        if (wa3 < 9.0f * narrowSpace) {

            if (index - 4 >= 0) {
                if (row.bars[index - 4].color == 2 &&
                        row.bars[index - 4].width < 8.0f * narrowSpace) {
                    return false;
                }
            }
        }

        if (wa1 > (narrowSpace * maxA)) {
            return false;
        }

        if (wa1 < (narrowSpace * cmpPercent)) {
            return false;
        }

        if (wa0 > (wideBar * maxA)) {
            return false;
        }

        if (wa2 > (narrowBar * maxA)) {
            return  false;
        }

        if (wa0 < (wideBar * cmpPercent)) {
            return false;
        }

        if (wa2 < (narrowBar * cmpPercent)) {
            return  false;
        }

        if ((wa0 - narrowBar) <= (wideBar - wa0)) {
            return false;
        }

        if ((wa2 - narrowBar) <= (wideBar - wa2)) {

            firstHalf.bits[1] = 0;

            if ((wa1 - narrowSpace) > (wideSpace - wa1)) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Reads ten alternating elements starting with the black bar at index: bars at even offsets
     * form firstHalf, spaces at odd offsets form secondHalf, each classified and looked up in
     * patterns. On success both digits are appended to entries; on any failure entries is left
     * untouched, though firstHalf and secondHalf may hold partial bits.
     */
    private boolean decodeForward(int index, ElementRow row) {

        int count = row.count;

        int end = index + 10;

        // Requires index+10 < count: the ten elements read span index to index+9, and the row must
        // hold at least one element beyond them.
        if(end >= count) {
            return false;
        }

        if (row.bars[index].color != 2) {
            return false;
        }

        float wa0 = row.bars[index].width;

        // Below a 6-pixel narrow bar the factor drops to 0.5, which widens the window: with
        // narrowBar = 5 bars may be 2.5 to 20 pixels instead of about 2.95 to 16.95.
        float cmpPercent = 0.59f;
        if (narrowBar < 6) {
            cmpPercent = 0.5f;
        }

        float maxA = 1.0f/cmpPercent;

        // Every element of the pair must lie between narrowBar * cmpPercent and
        // wideBar / cmpPercent. With narrowBar = 4 (so cmpPercent = 0.5), black bars from 2 to 16
        // pixels are accepted.
        float maxWidthA = wideBar * maxA;
        float minWidthA = narrowBar * cmpPercent;

        if (wa0 > maxWidthA) {
            return false;
        }

        if (wa0 < minWidthA) {
            return false;
        }

        if (row.bars[index+1].color != 1) {
            return false;
        }

        float wb0 = row.bars[index+1].width;

        // Spaces are bounded by the space references, independently of the bar references.
        float maxWidthB = wideSpace * maxA;
        float minWidthB = narrowSpace * cmpPercent;

        if (wb0 > maxWidthB) {
            return false;
        }

        if (wb0 < minWidthB) {
            return false;
        }

        if (row.bars[index+2].color != 2) {
            return false;
        }

        float wa1 = row.bars[index+2].width;

        if (wa1 > maxWidthA) {
            return false;
        }

        if (wa1 < minWidthA) {
            return false;
        }

        if (row.bars[index+3].color != 1) {
            return false;
        }

        float wb1 = row.bars[index+3].width;

        if (wb1 > maxWidthB) {
            return false;
        }

        if (wb1 < minWidthB) {
            return false;
        }

        if (row.bars[index+4].color != 2) {
            return false;
        }

        float wa2 = row.bars[index+4].width;

        if (wa2 > maxWidthA) {
            return false;
        }

        if (wa2 < minWidthA) {
            return false;
        }

        if (row.bars[index+5].color != 1) {
            return false;
        }

        float wb2 = row.bars[index+5].width;

        if (wb2 > maxWidthB) {
            return false;
        }

        if (wb2 < minWidthB) {
            return false;
        }

        if (row.bars[index+6].color != 2) {
            return false;
        }

        float wa3 = row.bars[index+6].width;

        if (wa3 > maxWidthA) {
            return false;
        }

        if (wa3 < minWidthA) {
            return false;
        }

        if (row.bars[index+7].color != 1) {
            return false;
        }

        float wb3 = row.bars[index+7].width;

        if (wb3 > maxWidthB) {
            return false;
        }

        if (wb3 < minWidthB) {
            return false;
        }

        if (row.bars[index+8].color != 2) {
            return false;
        }

        float wa4 = row.bars[index+8].width;

        if (wa4 > maxWidthA) {
            return false;
        }

        if (wa4 < minWidthA) {
            return false;
        }

        if (row.bars[index+9].color != 1) {
            return false;
        }

        float wb4 = row.bars[index+9].width;

        if (wb4 > maxWidthB) {
            return false;
        }

        if (wb4 < minWidthB) {
            return false;
        }

        // An element counts as wide when it exceeds 1.5 times the narrow width. With wideBar = 2 *
        // narrowBar the test reduces to 2 * w <= 3 * narrowBar. With narrowBar = 4, a 6-pixel bar
        // is narrow and a 7-pixel bar is wide.
        if ((wa0 - narrowBar) <= (wideBar - wa0)) {
            firstHalf.bits[0] = 0;

        }
        else {
            firstHalf.bits[0] = 1;
        }

        if ((wa1 - narrowBar) <= (wideBar - wa1)) {
            firstHalf.bits[1] = 0;
        }
        else {
            firstHalf.bits[1] = 1;
        }

        if ((wa2 - narrowBar) <= (wideBar - wa2)) {
            firstHalf.bits[2] = 0;
        }
        else {
            firstHalf.bits[2] = 1;
        }

        if ((wa3 - narrowBar) <= (wideBar - wa3)) {
            firstHalf.bits[3] = 0;
        }
        else {
            firstHalf.bits[3] = 1;
        }

        if ((wa4 - narrowBar) <= (wideBar - wa4)) {
            firstHalf.bits[4] = 0;
        }
        else {
            firstHalf.bits[4] = 1;
        }

        // A failed bar lookup returns before the spaces are classified, so secondHalf may still
        // hold the previous pair's bits.
        if (!matchEntry(firstHalf)) {
            return false;
        }

        // Same midpoint rule for spaces: with narrowSpace = 3 and wideSpace = 6 a space over 4.5
        // pixels is wide. Spaces 3, 7, 3, 3, 6 give 0,1,0,0,1, which is digit 2.
        if ((wb0 - narrowSpace) <= (wideSpace - wb0)) {
            secondHalf.bits[0] = 0;
        }
        else {
            secondHalf.bits[0] = 1;
        }

        if ((wb1 - narrowSpace) <= (wideSpace - wb1)) {
            secondHalf.bits[1] = 0;
        }
        else {
            secondHalf.bits[1] = 1;
        }

        if ((wb2 - narrowSpace) <= (wideSpace - wb2)) {
            secondHalf.bits[2] = 0;
        }
        else {
            secondHalf.bits[2] = 1;
        }

        if ((wb3 - narrowSpace) <= (wideSpace - wb3)) {
            secondHalf.bits[3] = 0;
        }
        else {
            secondHalf.bits[3] = 1;
        }

        if ((wb4 - narrowSpace) <= (wideSpace - wb4)) {
            secondHalf.bits[4] = 0;
        }
        else {
            secondHalf.bits[4] = 1;
        }

        if (!matchEntry(secondHalf)) {
            return false;
        }

        // A pair needs two free slots: with 40 slots a pair is added only while entryCount is at
        // most 38, so entryCount never exceeds 40.
        if ((entryCount + 1) >= entries.length) {
            return false;
        }

        // Bar digit first, then space digit, so entries keeps the digits in the order they occur
        // along the scan.
        entries[entryCount].copyFrom(firstHalf);
        entries[entryCount+1].copyFrom(secondHalf);
        entryCount += 2;

        return true;
    }

    /**
     * Mirror of decodeForward for the right-to-left pass: the bars at index, index-2, index-4 and
     * so on give firstHalf and the spaces at index-1, index-3 and so on give secondHalf, so digits
     * are appended in the order met walking left. Its normal tolerance is 0.6 instead of 0.59.
     */
    private boolean decodeBackward(int index, ElementRow row) {

        int count = row.count;

        int end = index - 10;

        // Requires index-10 >= 0: elements index-9 to index are read and at least one element lies
        // to their left.
        if(end < 0) {
            return false;
        }

        if (row.bars[index].color != 2) {
            return false;
        }

        float wa0 = row.bars[index].width;

        float cmpPercent = 0.6f;
        if (narrowBar < 6) {
            cmpPercent = 0.5f;
        }

        float maxA = 1.0f/cmpPercent;

        float maxWidthA = wideBar * maxA;
        float minWidthA = narrowBar * cmpPercent;


        if (wa0 > maxWidthA) {
            return false;
        }

        if (wa0 < minWidthA) {
            return false;
        }

        if (row.bars[index-1].color != 1) {
            return false;
        }

        float wb0 = row.bars[index-1].width;

        float maxWidthB = wideSpace * maxA;
        float minWidthB = narrowSpace * cmpPercent;

        if (wb0 > maxWidthB) {
            return false;
        }

        if (wb0 < minWidthB) {
            return false;
        }

        if (row.bars[index-2].color != 2) {
            return false;
        }

        float wa1 = row.bars[index-2].width;

        if (wa1 > maxWidthA) {
            return false;
        }

        if (wa1 < minWidthA) {
            return false;
        }

        if (row.bars[index-3].color != 1) {
            return false;
        }

        float wb1 = row.bars[index-3].width;

        if (wb1 > maxWidthB) {
            return false;
        }

        if (wb1 < minWidthB) {
            return false;
        }

        if (row.bars[index-4].color != 2) {
            return false;
        }

        float wa2 = row.bars[index-4].width;

        if (wa2 > maxWidthA) {
            return false;
        }

        if (wa2 < minWidthA) {
            return false;
        }

        if (row.bars[index-5].color != 1) {
            return false;
        }

        float wb2 = row.bars[index-5].width;

        if (wb2 > maxWidthB) {
            return false;
        }

        if (wb2 < minWidthB) {
            return false;
        }

        if (row.bars[index-6].color != 2) {
            return false;
        }

        float wa3 = row.bars[index-6].width;

        if (wa3 > maxWidthA) {
            return false;
        }

        if (wa3 < minWidthA) {
            return false;
        }

        if (row.bars[index-7].color != 1) {
            return false;
        }

        float wb3 = row.bars[index-7].width;

        if (wb3 > maxWidthB) {
            return false;
        }

        if (wb3 < minWidthB) {
            return false;
        }

        if (row.bars[index-8].color != 2) {
            return false;
        }

        float wa4 = row.bars[index-8].width;

        if (wa4 > maxWidthA) {
            return false;
        }

        if (wa4 < minWidthA) {
            return false;
        }

        if (row.bars[index-9].color != 1) {
            return false;
        }

        float wb4 = row.bars[index-9].width;

        if (wb4 > maxWidthB) {
            return false;
        }

        if (wb4 < minWidthB) {
            return false;
        }

        if ((wa0 - narrowBar) <= (wideBar - wa0)) {
            firstHalf.bits[0] = 0;

        }
        else {
            firstHalf.bits[0] = 1;
        }

        if ((wa1 - narrowBar) <= (wideBar - wa1)) {
            firstHalf.bits[1] = 0;
        }
        else {
            firstHalf.bits[1] = 1;
        }

        if ((wa2 - narrowBar) <= (wideBar - wa2)) {
            firstHalf.bits[2] = 0;
        }
        else {
            firstHalf.bits[2] = 1;
        }

        if ((wa3 - narrowBar) <= (wideBar - wa3)) {
            firstHalf.bits[3] = 0;
        }
        else {
            firstHalf.bits[3] = 1;
        }

        if ((wa4 - narrowBar) <= (wideBar - wa4)) {
            firstHalf.bits[4] = 0;
        }
        else {
            firstHalf.bits[4] = 1;
        }

        if (!matchEntry(firstHalf)) {
            return false;
        }

        if ((wb0 - narrowSpace) <= (wideSpace - wb0)) {
            secondHalf.bits[0] = 0;
        }
        else {
            secondHalf.bits[0] = 1;
        }

        if ((wb1 - narrowSpace) <= (wideSpace - wb1)) {
            secondHalf.bits[1] = 0;
        }
        else {
            secondHalf.bits[1] = 1;
        }

        if ((wb2 - narrowSpace) <= (wideSpace - wb2)) {
            secondHalf.bits[2] = 0;
        }
        else {
            secondHalf.bits[2] = 1;
        }

        if ((wb3 - narrowSpace) <= (wideSpace - wb3)) {
            secondHalf.bits[3] = 0;
        }
        else {
            secondHalf.bits[3] = 1;
        }

        if ((wb4 - narrowSpace) <= (wideSpace - wb4)) {
            secondHalf.bits[4] = 0;
        }
        else {
            secondHalf.bits[4] = 1;
        }

        if (!matchEntry(secondHalf)) {
            return false;
        }

        if ((entryCount + 1) >= entries.length) {
            return false;
        }

        entries[entryCount].copyFrom(firstHalf);
        entries[entryCount+1].copyFrom(secondHalf);
        entryCount += 2;

        return true;
    }

    /**
     * Tests whether a start of four narrow elements, bar, space, bar, space, begins at index with
     * a wide white margin at index-1. On success it fixes the reference widths for the pairs that
     * follow and empties entries; on failure it changes no field.
     */
    private boolean findForwardStart(int index, ElementRow row) {

        int count = row.count;

        // index-1 is read as the margin, so index 0 can never start a pattern.
        if(index <= 0) {
            return false;
        }

        // index+15 must lie inside the row, leaving room for the four start elements, one
        // ten-element pair and a little beyond.
        int end = index + 15;

        if(end >= count) {
            return false;
        }

        if (row.bars[index].color != 2) {
            return false;
        }

        float aw0 = row.bars[index].width;

        if (row.bars[index+1].color != 1) {
            return false;
        }

        float bw0 = row.bars[index+1].width;

        if (row.bars[index+2].color != 2) {
            return false;
        }

        float aw1 = row.bars[index+2].width;

        // Quick rejections before the tolerance tests: the first bar must be under twice the
        // second, and the two spaces within a factor of two of each other.
        if (aw0 >= (2 * aw1)) {
            return false;
        }


        if (row.bars[index+3].color != 1) {
            return false;
        }

        float bw1 = row.bars[index+3].width;

        if (bw1 >= (2.0f * bw0)) {
            return false;
        }

        if (bw0 >= (2.0f * bw1)) {
            return false;
        }

        // the start must be preceded by a wide quiet zone
        if (row.bars[index-1].color != 1) {
            return false;
        }

        // Example: bars and spaces of 4 pixels sum to 16, so the margin must be at least 27.2
        // pixels.
        if (row.bars[index-1].width < 1.7*(aw0 + bw0 + aw1 + bw1)) {
            return false;
        }

        // The tolerance is chosen from aw0 because narrowBar still holds the values of the previous
        // start.
        float cmpPercent = 0.6f;
        if (aw0 < 6) {
            cmpPercent = 0.5f;
        }

        float maxA = 1.0f/cmpPercent;

        // Cross-checks between neighbours; with cmpPercent = 0.5 each width may be half to double
        // its partner's, so aw1 = 4 allows aw0 from 2 to 8.
        if (aw0 > (aw1 * maxA)) {
            return false;
        }

        if (aw0 < (aw1 * cmpPercent)) {
            return false;
        }

        if (bw0 > (bw1 * maxA)) {
            return false;
        }

        if (bw0 < (bw1 * cmpPercent)) {
            return false;
        }

        if (aw0 < (bw0 * cmpPercent)) {
            return false;
        }

        if (bw0 < (aw1 * cmpPercent)) {
            return false;
        }

        if (aw1 < (bw1 * cmpPercent)) {
            return false;
        }

        // narrowBar and narrowSpace are the mean narrow bar and space widths, and the wide
        // references are exactly twice those. Bars of 3 and 5 give narrowBar = 4 and wideBar = 8.
        // Every later check in this pass depends on these four values.
        narrowBar = (aw0 + aw1)/2.0f;
        narrowSpace = (bw0 + bw1)/2.0f;

        wideBar = narrowBar * 2.0f;
        wideSpace = narrowSpace * 2.0f;

        // Digits from an earlier, abandoned attempt are discarded whenever a new start is found.
        entryCount = 0;

        return true;
    }

    /**
     * Mirror of findForwardStart for the right-to-left pass, testing bar, space, bar, space at
     * index, index-1, index-2 and index-3 with the white margin at index+1. Its margin rule is
     * looser: a short margin fails only when a narrow black bar lies just beyond it.
     */
    private boolean findBackwardStart(int index, ElementRow row) {

        int count = row.count;

        // Requires index-15 > 0, so index must be at least 16 to leave room for the pattern and a
        // pair to its left.
        int end = index - 15;

        if(end <= 0) {
            return false;
        }

        if(index+1 >= count) {
            return false;
        }

        if (row.bars[index].color != 2) {
            return false;
        }

        float aw0 = row.bars[index].width;

        if (row.bars[index-1].color != 1) {
            return false;
        }

        float bw0 = row.bars[index-1].width;

        if (row.bars[index-2].color != 2) {
            return false;
        }

        float aw1 = row.bars[index-2].width;

        if (aw0 >= (2 * aw1)) {
            return false;
        }

        if (row.bars[index-3].color != 1) {
            return false;
        }

        float bw1 = row.bars[index-3].width;

        if (bw1 >= (2.0f * bw0)) {
            return false;
        }

        if (bw0 >= (2.0f * bw1)) {
            return false;
        }

        if (row.bars[index+1].color != 1) {
            return false;
        }

        // a narrow gap is only rejected when it is followed by a narrow black bar
        if (row.bars[index + 1].width < 1.7 * (aw0 + bw0 + aw1 + bw1)) {
            if (index+2 < count) {
                if (row.bars[index + 2].color == 2) {
                    // Example: bars of 4 pixels give a limit of 16, so a 20-pixel bar right after
                    // a short gap still lets the start through.
                    if (row.bars[index + 2].width < 2.0f * (aw0 + aw1)) {
                        return false;
                    }
                }
            }
        }



        float cmpPercent = 0.59f;
        if (aw0 < 6) {
            cmpPercent = 0.5f;
        }

        float maxA = 1.0f/cmpPercent;

        if (aw0 > (aw1 * maxA)) {
            return false;
        }

        if (aw0 < (aw1 * cmpPercent)) {
            return false;
        }

        if (bw0 > (bw1 * maxA)) {
            return false;
        }

        if (bw0 < (bw1 * cmpPercent)) {
            return false;
        }

        if (aw0 < (bw0 * cmpPercent)) {
            return false;
        }

        if (bw0 < (aw1 * cmpPercent)) {
            return false;
        }

        if (aw1 < (bw1 * cmpPercent)) {
            return false;
        }

        narrowBar = (aw0 + aw1)/2.0f;
        narrowSpace = (bw0 + bw1)/2.0f;

        wideBar = narrowBar * 2.0f;
        wideSpace = narrowSpace * 2.0f;

        entryCount = 0;

        return true;
    }

    /**
     * Fills every slot of entries once; afterwards the decode methods only overwrite these objects
     * through copyFrom.
     */
    private void initEntries() {

        int count = entries.length;

        for (int n=0; n<count; n++) {
            entries[n] = new PatternEntry();
        }
    }



    /**
     * Tries a left-to-right pass, then a right-to-left pass over the same row, and returns the
     * digits of the first pass that meets a closing pattern after at least one decoded pair, or
     * null. In each pass state 0 looks for a start and state 1 consumes pairs; a failed pair that
     * is not a closing pattern drops back to state 0 one element further on.
     */
    @Override
    public String decodeRow(ElementRow row, boolean inverse) {

        int cursor = 0;
        int count = 0;
        int step = 0;
        int state = 0;
        int minSize = 0;
        int maxSize = 0;

        // Cleared on entry so that a null or undecodable row leaves isDetected, isComplete and
        // isDecoded false.
        detected = false;
        complete = false;
        finished = false;
        result = null;

        if(row == null) {
            return null;
        }

        count = row.count;
        // The forward pass stops once the cursor reaches three elements before the end of the row.
        minSize = count - 3;
        maxSize = entries.length;
        step = 1;

        // state 0: looking for a start pattern, 1: decoding digit pairs
        state = 0;
        cursor = 0;

        do {

            if (state == 0) {
                // Starts are only tried at black bars with 15 elements after them, otherwise the
                // cursor moves by one; a rejected start moves by two, keeping the cursor on a
                // black bar.
                if (((cursor+15) < count) && (row.bars[cursor].color == 2)) {

                    if (findForwardStart(cursor, row)) {

                        state = 1;
                        startIndex = cursor;
                        entryCount = 0;
                        // Skipping the four start elements puts the cursor on the first bar of the
                        // first pair.
                        step = 4;
                    }
                    else {
                        step = 2;
                    }
                }
                else {
                    step = 1;
                }
            }
            else {
                // Once pairs exist, a failed pair is tested as the closing pattern at the same
                // cursor.
                if (entryCount > 0) {
                    if (decodeForward(cursor, row)) {
                        step = 10;
                    }
                    else {
                        if (isForwardGuard(cursor, row)) {
                            endIndex = cursor;
                            buildResult();
                            finished = true;

                            return result;
                        }
                        state = 0;
                        step = 1;
                    }

                }
                else {
                    // The first pair after a start sets detected and complete; if it fails the
                    // start is abandoned.
                    if (decodeForward(cursor, row)) {
                        detected = true;
                        complete = true;
                        step = 10;
                    }
                    else {
                        state = 0;
                        step = 1;
                    }
                }
            }

            // Example: a start found at 5 moves the cursor to 9, each decoded pair adds 10, so
            // pairs begin at 9, 19, 29 and the guard is tested where a pair first fails.
            cursor += step;

        } while (cursor < minSize);

        // Clears the forward pass's flags so they describe only the backward pass; entryCount is
        // reset only when a backward start is found.
        detected = false;
        complete = false;
        finished = false;
        result = null;

        state = 0;
        // The backward pass starts at the last element and runs while the cursor stays above 2.
        cursor = count - 1;
        minSize = 2;

        do {

            if (state == 0) {

                // A backward start needs at least 15 elements to the left of the cursor.
                if (((cursor-15) >= 0) && (row.bars[cursor].color == 2)) {

                    if (findBackwardStart(cursor, row)) {

                        state = 1;
                        startIndex = cursor;
                        entryCount = 0;
                        step = 4;
                    }
                    else {
                        step = 2;
                    }
                }
                else {
                    step = 1;
                }
            }
            else {
                if (entryCount > 0) {
                    if (decodeBackward(cursor, row)) {
                        step = 10;
                    }
                    else {
                        if (isBackwardGuard(cursor, row)) {
                            endIndex = cursor;
                            buildResult();
                            finished = true;
                            return result;
                        }
                        state = 0;
                        step = 1;
                    }

                }
                else {
                    if (decodeBackward(cursor, row)) {
                        detected = true;
                        complete = true;
                        step = 10;
                    }
                    else  {
                        state = 0;
                        step = 1;
                    }
                }
            }

            cursor -= step;

        } while (cursor > minSize);

        // Neither pass found a start, pairs and a closing pattern in sequence.
        return null;
    }


    /**
     * True only after decodeRow returned through a closing pattern, since finished is set there
     * alone and complete was already set by that attempt's first pair.
     */
    @Override
    public boolean isDecoded()
    {
        if (!finished) {
            return false;
        }
        if (!complete) {
            return false;
        }
        return true;
    }

    @Override
    public boolean supportsInverse()
    {
        return true;
    }

    /**
     * Accepts only a length of 5, the same constant getCodeLength reports, whatever number of
     * digits a row yields.
     */
    @Override
    public boolean isValidLength(int len)
    {
        return len == 5;
    }

    /**
     * Set at the first decoded pair of a pass and kept even if that attempt is abandoned, until
     * the next pass or call clears it.
     */
    @Override
    public boolean isComplete()
    {
        return (complete);
    }
    /**
     * Returns the larger of startIndex and endIndex, so a backward pass still reports the right
     * edge: a backward start at 60 and guard at 20 give getStart 20 and getEnd 60.
     */
    @Override
    public int getEnd()
    {
        if (endIndex < startIndex) {
            return startIndex;
        }
        else {
            return endIndex;
        }
    }

    @Override
    public int getStart()
    {
        if (endIndex < startIndex) {
            return endIndex;
        }
        else {
            return startIndex;
        }
    }
    @Override
    public int getCodeLength()
    {
         return 5;
    }

    /**
     * Shares the lifetime of complete: both are set together at the first decoded pair.
     */
    @Override
    public boolean isDetected() {
        return detected;
    }

    /**
     * Joins entries 0 to entryCount-1 into a string, one decimal digit per entry, in scan order.
     * The result stays null when entryCount is zero and also when it equals entries.length, so a
     * row filling all 40 slots yields null.
     */
    protected void buildResult()
    {
        result = null;

        if (entryCount <= 0) {
            return;
        }
        if (entryCount >= entries.length) {
            return;
        }

        StringBuilder b = new StringBuilder();

        for (int n=0; n<entryCount; n++) {
            b.append("" + entries[n].value);
        }

        result = b.toString();

    }

}
