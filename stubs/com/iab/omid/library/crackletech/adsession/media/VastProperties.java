// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.crackletech): only the members this project calls; measures nothing.
package com.iab.omid.library.crackletech.adsession.media;

public final class VastProperties {
    private final boolean skippable;
    private final int skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean skippable, int skipOffset, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    /** skipOffset in seconds; an int because the project passes an Int. */
    public static VastProperties createVastPropertiesForSkippableMedia(int skipOffset, boolean autoPlay, Position position) {
        if (position == null) {
            throw new IllegalArgumentException("Position is null");
        }
        return new VastProperties(true, skipOffset, autoPlay, position);
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean autoPlay, Position position) {
        if (position == null) {
            throw new IllegalArgumentException("Position is null");
        }
        return new VastProperties(false, 0, autoPlay, position);
    }
}
