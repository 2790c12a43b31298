package com.prilelix.fishing;

/**
 * The outcome of a billing operation: the store's response code (or one of BillingClient's own
 * negative codes) and a message that names the response.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        if (message == null || message.trim().length() == 0) {
            this.message = BillingClient.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + BillingClient.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingClient.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
