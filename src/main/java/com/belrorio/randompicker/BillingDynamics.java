package com.belrorio.randompicker;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Implementers talk to Google Play Billing through one BillingClient: they connect, look up the
 * products, query and buy them, and release the connection in releaseResources.
 */
public interface BillingDynamics {

	void initBillingClient();

	/**
	 * Connects, and runs executeOnSuccess once the connection answers OK.
	 */
	void startBillingConnection(Runnable executeOnSuccess);

	/**
	 * Runs the request now when connected, else after a new connection answers OK.
	 */
	void executeBillingRequest(Runnable runnable);

	void getBillingProducts();

	void querySkuDetailsAsync(String itemType, List<String> skuList);

	void queryPurchases(String itemType);

	void endBillingConnection();

	void initiatePurchaseFlow(String skuId);

	void handlePurchase(Purchase purchase);

	void consumePurchase(String purchaseToken);

	void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener responseListener);
}
