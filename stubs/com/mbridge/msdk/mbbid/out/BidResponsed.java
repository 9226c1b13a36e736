// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;

/** A bid answer; the win and loss notices go nowhere. */
public class BidResponsed {
    private final String price;
    private final String bidToken;

    BidResponsed(String price, String bidToken) {
        this.price = price;
        this.bidToken = bidToken;
    }

    public String getPrice() { return price; }

    public String getBidToken() { return bidToken; }

    public void sendWinNotice(Context context) {}

    public void sendLossNotice(Context context, BidLossCode code) {}

    @Override
    public String toString() {
        return "BidResponsed{price=" + price + ", bidToken=" + bidToken + "}";
    }
}
