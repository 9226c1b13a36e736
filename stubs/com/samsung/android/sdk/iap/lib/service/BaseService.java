// Stand-in for Samsung In-App Purchase (com.samsung.android.sdk.iap.lib): only the members this project calls.
package com.samsung.android.sdk.iap.lib.service;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

/** One store request: runServiceProcess starts it, onEndProcess ends it and hands the result on (onReleaseProcess). */
public abstract class BaseService {
    protected IapHelper mIapHelper;
    protected Context mContext;
    protected ErrorVo mErrorVo = new ErrorVo();

    public BaseService(IapHelper iapHelper, Context context) {
        mIapHelper = iapHelper;
        mContext = context;
    }

    public abstract void runServiceProcess();

    abstract void onReleaseProcess();

    public void onEndProcess() {
        onReleaseProcess();
    }
}
