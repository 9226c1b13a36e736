// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The host's native ad container: a plain FrameLayout whose only child is the main view, a
 * vertical LinearLayout holding the icon, title, advertiser, body and call-to-action views.
 */
public class MaxNativeAdView extends FrameLayout {
    private final LinearLayout mainView;
    private final ImageView iconImageView;
    private final TextView titleTextView;
    private final TextView advertiserTextView;
    private final TextView bodyTextView;
    private final Button callToActionButton;

    public MaxNativeAdView(Context context) {
        super(context);
        mainView = new LinearLayout(context);
        mainView.setOrientation(LinearLayout.VERTICAL);
        iconImageView = new ImageView(context);
        titleTextView = new TextView(context);
        advertiserTextView = new TextView(context);
        bodyTextView = new TextView(context);
        callToActionButton = new Button(context);
        mainView.addView(iconImageView);
        mainView.addView(titleTextView);
        mainView.addView(advertiserTextView);
        mainView.addView(bodyTextView);
        mainView.addView(callToActionButton);
        addView(mainView);
    }

    public View getMainView() {
        return mainView;
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getAdvertiserTextView() {
        return advertiserTextView;
    }

    public TextView getBodyTextView() {
        return bodyTextView;
    }

    public Button getCallToActionButton() {
        return callToActionButton;
    }
}
