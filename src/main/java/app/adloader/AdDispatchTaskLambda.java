/*
 * Captures the twelve inputs of a ZZS20.P call in a Runnable so the call can be scheduled. run
 * passes the fields on unchanged, in the order the constructor received them.
 */
package app.adloader;

import callbacks.RevenueCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.ads.ZZS20;

public final class AdDispatchTaskLambda implements Runnable {
    public final Context context;
    public final ZZS20 adMobSsp;
    public final String adUnitId;
    public final boolean enabled;
    public final double price;
    /**
     * Final reference to a mutable Bundle, so its entries at run time are what P gets.
     */
    public final Bundle bundle;
    /**
     * Shared counter: the creator and P see the same AtomicInteger, as they do with the
     * AtomicBoolean below.
     */
    public final AtomicInteger atomicInteger;
    public final AtomicBoolean atomicBoolean;
    public final CrackleNewAdListener crackleNewAdListener;
    public final int index;
    public final String tag;
    public final RevenueCallback revenueCallback;

    /**
     * Plain field assignment, with no validation, copying or defaulting.
     */
    public AdDispatchTaskLambda(Context context, ZZS20 adMobSsp, String adUnitId, boolean enabled, double price, Bundle bundle, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, CrackleNewAdListener crackleNewAdListener, int index, String tag, RevenueCallback revenueCallback) {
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
    }

    @Override
    public final void run() {
        // The compiler would accept adUnitId and tag swapped, as both are String.
        ZZS20.P(this.context, this.adMobSsp, this.adUnitId, this.enabled, this.price, this.bundle, this.atomicInteger, this.atomicBoolean, this.crackleNewAdListener, this.index, this.tag, this.revenueCallback);
    }
}
