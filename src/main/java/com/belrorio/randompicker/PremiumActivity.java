/*
 * Sells the premium product through Google Play Billing and marks the user premium once it is
 * bought. onCreate builds one BillingClient with this activity as its purchase listener and
 * connects. On an OK setup it queries the product's details into mPremiumSkuDetails, and the buy
 * button can launch the purchase flow only once those details are held. Purchase results come back
 * through onPurchasesUpdated to handlePurchase, which saves the premium flag, acknowledges the
 * purchase when needed and refreshes the views. Each query, launch and acknowledge call goes
 * through executeBillingRequest, which reconnects first when the flag says the service is down,
 * and onDestroy ends the connection.
 */
package com.belrorio.randompicker;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.randompicker.util.Constants;
import com.belrorio.randompicker.util.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the PREMIUM_TITLE and PREMIUM_MESSAGE extras and buys the premium product through Google
 * Play Billing. Only a PURCHASED purchase of that product makes the user premium.
 */
public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, View.OnClickListener {

    public static final String TAG = "PremiumActivity";
    /**
     * Intent extra keys read in onCreate. A missing title falls back to go_premium and a missing
     * message to an empty string.
     */
    public static final String EXTRA_PREMIUM_TITLE = "PREMIUM_TITLE";
    public static final String EXTRA_PREMIUM_MESSAGE = "PREMIUM_MESSAGE";

    private Activity activity;
    Resources res;
    private Toolbar tTopBar;
    private TextView tPremiumMessage;
    private Button bBuy;

    private BillingClient mBillingClient;
    /**
     * Set to true only by an OK setup and to false only by a disconnect report.
     * executeBillingRequest relies on it to choose between running a request now and reconnecting
     * first. A failed setup leaves it unchanged.
     */
    private boolean mIsBillingServiceConnected;
    /**
     * Null until the details query returns the premium product. initiatePurchaseFlow refuses to
     * buy while it is null.
     */
    private SkuDetails mPremiumSkuDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity = this;
        res = getResources();

        tPremiumMessage = findViewById(R.id.tPremiumMessage);
        bBuy = findViewById(R.id.bBuy);
        bBuy.setOnClickListener(this);

        // Without extras the activity keeps its default title and the layout's message text.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setTitle(extras.getString(EXTRA_PREMIUM_TITLE, res.getString(R.string.go_premium)));
            tPremiumMessage.setText(extras.getString(EXTRA_PREMIUM_MESSAGE, ""));
        }
        // The stored premium flag is checked before billing starts, so a premium user loses the
        // buy button at once without waiting for Google Play.
        refreshViews();
        initBillingClient();
    }

    /**
     * A premium user sees premium_user in place of the purchase button.
     */
    private void refreshViews() {
        if (Globals.isPremiumUser(activity)) {
            tPremiumMessage.setText(R.string.premium_user);
            bBuy.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bBuy) {
            initiatePurchaseFlow(Constants.ITEM_SKU_PREMIUM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }

    private void showBillingError() {
        Globals.showToastMessage(res.getString(R.string.purchase_failed), activity);
    }

    @Override
    public void initBillingClient() {
        // setListener(this) routes every purchase result, from any flow this client launches, to
        // onPurchasesUpdated.
        mBillingClient = BillingClient
                .newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Product details are fetched as soon as the first connection answers OK, so they are
        // usually ready before the user taps buy. A tap before they arrive shows the
        // purchase_failed toast instead.
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                // A non-OK setup never runs the callback and shows the purchase_failed toast, so
                // the request that asked for this connection is dropped rather than retried.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    showBillingError();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // This only clears the flag. The next request through executeBillingRequest opens
                // a new connection.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable runnable) {
        // Example: after a disconnect, tapping buy first starts a connection, and the purchase
        // flow then runs inside its OK callback.
        if (mIsBillingServiceConnected) {
            runnable.run();
        } else {
            startBillingConnection(runnable);
        }
    }

    @Override
    public void getBillingProducts() {
        List<String> itemsFromGooglePlay = new ArrayList<>();
        itemsFromGooglePlay.add(Constants.ITEM_SKU_PREMIUM);
        // INAPP asks for a one-time product rather than a subscription.
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, itemsFromGooglePlay);
    }

    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        // A failed query or a null list leaves mPremiumSkuDetails as it was.
                        // Entries for any other product are ignored.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            for (SkuDetails skuDetails : list) {
                                if (Constants.ITEM_SKU_PREMIUM.equals(skuDetails.getSku())) {
                                    mPremiumSkuDetails = skuDetails;
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void queryPurchases(String itemType) {}

    @Override
    public void endBillingConnection() {
        // The null check turns a second call into a no-op, because the client is cleared after its
        // connection ends.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void initiatePurchaseFlow(final String skuId) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                // The requested skuId must match the held premium details, so only the premium
                // product can be bought here. A missing product and a different one fail with the
                // same toast.
                if (mPremiumSkuDetails == null || !skuId.equals(mPremiumSkuDetails.getSku())) {
                    showBillingError();
                    return;
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mPremiumSkuDetails)
                        .build();
                // launchBillingFlow only opens Google Play's purchase screen. Its outcome arrives
                // later in onPurchasesUpdated.
                BillingResult billingResult = mBillingClient.launchBillingFlow(activity, flowParams);
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    showBillingError();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any non-OK code, a user cancel included, shows the purchase_failed toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            showBillingError();
        }
    }

    /**
     * Stores premium only for a PURCHASED purchase of the premium product, and acknowledges it
     * when Google Play has not been told yet.
     */
    @Override
    public void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || !purchase.getSkus().contains(Constants.ITEM_SKU_PREMIUM)) {
            return;
        }
        // The flag is stored before the acknowledgement is sent, so the user is premium even if
        // the acknowledgement fails. Its response code is only logged.
        Globals.savePreferences(Constants.ITEM_SKU_PREMIUM, true, Constants.INAPP_XML_FILENAME, activity);
        if (!purchase.isAcknowledged()) {
            acknowledgePurchase(purchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.d(TAG, "Acknowledged. Response code: " + billingResult.getResponseCode());
                }
            });
        }
        // refreshViews asks Globals.isPremiumUser again, so the buy button hides once that call
        // reports premium.
        refreshViews();
    }

    @Override
    public void consumePurchase(String purchaseToken) {}

    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener responseListener) {
        // Acknowledging also goes through executeBillingRequest, so a dropped connection is
        // reopened before the token is sent.
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                mBillingClient.acknowledgePurchase(params, responseListener);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The billing connection is tied to this activity's life and is ended as the activity goes
        // away.
        releaseResources();
    }

    @Override
    public void releaseResources() {
        endBillingConnection();
    }
}
