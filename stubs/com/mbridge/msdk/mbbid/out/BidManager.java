// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.mbbid.out;

import android.os.Handler;
import android.os.Looper;
import com.mbridge.msdk.StandInControl;

/**
 * bid() posts onSuccessed with StandInControl.bidPrice and the token "bid_token_<unitId>", or
 * onFailed when StandInControl.failLoad.
 */
public class BidManager {
    private final String unitId;
    private BidListennning listener;

    public BidManager(String placementId, String unitId, String floorPrice) {
        this.unitId = unitId;
    }

    public BidManager(BannerBidRequestParams params) {
        this.unitId = params.unitId;
    }

    public void setBidListener(BidListennning listener) {
        this.listener = listener;
    }

    /**
     * Unlike the Mintegral SDK, which requests the bid from its server, this stub sends nothing
     * and answers from StandInControl with a token built from the unit id.
     */
    public void bid() {
        final boolean fail = StandInControl.failLoad;
        final String price = priceText(StandInControl.bidPrice);
        final String token = "bid_token_" + unitId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (listener == null) return;
                if (fail) {
                    listener.onFailed("no bid (stand-in)");
                } else {
                    listener.onSuccessed(new BidResponsed(price, token));
                }
            }
        });
    }

    private static String priceText(Object price) {
        if (price == null) return null;
        if (price instanceof Number) return Double.toString(((Number) price).doubleValue());
        return price.toString();
    }
}
