package com.evvilio.adapter.listener;

import android.os.Bundle;

import java.util.Map;

/**
 * What the host passes with each request. A Java interface, so Kotlin callers read the values as
 * properties (serverParameters, localExtraParameters, isDoNotSell) while implementers override the
 * getters. The Boolean privacy flags are null when the host does not know them.
 */
public interface IxveTiaAdapterParameters {
    Bundle getServerParameters();

    Map<String, Object> getLocalExtraParameters();

    Bundle getCustomParameters();

    Boolean hasUserConsent();

    Boolean isDoNotSell();

    Boolean isAgeRestrictedUser();

    boolean isTesting();

    String getConsentString();
}
