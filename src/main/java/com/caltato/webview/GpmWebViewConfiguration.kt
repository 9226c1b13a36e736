/*
 * Holds the settings for one web view screen: layout style, orientation, cookie and cache
 * clearing, colors, navigation bar buttons, user agent, injected JavaScript, position, size,
 * margins and scheme commands. Instances can only be made through the nested Builder, which starts
 * with defaults, changes one field per chained call and hands every value to the private
 * constructor in build(). Position, size and margins each pair a has-flag with plain numbers, and
 * the builder never checks that they agree. The class is Serializable, so each property type,
 * including the style and the list, must also be serializable for Java serialization to succeed.
 */
package com.caltato.webview

import android.content.pm.ActivityInfo
import android.graphics.Color
import java.io.Serializable

/**
 * The constructor is private, so outside code creates instances only through Builder.build(), but
 * every property is a var and can still be changed afterwards.
 */
data class GpmWebViewConfiguration private constructor(
    var style: GpmWebViewStyle,
    var orientation: Int,
    var isClearCookie: Boolean,
    var isClearCache: Boolean,
    var backgroundColor: Int,
    var isNavigationBarVisible: Boolean,
    var title: String?,
    var isBackButtonVisible: Boolean,
    var isForwardButtonVisible: Boolean,
    var isCloseButtonVisible: Boolean,
    var navigationBarColor: Int,
    var supportMultipleWindows: Boolean,
    var userAgentString: String?,
    var addJavascript: String?,
    var hasPosition: Boolean,
    var positionX: Int,
    var positionY: Int,
    var hasSize: Boolean,
    var sizeWidth: Int,
    var sizeHeight: Int,
    var hasMargins: Boolean,
    var marginsLeft: Int,
    var marginsTop: Int,
    var marginsRight: Int,
    var marginsBottom: Int,
    var isBackButtonCloseCallbackUsed: Boolean,
    var schemeCommandList: MutableList<String>?
) : Serializable {
	
	/**
	 * Every field starts with a default, so build() works even if no setter is called, and each
	 * setter returns this so calls can be chained.
	 */
	class Builder {
		/**
		 * The unspecified orientation constant leaves the choice of orientation to the system.
		 */
		private var orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
		private var isClearCookie = false
		private var isClearCache = false
		private var title: String? = null
		/**
		 * parseColor turns a "#RRGGBB" string into an opaque ARGB color int, and it runs once for
		 * each new Builder.
		 */
		private var navigationBarColor = Color.parseColor("#4B96E6")
		private var supportMultipleWindows = false
		private var userAgentString: String? = null
		private var addJavascript: String? = null
		/**
		 * Setting positionX or positionY does not turn this flag on, and the flag is stored as
		 * given whatever the numbers are.
		 */
		private var hasPosition = false
		private var positionX = 0
		private var positionY = 0
		/**
		 * Works like hasPosition: sizeWidth and sizeHeight are kept separately, and nothing here
		 * links them to this flag.
		 */
		private var hasSize = false
		private var sizeWidth = 0
		private var sizeHeight = 0
		
		fun orientation(orientation: Int): Builder {
			this.orientation = orientation
			return this
		}
		
		fun isClearCookie(isClearCookie: Boolean): Builder {
			this.isClearCookie = isClearCookie
			return this
		}
		
		fun isClearCache(isClearCache: Boolean): Builder {
			this.isClearCache = isClearCache
			return this
		}
		
		fun title(title: String?): Builder {
			this.title = title
			return this
		}
		
		fun navigationBarColor(navigationBarColor: Int): Builder {
			this.navigationBarColor = navigationBarColor
			return this
		}
		
		fun supportMultipleWindows(supportMultipleWindows: Boolean): Builder {
			this.supportMultipleWindows = supportMultipleWindows
			return this
		}
		
		fun userAgentString(userAgentString: String?): Builder {
			this.userAgentString = userAgentString
			return this
		}
		
		fun addJavascript(addJavascript: String?): Builder {
			this.addJavascript = addJavascript
			return this
		}
		
		fun hasPosition(hasPosition: Boolean): Builder {
			this.hasPosition = hasPosition
			return this
		}
		
		fun positionX(positionX: Int): Builder {
			this.positionX = positionX
			return this
		}
		
		fun positionY(positionY: Int): Builder {
			this.positionY = positionY
			return this
		}
		
		fun hasSize(hasSize: Boolean): Builder {
			this.hasSize = hasSize
			return this
		}
		
		fun sizeWidth(sizeWidth: Int): Builder {
			this.sizeWidth = sizeWidth
			return this
		}
		
		fun sizeHeight(sizeHeight: Int): Builder {
			this.sizeHeight = sizeHeight
			return this
		}

		
		// MARGIN
		private var hasMargins = false
		/**
		 * Margins follow the same flag-plus-values pattern as position and size.
		 */
		private var marginsLeft = 0
		private var marginsTop = 0
		private var marginsRight = 0
		private var marginsBottom = 0
		
		fun hasMargins(hasMargins: Boolean): Builder {
			this.hasMargins = hasMargins
			return this
		}
		
		fun marginsLeft(marginsLeft: Int): Builder {
			this.marginsLeft = marginsLeft
			return this
		}
		
		fun marginsTop(marginsTop: Int): Builder {
			this.marginsTop = marginsTop
			return this
		}
		
		
		fun marginsRight(marginsRight: Int): Builder {
			this.marginsRight = marginsRight
			return this
		}
		
		fun marginsBottom(marginsBottom: Int): Builder {
			this.marginsBottom = marginsBottom
			return this
		}

		private var isBackButtonCloseCallbackUsed = false
		private var schemeCommandList: MutableList<String>? = null
		
		fun isBackButtonCloseCallbackUsed(isBackButtonCloseCallbackUsed: Boolean): Builder {
			this.isBackButtonCloseCallbackUsed = isBackButtonCloseCallbackUsed
			return this
		}
		
		/**
		 * The list reference is stored as given and is not copied, so later changes to the
		 * caller's list also appear in any configuration built from it.
		 */
		fun schemeCommandList(schemeCommandList: MutableList<String>?): Builder {
			this.schemeCommandList = schemeCommandList
			return this
		}

		/**
		 * With no call to style(), the configuration uses the fullscreen style.
		 */
		private var style: GpmWebViewStyle = GpmWebViewStyle.FULLSCREEN
		
		fun style(style: GpmWebViewStyle): Builder {
			this.style = style
			return this
		}
		
		// background
		private var backgroundColor: Int = Color.WHITE
		
		fun backgroundColor(backgroundColor: Int): Builder {
			this.backgroundColor = backgroundColor
			return this
		}

		// navbar
		private var isNavigationBarVisible = true
		
		fun isNavigationBarVisible(isNavigationBarVisible: Boolean): Builder {
			this.isNavigationBarVisible = isNavigationBarVisible
			return this
		}
		

		/**
		 * By default the back button is shown, while the forward and close buttons are hidden.
		 */
		private var isBackButtonVisible = true
		
		fun isBackButtonVisible(isBackButtonVisible: Boolean): Builder {
			this.isBackButtonVisible = isBackButtonVisible
			return this
		}

		private var isForwardButtonVisible = false
		
		fun isForwardButtonVisible(isForwardButtonVisible: Boolean): Builder {
			this.isForwardButtonVisible = isForwardButtonVisible
			return this
		}

		private var isCloseButtonVisible = false
		
		fun isCloseButtonVisible(isCloseButtonVisible: Boolean): Builder {
			this.isCloseButtonVisible = isCloseButtonVisible
			return this
		}
		
		
		/**
		 * Arguments are matched by position, and many neighbors share a type (Int or Boolean), so
		 * swapping two of them would still compile. Each call builds a new object from the
		 * builder's current state, so the builder can be reused. For example,
		 * Builder().hasSize(true).sizeWidth(300).sizeHeight(200).build() gives hasSize true with a
		 * size of 300 by 200, hasPosition false and both position values 0.
		 */
		fun build() = GpmWebViewConfiguration(
            style,
			orientation,
			isClearCookie,
			isClearCache,
            backgroundColor,
            isNavigationBarVisible,
			title,
            isBackButtonVisible,
            isForwardButtonVisible,
            isCloseButtonVisible,
			navigationBarColor,
			supportMultipleWindows,
			userAgentString,
			addJavascript,
			hasPosition,
			positionX,
			positionY,
			hasSize,
			sizeWidth,
			sizeHeight,
			hasMargins,
			marginsLeft,
			marginsTop,
			marginsRight,
            marginsBottom,
			isBackButtonCloseCallbackUsed,
			schemeCommandList
		)
		
	}
}
