/*
 * Stand-in for the ads SDK's error value: a code and a message.
 */
package com.valretix;

public class ValretixAdsError {
    private final int code;
    private final String message;

    public ValretixAdsError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
