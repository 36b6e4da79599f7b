/*
 * Each corner is read through an X getter and a Y getter with the same number, from 1 to 4.
 */
package com.belsarix.barcodescansdk;

// The four corners of a found document label, in frame pixels.
interface LabelEditDialog {
    int getX1();
    int getY1();
    int getX2();
    int getY2();
    int getX3();
    int getY3();
    int getX4();
    int getY4();
}
