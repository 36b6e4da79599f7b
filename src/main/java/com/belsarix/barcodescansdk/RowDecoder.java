/*
 * Abstract contract for row decoders: decodeRow returns the text read from an ElementRow, or null,
 * and the other queries report on that read.
 */
package com.belsarix.barcodescansdk;

// Base of the row decoders: each reads one ElementRow.
abstract class RowDecoder {

    // True when the decoder also reads a row from its right end.
    protected boolean reversible = false;

    public abstract String decodeRow(ElementRow row, boolean inverse);

    public abstract boolean isDecoded();

    public abstract boolean supportsInverse();

    public abstract boolean isValidLength(int len);

    public abstract boolean isComplete();

    /**
     * PdfTarget reads getStart and getEnd as inclusive element indices into the row just decoded.
     */
    public abstract int getEnd();

    public abstract int getStart();

    public abstract int getCodeLength();

    public abstract boolean isDetected();
}
