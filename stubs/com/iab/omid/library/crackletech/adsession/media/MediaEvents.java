// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.crackletech): only the members this project calls; measures nothing.
package com.iab.omid.library.crackletech.adsession.media;

import com.iab.omid.library.crackletech.adsession.AdSession;

/** Each event only checks that its session is live (started, not finished); nothing is sent. */
public final class MediaEvents {
    private final AdSession adSession;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        // The OM SDK also throws if the session has started, has finished or lacks a native media
        // events owner; this stub checks only null.
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new MediaEvents(adSession);
    }

    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
        checkVolume(mediaPlayerVolume);
        adSession.checkLive();
    }

    public void firstQuartile() {
        adSession.checkLive();
    }

    public void midpoint() {
        adSession.checkLive();
    }

    public void thirdQuartile() {
        adSession.checkLive();
    }

    public void complete() {
        adSession.checkLive();
    }

    public void pause() {
        adSession.checkLive();
    }

    public void resume() {
        adSession.checkLive();
    }

    public void skipped() {
        adSession.checkLive();
    }

    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        adSession.checkLive();
    }

    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) {
            throw new IllegalArgumentException("InteractionType is null");
        }
        adSession.checkLive();
    }

    private static void checkVolume(float volume) {
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
    }
}
