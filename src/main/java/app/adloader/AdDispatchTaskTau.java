/*
 * Holds the twelve inputs for one ZZS17.B call so that call can be handed to an executor as a
 * Runnable. run passes every field through in constructor order without touching it.
 */
package app.adloader;

import callbacks.RevenueCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.ads.ZZS17;

public final class AdDispatchTaskTau implements Runnable {
    public final Context context;
    public final ZZS17 adManagerSspAdapter;
    public final String adUnitId;
    public final boolean enabled;
    /**
     * A primitive, so its value is fixed when the task is built.
     */
    public final double price;
    /**
     * The Bundle itself is shared, so later changes by its owner reach B.
     */
    public final Bundle bundle;
    /**
     * The same AtomicInteger, and below the same AtomicBoolean, as the creator holds.
     */
    public final AtomicInteger atomicInteger;
    public final AtomicBoolean atomicBoolean;
    public final CrackleNewAdListener crackleNewAdListener;
    public final int index;
    public final String tag;
    public final RevenueCallback revenueCallback;

    /**
     * Stores arguments as given, nulls included.
     */
    public AdDispatchTaskTau(Context context, ZZS17 adManagerSspAdapter, String adUnitId, boolean enabled, double price, Bundle bundle, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, CrackleNewAdListener crackleNewAdListener, int index, String tag, RevenueCallback revenueCallback) {
        this.context = context;
        this.adManagerSspAdapter = adManagerSspAdapter;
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
        // adUnitId and tag are both String, so a swap here would compile unnoticed.
        ZZS17.B(this.context, this.adManagerSspAdapter, this.adUnitId, this.enabled, this.price, this.bundle, this.atomicInteger, this.atomicBoolean, this.crackleNewAdListener, this.index, this.tag, this.revenueCallback);
    }
}
