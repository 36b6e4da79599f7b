/*
 * Carries an export path, which stays null until it is set, and a readiness check that always
 * passes.
 */
package com.belsarix.barcodegenerator;

/**
 * Where an export goes: path is set when the export file is opened.
 */
public class PdfTarget {
    public String path = null;

    public boolean isReady() {
        return true;
    }
}
