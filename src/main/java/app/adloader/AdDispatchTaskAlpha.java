/*
 * Captures thirteen values so one call to ZZS17.x can be handed to an executor or thread and run
 * later. The constructor only stores its arguments. run forwards all of them unchanged and in
 * constructor order, with no check, copy or lock in between.
 */
package app.adloader;

import callbacks.RevenueCallback;
import callbacks.VoidCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.ads.ZZS17;

public final class AdDispatchTaskAlpha implements Runnable {
    public final Context context;
    public final ZZS17 adManagerSspAdapter;
    public final String adUnitId;
    public final boolean enabled;
    public final double price;
    /**
     * Final fixes only the reference, so changes the owner makes to this Bundle before run
     * executes reach x.
     */
    public final Bundle bundle;
    /**
     * This counter and the flag below are the creator's own atomic objects, so any change x makes
     * to them is seen by every holder.
     */
    public final AtomicInteger atomicInteger;
    public final AtomicBoolean atomicBoolean;
    public final CrackleNewAdListener crackleNewAdListener;
    public final int index;
    public final String tag;
    public final RevenueCallback revenueCallback;
    public final VoidCallback voidCallback;

    public AdDispatchTaskAlpha(Context context, ZZS17 adManagerSspAdapter, String adUnitId, boolean enabled, double price, Bundle bundle, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, CrackleNewAdListener crackleNewAdListener, int index, String tag, RevenueCallback revenueCallback, VoidCallback voidCallback) {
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
        this.voidCallback = voidCallback;
    }

    @Override
    public final void run() {
        // adUnitId and tag are both String, so swapping them here would still compile.
        ZZS17.x(this.context, this.adManagerSspAdapter, this.adUnitId, this.enabled, this.price, this.bundle, this.atomicInteger, this.atomicBoolean, this.crackleNewAdListener, this.index, this.tag, this.revenueCallback, this.voidCallback);
    }
}
