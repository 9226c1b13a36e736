package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/**
 * Banner sizes an app asks for. Widths and heights are in dp; a collapsible size carries the
 * position ("top" or "bottom") it collapses to. The collapsible variants do not extend the size
 * they belong to, so a `when` can tell them apart.
 */
@Keep
sealed class AdSize {
    object BANNER : AdSize() {
        class CollapsibleBanner(val position: String) : AdSize()
    }

    object LARGE : AdSize() {
        class CollapsibleLargeBanner(val position: String) : AdSize()
    }

    object RECTANGLE : AdSize()

    object LEADERBOARD : AdSize()

    class InlineAdaptive(val width: Int) : AdSize()

    class AnchoredAdaptive(val width: Int) : AdSize() {
        class CollapsibleAdaptive(val width: Int, val position: String) : AdSize()
    }

    class LargeAnchoredAdaptive(val width: Int) : AdSize() {
        class CollapsibleAdaptive(val width: Int, val position: String) : AdSize()
    }

    class CUSTOM(val width: Int, val height: Int) : AdSize()
}
