// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.out;

/** Opaque: the project only names it in NativeAdListener.onAdFramesLoaded. */
public class Frame {
}
