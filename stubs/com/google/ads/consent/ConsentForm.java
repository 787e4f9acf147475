/*
 * Stand-in for the Consent SDK's consent form: a plain dialog with the options that the builder
 * enabled. The choice is reported through onConsentFormClosed(status, userPrefersAdFree).
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a non-cancellable list dialog of the builder's options; parallel label and status lists
 * map a tapped index to its status, and the ad-free row's null is reported as UNKNOWN with
 * userPrefersAdFree true.
 */
public class ConsentForm {

    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final List<String> labels = new ArrayList<>();
    private final List<ConsentStatus> statuses = new ArrayList<>();

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener != null ? builder.listener : new ConsentFormListener() {
        };
        if (builder.personalizedAdsOption) {
            labels.add("Personalised ads");
            statuses.add(ConsentStatus.PERSONALIZED);
        }
        if (builder.nonPersonalizedAdsOption) {
            labels.add("Non-personalised ads");
            statuses.add(ConsentStatus.NON_PERSONALIZED);
        }
        if (builder.adFreeOption) {
            // null marks the ad-free choice
            labels.add("Ad-free version");
            statuses.add(null);
        }
    }

    /**
     * Unlike the SDK, which fetches its form before it can be shown, nothing is loaded here.
     */
    public void load() {
        listener.onConsentFormLoaded();
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(privacyUrl != null ? "Ads and your data (" + privacyUrl + ")" : "Ads and your data");
        dialog.setCancelable(false);
        dialog.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ConsentStatus status = statuses.get(which);
                dialogInterface.dismiss();
                listener.onConsentFormClosed(status != null ? status : ConsentStatus.UNKNOWN, status == null);
            }
        });
        dialog.show();
        listener.onConsentFormOpened();
    }

    public static class Builder {

        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;
        private boolean adFreeOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
