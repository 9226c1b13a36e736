/*
 * Defers a call to ZZS3.H by packing its twelve arguments into a Runnable. The constructor copies
 * the references into final fields, and run passes them back out in the same order. The task adds
 * no logic beyond carrying the values to the thread that runs it.
 */
package app.adloader;

import callbacks.RevenueCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.ads.ZZS3;

public final class AdDispatchTaskEpsilon implements Runnable {
    public final Context context;
    public final ZZS3 adManagerSsp;
    public final String adUnitId;
    public final boolean enabled;
    public final double price;
    public final Bundle bundle;
    /**
     * Shared with the creator: the counter and the flag below are the very objects passed in.
     */
    public final AtomicInteger atomicInteger;
    public final AtomicBoolean atomicBoolean;
    public final CrackleNewAdListener crackleNewAdListener;
    public final int index;
    public final String tag;
    public final RevenueCallback revenueCallback;

    /**
     * Any null passed here is stored and handed to H unchanged.
     */
    public AdDispatchTaskEpsilon(Context context, ZZS3 adManagerSsp, String adUnitId, boolean enabled, double price, Bundle bundle, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, CrackleNewAdListener crackleNewAdListener, int index, String tag, RevenueCallback revenueCallback) {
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
        // Swapping adUnitId and tag would compile, since both are String.
        ZZS3.H(this.context, this.adManagerSsp, this.adUnitId, this.enabled, this.price, this.bundle, this.atomicInteger, this.atomicBoolean, this.crackleNewAdListener, this.index, this.tag, this.revenueCallback);
    }
}
