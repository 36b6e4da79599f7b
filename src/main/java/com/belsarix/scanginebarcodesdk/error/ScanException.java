/*
 * Checked exception carrying only a message, with no code or cause.
 */
package com.belsarix.scanginebarcodesdk.error;

public class ScanException extends Exception {

    public ScanException(String msg) {
        super(msg);
    }
}
