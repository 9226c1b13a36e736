/*
 * Holds everything one call to ZZS20.b needs so that call can be queued as a Runnable.
 * Construction just records the twelve values, and run later hands them over unchanged and in
 * constructor order.
 */
package app.adloader;

import callbacks.RevenueCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.ads.ZZS20;

public final class AdDispatchTaskDelta implements Runnable {
    public final Context context;
    public final ZZS20 adMobSsp;
    public final String adUnitId;
    public final boolean enabled;
    public final double price;
    /**
     * Only the reference is final; the Bundle's contents may still change between construction and
     * run.
     */
    public final Bundle bundle;
    /**
     * This is the same AtomicInteger the creator passed in, and the AtomicBoolean below is
     * likewise shared rather than copied.
     */
    public final AtomicInteger atomicInteger;
    public final AtomicBoolean atomicBoolean;
    public final CrackleNewAdListener crackleNewAdListener;
    public final int index;
    public final String tag;
    public final RevenueCallback revenueCallback;

    public AdDispatchTaskDelta(Context context, ZZS20 adMobSsp, String adUnitId, boolean enabled, double price, Bundle bundle, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, CrackleNewAdListener crackleNewAdListener, int index, String tag, RevenueCallback revenueCallback) {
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
        // Runs on whichever thread executes this task. adUnitId and tag are both String, so the
        // compiler does not check their order here.
        ZZS20.b(this.context, this.adMobSsp, this.adUnitId, this.enabled, this.price, this.bundle, this.atomicInteger, this.atomicBoolean, this.crackleNewAdListener, this.index, this.tag, this.revenueCallback);
    }
}
