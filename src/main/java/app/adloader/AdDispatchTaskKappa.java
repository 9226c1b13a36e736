/*
 * Wraps a call to ZZS23.W, which takes a VoidCallback after the RevenueCallback, as a Runnable.
 * Thirteen values are captured once and forwarded in constructor order each time run is called.
 */
package app.adloader;

import callbacks.RevenueCallback;
import callbacks.VoidCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.ads.ZZS23;

public final class AdDispatchTaskKappa implements Runnable {
    public final Context context;
    public final ZZS23 adManagerSspAdapter2;
    public final String adUnitId;
    public final boolean enabled;
    public final double price;
    public final Bundle bundle;
    /**
     * This counter and the flag below are the creator's objects, so changes made through any
     * holder are seen by all.
     */
    public final AtomicInteger atomicInteger;
    public final AtomicBoolean atomicBoolean;
    public final CrackleNewAdListener crackleNewAdListener;
    public final int index;
    public final String tag;
    public final RevenueCallback revenueCallback;
    public final VoidCallback voidCallback;

    /**
     * No parameter is checked; nulls are stored and forwarded.
     */
    public AdDispatchTaskKappa(Context context, ZZS23 adManagerSspAdapter2, String adUnitId, boolean enabled, double price, Bundle bundle, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, CrackleNewAdListener crackleNewAdListener, int index, String tag, RevenueCallback revenueCallback, VoidCallback voidCallback) {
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
        this.voidCallback = voidCallback;
    }

    @Override
    public final void run() {
        // Calling run more than once repeats the call with the same captured values. adUnitId and
        // tag are both String and must stay in this order.
        ZZS23.W(this.context, this.adManagerSspAdapter2, this.adUnitId, this.enabled, this.price, this.bundle, this.atomicInteger, this.atomicBoolean, this.crackleNewAdListener, this.index, this.tag, this.revenueCallback, this.voidCallback);
    }
}
