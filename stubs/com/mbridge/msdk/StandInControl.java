// The Mintegral stand-in's test switches: not part of the real SDK, and no member the project calls.
package com.mbridge.msdk;

/** Switches for tests: make inits or loads fail, and set the price a bid answers with. */
public final class StandInControl {
    private StandInControl() {}

    /** When set, bids report onFailed and loads report their load-failure callback. */
    public static volatile boolean failLoad = false;

    /** How many of the next MBridgeSDK.init calls report onInitFail; later ones succeed. */
    public static volatile int failInits = 0;

    /**
     * Price a bid answers with (BidResponsed.getPrice()). A String is used as is, a Number
     * (e.g. 2.5) as its double text ("2.5"), null gives a null price.
     */
    public static volatile Object bidPrice = "1.0";
}
