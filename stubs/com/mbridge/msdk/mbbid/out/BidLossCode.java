// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.mbbid.out;

public final class BidLossCode {
    private final int code;

    private BidLossCode(int code) {
        this.code = code;
    }

    public static BidLossCode bidPriceNotHighest() {
        return new BidLossCode(102);
    }

    @Override
    public String toString() {
        return "BidLossCode{" + code + "}";
    }
}
