// Stand-in for Google IMA (the interactive media ads SDK is not served here): the members this SDK calls.
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {
    private final int errorCodeNumber;

    public AdError(int errorCodeNumber, String message) {
        super(message);
        this.errorCodeNumber = errorCodeNumber;
    }

    public int getErrorCodeNumber() { return errorCodeNumber; }
}
