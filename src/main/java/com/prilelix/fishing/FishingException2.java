/*
 * Checked exception carrying a BillingResult: the constructors taking a response code and message
 * build one, its message becomes the exception message, and getError returns it.
 */
package com.prilelix.fishing;

public class FishingException2 extends Exception {
    BillingResult error;

    public FishingException2(int response, String message) {
        this(new BillingResult(response, message));
    }

    public FishingException2(BillingResult error) {
        this(error, null);
    }

    public FishingException2(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public FishingException2(BillingResult error, Exception cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    public BillingResult getError() {
        return this.error;
    }
}
