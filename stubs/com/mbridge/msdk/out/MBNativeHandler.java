// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.out;

/** Only named by callbacks of an adapter build absent from the project; release() is all they call. */
public class MBNativeHandler {
    public void release() {}
}
