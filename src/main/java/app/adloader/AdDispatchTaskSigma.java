/*
 * Captures the thirteen arguments of a ZZS17.U call, including a VoidCallback, in a Runnable so
 * the call can be run later or on another thread. The constructor only assigns fields, and run
 * forwards them unchanged and in constructor order. Calling run again repeats the call with the
 * same values.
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

public final class AdDispatchTaskSigma implements Runnable {
    public final Context context;
    public final ZZS17 adManagerSspAdapter;
    public final String adUnitId;
    public final boolean enabled;
    public final double price;
    /**
     * Its contents at run time, not at construction, are what U receives.
     */
    public final Bundle bundle;
    /**
     * The creator's counter, shared with U along with the flag below.
     */
    public final AtomicInteger atomicInteger;
    public final AtomicBoolean atomicBoolean;
    public final CrackleNewAdListener crackleNewAdListener;
    public final int index;
    public final String tag;
    public final RevenueCallback revenueCallback;
    public final VoidCallback voidCallback;

    /**
     * No checks are made on arguments.
     */
    public AdDispatchTaskSigma(Context context, ZZS17 adManagerSspAdapter, String adUnitId, boolean enabled, double price, Bundle bundle, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, CrackleNewAdListener crackleNewAdListener, int index, String tag, RevenueCallback revenueCallback, VoidCallback voidCallback) {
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
        // adUnitId and tag are both String, so keep their order matching U's parameters.
        ZZS17.U(this.context, this.adManagerSspAdapter, this.adUnitId, this.enabled, this.price, this.bundle, this.atomicInteger, this.atomicBoolean, this.crackleNewAdListener, this.index, this.tag, this.revenueCallback, this.voidCallback);
    }
}
