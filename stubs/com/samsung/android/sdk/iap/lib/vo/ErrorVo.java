// Stand-in for Samsung In-App Purchase (com.samsung.android.sdk.iap.lib): only the members this project calls.
package com.samsung.android.sdk.iap.lib.vo;

/** A request's result: error code 0 is success. */
public class ErrorVo {
    private int mErrorCode = 0;
    private String mErrorString = "";

    public void setError(int errorCode, String errorString) {
        mErrorCode = errorCode;
        mErrorString = errorString;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorString() {
        return mErrorString;
    }
}
