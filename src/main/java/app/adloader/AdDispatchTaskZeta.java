/*
 * Defers a call to ZZS20.O, which takes a VoidCallback after the RevenueCallback, by holding its
 * thirteen arguments in a Runnable. The constructor records each one, and run hands them over in
 * the same order, adding no checks, copies or locking.
 */
package app.adloader;

import callbacks.RevenueCallback;
import callbacks.VoidCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.ads.ZZS20;

public final class AdDispatchTaskZeta implements Runnable {
    public final Context context;
    public final ZZS20 adMobSsp;
    public final String adUnitId;
    public final boolean enabled;
    public final double price;
    /**
     * Only the reference is fixed, so O sees the Bundle's contents as they are at run time.
     */
    public final Bundle bundle;
    /**
     * Shared with the creator, as is the AtomicBoolean below.
     */
    public final AtomicInteger atomicInteger;
    public final AtomicBoolean atomicBoolean;
    public final CrackleNewAdListener crackleNewAdListener;
    public final int index;
    public final String tag;
    public final RevenueCallback revenueCallback;
    public final VoidCallback voidCallback;

    /**
     * Each argument lands in the same-named field, nulls included.
     */
    public AdDispatchTaskZeta(Context context, ZZS20 adMobSsp, String adUnitId, boolean enabled, double price, Bundle bundle, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, CrackleNewAdListener crackleNewAdListener, int index, String tag, RevenueCallback revenueCallback, VoidCallback voidCallback) {
        this.context = context;
        this.adMobSsp = adMobSsp;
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
        // adUnitId and tag are both String, so reordering them here would compile.
        ZZS20.O(this.context, this.adMobSsp, this.adUnitId, this.enabled, this.price, this.bundle, this.atomicInteger, this.atomicBoolean, this.crackleNewAdListener, this.index, this.tag, this.revenueCallback, this.voidCallback);
    }
}
