/*
 * Turns a call to ZZS3.M, which takes a VoidCallback after the RevenueCallback, into a Runnable.
 * Thirteen values are fixed at construction and passed on, in the same order, when run executes,
 * which may be on another thread.
 */
package app.adloader;

import callbacks.RevenueCallback;
import callbacks.VoidCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.ads.ZZS3;

public final class AdDispatchTaskRho implements Runnable {
    public final Context context;
    public final ZZS3 adManagerSsp;
    public final String adUnitId;
    public final boolean enabled;
    public final double price;
    /**
     * Mutable contents behind a final reference, read by M as they are when run executes.
     */
    public final Bundle bundle;
    /**
     * This counter and the flag below are shared instances, so M and the creator act on the same
     * objects.
     */
    public final AtomicInteger atomicInteger;
    public final AtomicBoolean atomicBoolean;
    public final CrackleNewAdListener crackleNewAdListener;
    public final int index;
    public final String tag;
    public final RevenueCallback revenueCallback;
    public final VoidCallback voidCallback;

    /**
     * Nulls are stored as given; nothing is validated.
     */
    public AdDispatchTaskRho(Context context, ZZS3 adManagerSsp, String adUnitId, boolean enabled, double price, Bundle bundle, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, CrackleNewAdListener crackleNewAdListener, int index, String tag, RevenueCallback revenueCallback, VoidCallback voidCallback) {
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
        this.voidCallback = voidCallback;
    }

    @Override
    public final void run() {
        // A swap of adUnitId and tag would compile, as both are String.
        ZZS3.M(this.context, this.adManagerSsp, this.adUnitId, this.enabled, this.price, this.bundle, this.atomicInteger, this.atomicBoolean, this.crackleNewAdListener, this.index, this.tag, this.revenueCallback, this.voidCallback);
    }
}
