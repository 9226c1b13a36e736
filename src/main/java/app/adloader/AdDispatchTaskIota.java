/*
 * Lets a call to ZZS23.w be handed off as a Runnable. The constructor captures twelve references
 * and primitives in public final fields, and run forwards them in constructor order. What the call
 * sees is these captured values plus any later changes inside the shared mutable objects.
 */
package app.adloader;

import callbacks.RevenueCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.ads.ZZS23;

public final class AdDispatchTaskIota implements Runnable {
    public final Context context;
    public final ZZS23 adManagerSspAdapter2;
    public final String adUnitId;
    public final boolean enabled;
    public final double price;
    /**
     * Not copied, so later edits to this Bundle by its owner are visible to w.
     */
    public final Bundle bundle;
    /**
     * Shared with the creator, together with the flag on the next line.
     */
    public final AtomicInteger atomicInteger;
    public final AtomicBoolean atomicBoolean;
    public final CrackleNewAdListener crackleNewAdListener;
    public final int index;
    public final String tag;
    public final RevenueCallback revenueCallback;

    public AdDispatchTaskIota(Context context, ZZS23 adManagerSspAdapter2, String adUnitId, boolean enabled, double price, Bundle bundle, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, CrackleNewAdListener crackleNewAdListener, int index, String tag, RevenueCallback revenueCallback) {
        this.context = context;
        this.adManagerSspAdapter2 = adManagerSspAdapter2;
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
        // adUnitId and tag share the String type, so a swap here would compile.
        ZZS23.w(this.context, this.adManagerSspAdapter2, this.adUnitId, this.enabled, this.price, this.bundle, this.atomicInteger, this.atomicBoolean, this.crackleNewAdListener, this.index, this.tag, this.revenueCallback);
    }
}
