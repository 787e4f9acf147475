/*
 * Tests the go-premium screen: opening it from the group list's menu, a failed buy in the test
 * environment, and the billing callbacks. The tests feed purchases built by purchase() into
 * onPurchasesUpdated and handlePurchase, then read the premium flag through Globals.isPremiumUser.
 * Only an OK billing result that carries the premium product in the state the test treats as
 * purchased turns the flag on, hides the buy button and changes the message.
 */
package com.belrorio.randompicker;

import static com.belrorio.randompicker.Screens.app;
import static com.belrorio.randompicker.Screens.click;
import static com.belrorio.randompicker.Screens.follow;
import static com.belrorio.randompicker.Screens.launch;
import static com.belrorio.randompicker.Screens.menu;
import static com.belrorio.randompicker.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.belrorio.randompicker.util.Constants;
import com.belrorio.randompicker.util.Globals;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Job 12: the go-premium screen and its purchase. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Builds a billing Purchase from JSON that holds the given product id and raw purchase state
     * and is marked unacknowledged. The tests treat state 0 as the purchased one.
     */
    private static Purchase purchase(String product, int state) throws JSONException {
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
    }

    @Test
    public void goPremiumShowsItsTitleAndMessageAndBuyingWithoutAPlayStoreLeavesTheUserUnpaid() {
        ListGroupsActivity list = launch(ListGroupsActivity.class, new Intent(app(), ListGroupsActivity.class)).get();
        menu(list, R.id.goPremium);
        PremiumActivity premium = follow(PremiumActivity.class);
        assertEquals(list.getString(R.string.go_premium_be_happy), premium.getTitle().toString());
        assertEquals(list.getString(R.string.go_premium),
                ((TextView) premium.findViewById(R.id.tPremiumMessage)).getText().toString());

        // Clears earlier toasts, so the assert below sees only the toast from the buy attempt.
        ShadowToast.reset();
        // With no Play Store in the Robolectric environment, buying shows purchase_failed and
        // leaves the flag off.
        click(premium, R.id.bBuy);
        assertEquals(premium.getString(R.string.purchase_failed), toast());
        assertFalse(Globals.isPremiumUser(premium));
    }

    @Test
    public void onlyAPurchasedPurchaseOfThePremiumProductMakesTheUserPremium() throws JSONException {
        PremiumActivity premium = launch(PremiumActivity.class, new Intent(app(), PremiumActivity.class)).get();
        Purchase purchased = purchase(Constants.ITEM_SKU_PREMIUM, 0);

        // A canceled response fails even when it carries a matching purchase.
        premium.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), Collections.singletonList(purchased));
        assertEquals(premium.getString(R.string.purchase_failed), toast());
        // Handling the premium product in another state, or another product in state 0, does not
        // grant premium.
        premium.handlePurchase(purchase(Constants.ITEM_SKU_PREMIUM, 4));
        premium.handlePurchase(purchase("com.belrorio.randompicker.inapp.other", 0));
        assertFalse(Globals.isPremiumUser(premium));

        // An OK response carrying the purchased premium product grants premium, hides bBuy, and
        // swaps the message for premium_user.
        premium.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchased));
        assertTrue(Globals.isPremiumUser(premium));
        assertEquals(View.GONE, premium.findViewById(R.id.bBuy).getVisibility());
        assertEquals(premium.getString(R.string.premium_user),
                ((TextView) premium.findViewById(R.id.tPremiumMessage)).getText().toString());
    }
}
