/*
 * Robolectric tests of the group list's banner, its consent dialog and its menu links. Banner
 * state is read from ad_view_container. A visible container holds one AdView whose AdMob network
 * extras carry npa "1" for non-personalized ads and no npa for personalized ones. A premium user
 * gets a gone, empty container. Links are checked by the intent each menu item starts, first with
 * a network and then with the active network removed.
 */
package com.belrorio.randompicker;

import static com.belrorio.randompicker.Screens.app;
import static com.belrorio.randompicker.Screens.choose;
import static com.belrorio.randompicker.Screens.dialogList;
import static com.belrorio.randompicker.Screens.follow;
import static com.belrorio.randompicker.Screens.group;
import static com.belrorio.randompicker.Screens.launch;
import static com.belrorio.randompicker.Screens.menu;
import static com.belrorio.randompicker.Screens.menuItem;
import static com.belrorio.randompicker.Screens.nextStarted;
import static com.belrorio.randompicker.Screens.tapRow;
import static com.belrorio.randompicker.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;

import com.belrorio.randompicker.util.AdsHelper;
import com.belrorio.randompicker.util.Constants;
import com.belrorio.randompicker.util.Globals;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 13 and 14: banners and consent, and the links of the group list's menu. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndLinksTest {

    /**
     * Each call launches a fresh group list, so state comes only from stored preferences and the
     * database.
     */
    private static ListGroupsActivity groupList() {
        return launch(ListGroupsActivity.class, new Intent(app(), ListGroupsActivity.class)).get();
    }

    private static AdView banner(Activity screen) {
        // A banner counts as shown only when the container is visible and holds exactly one child.
        FrameLayout container = screen.findViewById(R.id.ad_view_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        return (AdView) container.getChildAt(0);
    }

    private static String npa(Activity screen) {
        // Null extras and a missing npa key both read as null, which stands for the personalized
        // case in these asserts.
        android.os.Bundle extras = banner(screen).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    private static void assertNoBanner(Activity screen) {
        FrameLayout container = screen.findViewById(R.id.ad_view_container);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void consentFormChoicesAreStoredAndTheBannerFollowsThem() {
        ListGroupsActivity list = groupList();
        assertTrue(menuItem(list, R.id.changeConsent).isVisible());
        menu(list, R.id.changeConsent);
        // The consent dialog offers three rows. As the asserts show, 0 stores personalized, 1
        // stores non-personalized and 2 opens the premium screen.
        assertEquals(3, dialogList().getAdapter().getCount());
        choose(0);
        assertEquals(ConsentStatus.PERSONALIZED, AdsHelper.getConsentStatus(list));
        assertNull(npa(list));

        menu(list, R.id.changeConsent);
        choose(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, AdsHelper.getConsentStatus(list));
        assertEquals("1", npa(list));

        menu(list, R.id.changeConsent);
        choose(2);
        // Choosing premium opens PremiumActivity and keeps the earlier non-personalized consent,
        // so npa stays "1".
        follow(PremiumActivity.class);
        assertEquals("1", npa(list));
    }

    @Test
    public void afterThePurchaseQueryAnUnknownConsentIsAskedForAndAKnownOneLoadsItsBanner() {
        ListGroupsActivity list = groupList();
        list.initAds();
        // idle lets the work queued by initAds finish. With consent still unknown, the dialog then
        // appears and is answered with row 1.
        Screens.idle();
        choose(1);
        assertEquals("1", npa(list));

        // After setConsentStatus(list, true), the next initAds shows no dialog and its banner
        // carries no npa.
        AdsHelper.setConsentStatus(list, true);
        list.initAds();
        Screens.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(npa(list));

        // With the premium flag stored, a fresh list's initAds leaves no banner at all.
        Globals.savePreferences(Constants.ITEM_SKU_PREMIUM, true, Constants.INAPP_XML_FILENAME, app());
        list = groupList();
        list.initAds();
        Screens.idle();
        assertNoBanner(list);
    }

    @Test
    public void listScreensShowBannersToUsersWhoAreNotPremiumOnly() {
        group("Dice", 1, "red");
        Screens.runLoadsInline();
        ActivityController<ListGroupsActivity> groups = launch(ListGroupsActivity.class, new Intent(app(), ListGroupsActivity.class));
        ListGroupsActivity list = groups.get();
        // Tapping the first group row starts ListTemplatesActivity. Its intent is kept so that
        // screen can be relaunched later.
        tapRow(list, R.id.lGroups, 0);
        Intent templatesIntent = nextStarted(ListTemplatesActivity.class);
        // No consent is stored yet, and the templates screen's banner is expected to carry npa
        // "1".
        assertEquals("1", npa(launch(ListTemplatesActivity.class, templatesIntent).get()));
        AdsHelper.setConsentStatus(list, true);
        assertNull(npa(launch(ListModelsActivity.class, new Intent(app(), ListModelsActivity.class)).get()));
        menu(list, R.id.changeConsent);
        choose(0);
        banner(list);

        Globals.savePreferences(Constants.ITEM_SKU_PREMIUM, true, Constants.INAPP_XML_FILENAME, app());
        // Pausing and resuming the open list is expected to make it drop its banner once the
        // premium flag is stored.
        groups.pause().resume();
        assertNoBanner(list);
        assertNoBanner(launch(ListTemplatesActivity.class, templatesIntent).get());
        assertNoBanner(launch(ListModelsActivity.class, new Intent(app(), ListModelsActivity.class)).get());
        list = groupList();
        assertFalse(menuItem(list, R.id.changeConsent).isVisible());
        // For a premium user the consent item is hidden and the goPremium item's title becomes
        // premium_user.
        assertEquals(list.getString(R.string.premium_user), menuItem(list, R.id.goPremium).getTitle().toString());
    }

    @Test
    public void linksOpenTheirPagesWhenOnlineAndSayNotOnlineOtherwise() {
        ListGroupsActivity list = groupList();
        menu(list, R.id.privacyPolicy);
        assertEquals(Constants.PRIVACY_LINK, nextStarted(null).getDataString());
        menu(list, R.id.rate);
        assertEquals(Constants.PLAY_STORE_APP_LINK, nextStarted(null).getDataString());
        menu(list, R.id.moreApps);
        assertEquals(Intent.ACTION_VIEW, nextStarted(null).getAction());
        menu(list, R.id.share);
        // Share and email are wrapped in a chooser, so the real intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = nextStarted(null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Constants.WEB_APP_LINK, share.getStringExtra(Intent.EXTRA_TEXT));
        menu(list, R.id.emailSupport);
        Intent email = nextStarted(null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Constants.SUPPORT_EMAIL, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With no active network the app sees no connection. Only the four links in the loop are
        // checked for the not_online toast, and share is not among them.
        shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int item : new int[]{R.id.privacyPolicy, R.id.rate, R.id.moreApps, R.id.emailSupport}) {
            menu(list, item);
            assertEquals(list.getString(R.string.not_online), toast());
            // While offline the tapped link must start nothing.
            assertNull(shadowOf(app()).getNextStartedActivity());
        }
    }
}
