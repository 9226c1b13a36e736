// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.crackletech): only the members this project calls; measures nothing.
package com.iab.omid.library.crackletech.adsession;

import com.iab.omid.library.crackletech.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession adSession;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        // The OM SDK also rejects a non-native impression owner; this stub does not.
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents(adSession);
    }

    public void loaded() {
        adSession.checkLive();
    }

    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) {
            throw new IllegalArgumentException("VastProperties is null");
        }
        adSession.checkLive();
    }

    public void impressionOccurred() {
        adSession.checkLive();
    }
}
