// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.adapter;

/** An error an adapter reports to the host. Codes here are the stand-in's own. */
public class MaxAdapterError {
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No Fill");
    public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError(-5202, "Invalid Configuration");
    public static final MaxAdapterError AD_DISPLAY_FAILED = new MaxAdapterError(-4205, "Ad Display Failed");
    public static final MaxAdapterError MISSING_ACTIVITY = new MaxAdapterError(-5601, "Missing Activity");

    private final int errorCode;
    private final String message;

    public MaxAdapterError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /** Read by the host. */
    public int getErrorCode() {
        return errorCode;
    }

    /** Read by the host. */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MaxAdapterError(" + errorCode + ", " + message + ")";
    }
}
