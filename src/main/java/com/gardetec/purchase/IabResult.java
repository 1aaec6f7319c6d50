/*
 * Maps a billing response code to a fixed message and keeps both for the listeners.
 */
package com.gardetec.purchase;

/**
 * A response code of the billing service (version 3) with its message.
 */
public class IabResult {
    private static final String[] MESSAGES = { "OK", "User cancelled", "Unknown error", "Billing unavailable",
            "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };

    private final int response;
    private final String message;

    IabResult(int response) {
        this.response = response;
        // The code indexes MESSAGES directly: 7 gives "Item already owned", while a negative code
        // or 9 and above falls back to "Unknown error".
        this.message = (response >= 0 && response < MESSAGES.length) ? MESSAGES[response] : "Unknown error";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
