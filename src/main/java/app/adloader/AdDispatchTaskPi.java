/*
 * Keeps the twelve arguments of a ZZS17.I call in a Runnable so the call can be queued and made
 * later. run forwards the fields unchanged and in constructor order, adding no checks or locking
 * of its own.
 */
package app.adloader;

import callbacks.RevenueCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.ads.ZZS17;

public final class AdDispatchTaskPi implements Runnable {
    public final Context context;
    public final ZZS17 adManagerSspAdapter;
    public final String adUnitId;
    public final boolean enabled;
    public final double price;
    /**
     * Only the reference is final; the Bundle can still be filled or emptied by its owner.
     */
    public final Bundle bundle;
    /**
     * Shared with the creator, like the AtomicBoolean below, so both see the same value.
     */
    public final AtomicInteger atomicInteger;
    public final AtomicBoolean atomicBoolean;
    public final CrackleNewAdListener crackleNewAdListener;
    public final int index;
    public final String tag;
    public final RevenueCallback revenueCallback;

    /**
     * Nulls are stored without complaint.
     */
    public AdDispatchTaskPi(Context context, ZZS17 adManagerSspAdapter, String adUnitId, boolean enabled, double price, Bundle bundle, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, CrackleNewAdListener crackleNewAdListener, int index, String tag, RevenueCallback revenueCallback) {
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
        // adUnitId and tag are both String, so only this written order keeps them apart.
        ZZS17.I(this.context, this.adManagerSspAdapter, this.adUnitId, this.enabled, this.price, this.bundle, this.atomicInteger, this.atomicBoolean, this.crackleNewAdListener, this.index, this.tag, this.revenueCallback);
    }
}
