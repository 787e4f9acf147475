/*
 * Stand-in for the AdMob mediation adapter class: the app only names it as the key of the network
 * extras of an ad request.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
