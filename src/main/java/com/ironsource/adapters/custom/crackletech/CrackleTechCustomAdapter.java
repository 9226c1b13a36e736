package com.ironsource.adapters.custom.crackletech;

/**
 * The CrackleTech custom network of ironSource: the adapter class that CrackleTechCustomInterstitial
 * and CrackleTechCustomRewardedVideo name as their network. Neither calls anything on it; each ad
 * object starts the Crackle SDK itself.
 */
public class CrackleTechCustomAdapter {
}
