/*
 * PdfTarget fills one instance after each decoded row and marks it current with hasPoint.
 */
package com.belsarix.barcodescansdk;

// The line where a code was found, from (x, y) to (x2, y2) in frame pixels.
class ResultPoint {
    int x;
    int y;
    int x2;
    int y2;
}
