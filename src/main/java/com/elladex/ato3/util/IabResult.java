package com.elladex.ato3.util;

/**
 * Outcome of a billing operation: a store response code (0 is OK) or one of IabHelper's own
 * negative codes, with a message for the log.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        this.mResponse = response;
        this.mMessage = message;
    }

    public boolean isSuccess() {
        return this.mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + this.mMessage + " (response " + this.mResponse + ")";
    }
}
