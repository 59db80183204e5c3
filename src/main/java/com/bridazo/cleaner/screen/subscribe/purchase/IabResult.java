/*
 * Pairs a billing response code with a readable message; isSuccess is true only for IabHelper's OK
 * code, and isFailure is its exact negation.
 */
package com.bridazo.cleaner.screen.subscribe.purchase;

/** The outcome of an in-app billing operation: a response code and a message. */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message is replaced by IabHelper's description of the code; any other
        // message gets that description appended in parentheses.
        mMessage = message == null || message.trim().isEmpty()
                ? IabHelper.describe(response)
                : message + " (response: " + IabHelper.describe(response) + ")";
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
