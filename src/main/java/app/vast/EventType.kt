/*
 * Lists the VAST tracking event names, from playback milestones such as the quartiles to
 * interaction and verification events.
 */
package app.vast

/** VAST tracking event names. */
enum class EventType {
    CREATIVE_VIEW,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE,
    LOADED,
    MUTE,
    UNMUTE,
    PAUSE,
    REWIND,
    RESUME,
    SKIP,
    PROGRESS,
    PLAYER_EXPAND,
    PLAYER_COLLAPSE,
    CLOSE,
    CLOSE_LINEAR,
    INTERACTIVE_START,
    ERROR,
    OTHER_AD_INTERACTION,
    VERIFICATION_NOT_EXECUTED,
    ACCEPT_INVITATION,
}

/**
 * TextSource is only another name for EventType.
 */
typealias TextSource = EventType
