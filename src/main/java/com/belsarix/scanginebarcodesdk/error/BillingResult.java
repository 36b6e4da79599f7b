/*
 * Holds one billing response unchanged after construction: code and message are final and only
 * read through the getters.
 */
package com.belsarix.scanginebarcodesdk.error;

/**
 * A billing response: its code and the message shown to the user.
 */
public class BillingResult {

    private final int code;
    private final String message;

    public BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
