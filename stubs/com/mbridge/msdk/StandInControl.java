// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk;

/** Switches for tests: make inits, loads or shows fail, and set the price a bid answers with. */
public final class StandInControl {
    private StandInControl() {}

    /** When set, bids report onFailed and loads report their load-failure callback. */
    public static volatile boolean failLoad = false;

    /** How many of the next MBridgeSDK.init calls report onInitFail; later ones succeed. */
    public static volatile int failInits = 0;

    /** When set, shows report their show-failure callback. */
    public static volatile boolean failShow = false;

    /**
     * Price a bid answers with (BidResponsed.getPrice()). A String is used as is, a Number
     * (e.g. 2.5) as its double text ("2.5"), null gives a null price.
     */
    public static volatile Object bidPrice = "1.0";
}
