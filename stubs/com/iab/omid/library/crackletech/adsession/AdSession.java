// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.crackletech): only the members this project calls; measures nothing.
package com.iab.omid.library.crackletech.adsession;

import android.view.View;

/**
 * Plain session state: the registered view and started/finished flags. Events sent through
 * AdEvents or MediaEvents before start() or after finish() throw IllegalStateException.
 */
public class AdSession {
    private View adView;
    private boolean started;
    private boolean finished;

    AdSession() {}

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("AdSessionConfiguration and AdSessionContext must not be null");
        }
        return new AdSession();
    }

    public void registerAdView(View adView) {
        if (!finished) {
            this.adView = adView;
        }
    }

    public void start() {
        if (!finished) {
            started = true;
        }
    }

    public void finish() {
        finished = true;
        adView = null;
    }

    /** Stand-in helper for AdEvents/MediaEvents: throws unless the session is started and not finished. */
    public void checkLive() {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        if (!started) {
            throw new IllegalStateException("AdSession is not started");
        }
    }
}
