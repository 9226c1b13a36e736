// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.crackletech): only the members this project calls; measures nothing.
package com.iab.omid.library.crackletech.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** What a session measures: a native ad (OM SDK script and verification scripts) or an HTML ad in a WebView. */
public final class AdSessionContext {
    final Partner partner;
    final WebView webView;
    final String omidJsScriptContent;
    final List<VerificationScriptResource> verificationScriptResources;
    final String contentUrl;
    final String customReferenceData;

    private AdSessionContext(Partner partner, WebView webView, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl,
            String customReferenceData) {
        this.partner = partner;
        this.webView = webView;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = verificationScriptResources;
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl,
            String customReferenceData) {
        // The OM SDK also rejects customReferenceData over 256 characters; this stub keeps any
        // length.
        if (partner == null || omidJsScriptContent == null || verificationScriptResources == null) {
            throw new IllegalArgumentException("Partner, OM SDK script and verification resources must not be null");
        }
        return new AdSessionContext(partner, null, omidJsScriptContent,
                new ArrayList<>(verificationScriptResources), contentUrl, customReferenceData);
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
            String contentUrl, String customReferenceData) {
        if (partner == null || webView == null) {
            throw new IllegalArgumentException("Partner and WebView must not be null");
        }
        return new AdSessionContext(partner, webView, null, new ArrayList<VerificationScriptResource>(),
                contentUrl, customReferenceData);
    }
}
