package com.ironsource.adapters.custom.crackletech;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.unity3d.mediation.LevelPlay;

import tech.jalvalor.core_sdk.core.CrackleMediationManager;
import tech.jalvalor.core_sdk.core.MediationNetwork;
import tech.jalvalor.core_sdk.core.NetworkMediationData;

/**
 * What the ironSource adapters pass to the Crackle SDK before each load: the host's mediation data
 * and the server parameters of the request (the ironSource side of the MAX adapter's
 * updateUserAndMediationInfo / getServerParams / ServerParams).
 */
public class CrackleMediationUtil {
    private static final CrackleMediationUtil instance = new CrackleMediationUtil();

    public static CrackleMediationUtil getInstance() {
        return instance;
    }

    /**
     * Gives the Ad Manager SSPs the ironSource (LevelPlay) host and version as their request agent,
     * under the same keys the MAX adapter fills with its mediation tag.
     */
    public void setMediationData() {
        try {
            NetworkMediationData data = new NetworkMediationData(MediationNetwork.IronSource,
                    "ironsource_" + LevelPlay.getSdkVersion());
            for (String ssp : new String[]{"3", "14", "16", "17", "18", "19"}) {
                CrackleMediationManager.INSTANCE.setNetworkMediationData(ssp + "_ra", data);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A missing "isTestAdEnabled" key gives "false", so test ads stay off.
     */
    public static ServerParams getServerParams(AdData adData) {
        Object testAdEnabled = adData.getConfiguration().get("isTestAdEnabled");
        return new ServerParams(testAdEnabled != null ? String.valueOf(testAdEnabled) : "false");
    }

    /**
     * Raw string values from the ironSource configuration; parsed where they are used.
     */
    public static class ServerParams {
        private final String testAdEnabled;

        public ServerParams(String testAdEnabled) {
            this.testAdEnabled = testAdEnabled;
        }

        public String isTestAdEnabled() {
            return testAdEnabled;
        }
    }
}
