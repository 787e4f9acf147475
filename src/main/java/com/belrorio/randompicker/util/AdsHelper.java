/*
 * Reads and saves the user's ad consent through the consent SDK and builds an AdRequest to match.
 * Any status other than PERSONALIZED, including null, is treated as non-personalized, and the
 * request then carries the AdMob "npa" extra asking for non-personalized ads.
 */
package com.belrorio.randompicker.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdsHelper {

	public static ConsentStatus getConsentStatus(final Context context) {
		ConsentInformation consentInformation = ConsentInformation.getInstance(context);
		return consentInformation.getConsentStatus();
	}

	public static void setConsentStatus(Context context, boolean isPersonalizedAds) {
		// Only two outcomes are stored here; false maps to NON_PERSONALIZED, never to UNKNOWN.
		ConsentStatus consentStatus = isPersonalizedAds ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED;
		ConsentInformation consentInformation = ConsentInformation.getInstance(context);
		consentInformation.setConsentStatus(consentStatus);
	}

	public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
		if (consentStatus == null) {
			return false;
		}
		return consentStatus.equals(ConsentStatus.PERSONALIZED);
	}

	public static boolean isPersonalizedAds(final Context context) {
		return isPersonalizedAds(getConsentStatus(context));
	}

	public static AdRequest getAdRequest(boolean isPersonalizedAds) {
		AdRequest adRequest;
		if (isPersonalizedAds) {
			adRequest = new AdRequest.Builder().build();
		}
		else {
			Bundle extras = new Bundle();
			// The "npa" value "1" in the AdMob network extras requests non-personalized ads for
			// this request only.
			extras.putString("npa", "1");
			adRequest = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
		}
		return adRequest;
	}

}
