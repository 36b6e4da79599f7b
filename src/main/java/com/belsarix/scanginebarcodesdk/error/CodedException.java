/*
 * Checked exception carrying a BillingResult. Every constructor chains to the last one, which
 * takes the exception message from that result and keeps it for getErrorInfo.
 */
package com.belsarix.scanginebarcodesdk.error;

public class CodedException extends Exception {

    BillingResult errorInfo;

    public CodedException(int code, String message) {
        this(new BillingResult(code, message));
    }

    public CodedException(int code, String message, Exception cause) {
        this(new BillingResult(code, message), cause);
    }

    public CodedException(BillingResult results) {
        this(results, null);
    }

    public CodedException(final BillingResult results, Exception cause) {
        super(results.getMessage(), cause);
        this.errorInfo = results;
    }

    public BillingResult getErrorInfo() {
        return errorInfo;
    }

}
