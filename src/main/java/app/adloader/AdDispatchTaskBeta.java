/*
 * Wraps a deferred call to ZZS3.I as a Runnable. The twelve constructor arguments are kept in
 * final fields, and run passes them straight through in the same order, so the work happens on
 * whichever thread or executor runs this task.
 */
package app.adloader;

import callbacks.RevenueCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.ads.ZZS3;

public final class AdDispatchTaskBeta implements Runnable {
    public final Context context;
    public final ZZS3 adManagerSsp;
    public final String adUnitId;
    public final boolean enabled;
    public final double price;
    public final Bundle bundle;
    /**
     * Held by reference, so this counter and the flag below are shared with the creator rather
     * than copied.
     */
    public final AtomicInteger atomicInteger;
    public final AtomicBoolean atomicBoolean;
    public final CrackleNewAdListener crackleNewAdListener;
    public final int index;
    public final String tag;
    public final RevenueCallback revenueCallback;

    /**
     * No argument is checked here; a null is stored and reaches ZZS3.I as is.
     */
    public AdDispatchTaskBeta(Context context, ZZS3 adManagerSsp, String adUnitId, boolean enabled, double price, Bundle bundle, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, CrackleNewAdListener crackleNewAdListener, int index, String tag, RevenueCallback revenueCallback) {
        this.context = context;
        this.adManagerSsp = adManagerSsp;
        this.adUnitId = adUnitId;
        this.enabled = enabled;
        this.price = price;
        this.bundle = bundle;
        this.atomicInteger = atomicInteger;
        this.atomicBoolean = atomicBoolean;
        this.crackleNewAdListener = crackleNewAdListener;
        this.index = index;
        this.tag = tag;
        this.revenueCallback = revenueCallback;
    }

    @Override
    public final void run() {
        // The two String fields, adUnitId and tag, must stay in this order because the compiler
        // cannot catch a swap.
        ZZS3.I(this.context, this.adManagerSsp, this.adUnitId, this.enabled, this.price, this.bundle, this.atomicInteger, this.atomicBoolean, this.crackleNewAdListener, this.index, this.tag, this.revenueCallback);
    }
}
