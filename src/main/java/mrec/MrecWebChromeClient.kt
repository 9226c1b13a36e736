package mrec

import android.webkit.WebChromeClient

/** Chrome client of the MREC video web view; it keeps WebChromeClient's default behaviour. */
class MrecWebChromeClient : WebChromeClient()
