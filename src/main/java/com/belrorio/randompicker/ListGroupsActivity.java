/*
 * Shows the user's groups from the database in a list, lets them open, copy, delete or reorder
 * groups, and drives billing and ad setup. On creation it builds the list, then starts a billing
 * chain: connect, query product details, query purchases, save the premium flag, and only then
 * start ads. Ads pass through a consent step that either shows a form, reuses saved consent, or
 * loads a banner directly. Sorting uses static state shared with other code: sortingContext marks
 * sort mode, and groupToMove and groupToReorder hold the user's two picks until a broadcast
 * arrives and the new order is written to the database. The static dataChanged flag and
 * BackupHelper.dataChanged tell onResume when to reopen the database and rebuild the list.
 */
package com.belrorio.randompicker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.randompicker.adapter.ListGroupsAdapter;
import com.belrorio.randompicker.dao.DBHelper;
import com.belrorio.randompicker.dao.GroupDAO;
import com.belrorio.randompicker.dao.TemplateDAO;
import com.belrorio.randompicker.model.Group;
import com.belrorio.randompicker.model.Template;
import com.belrorio.randompicker.util.AdsHelper;
import com.belrorio.randompicker.util.BackupHelper;
import com.belrorio.randompicker.util.Constants;
import com.belrorio.randompicker.util.Globals;
import com.belrorio.randompicker.util.SortingHelper;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves as the list's click and long-click listener and as the billing client's
 * purchase listener, so list interaction, billing and ads all run through this object.
 */
public class ListGroupsActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Set to the current instance in onCreate and used as the Context for the DAOs, preferences,
     * toasts and billing client; being static, it refers to whichever instance was created last.
     */
    public static Activity activity;
    public static final String EXTRA_GROUP = "group";
    public static final String EXTRA_NEW_GROUP = "extra_key_new_group";
    public static final String EXTRA_LIST_INDEX = "extra_list_index";
    public static final String EXTRA_LIST_SIZE = "extra_list_size";
    /**
     * When true, onResume clears sort mode and rebuilds the list from the database, then resets
     * it; public and static so it can be set without a reference to this instance.
     */
    public static boolean dataChanged;
    /**
     * First pick of a sort gesture; together with groupToReorder it is read by sortItems when the
     * sorting-changed broadcast arrives, and both are cleared by releaseSortingContextResources.
     */
    public static Group groupToMove;
    public static Group groupToReorder;
    Resources res;
    /**
     * Holds the group id from EXTRA_NEW_GROUP in onNewIntent; -1 means no id came with the intent.
     */
    private long updatedGroup = -1;
    private TemplateDAO mTemplateDao;
    private GroupDAO mGroupDao;
    private List<Group> mListGroups;
    private ListView lGroups;
    private ListGroupsAdapter mAdapter;
    private TextView tEmptyListGroups;
    private BroadcastReceiver notificationReceiver;
    private Toolbar tTopBar;
    /**
     * True while sort mode is on; toggled by the sort menu item and reset by the back key, by
     * deleting down to one group, by onResume after a data change, and by releaseResources.
     */
    public static boolean sortingContext;
    public static final String TAG = "ListGroupsActivity";

    private BillingClient mBillingClient;
    /**
     * Set true only after setup returns OK and false on disconnect; executeBillingRequest reads it
     * to decide whether to run a request now or reconnect first.
     */
    private boolean mIsBillingServiceConnected;

    private FrameLayout adContainerView;
    private AdView mAdView;

    private ConsentForm consentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationReceiver = new Receiver();
        IntentFilter filter = new IntentFilter(Constants.BROADCAST_ACTION_GROUPS_SORTING_CHANGED);
        filter.addAction(Constants.BROADCAST_ACTION_GROUP_TO_MOVE_SELECTED);
        // Registered before any view work so sorting broadcasts are handled for the whole life of
        // the screen; releaseResources unregisters it.
        registerReceiver(notificationReceiver, filter);
        setContentView(R.layout.activity_list_groups);
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        res = getResources();
        // Assigned before the DAOs and the billing client are built because they receive this
        // reference as their context.
        activity = ListGroupsActivity.this;
        // Must run before createList, which sets the adapter on lGroups and toggles
        // tEmptyListGroups; those fields are null until initViews assigns them.
        initViews();
        mTemplateDao = new TemplateDAO(activity);
        mGroupDao = new GroupDAO(activity);
        createList();
        initBillingClient();
        // Both flags are cleared after the list was just built, so the first onResume does not
        // reload it a second time.
        dataChanged = false;
        BackupHelper.dataChanged = false;
    }

    @Override
    public void initBillingClient() {
        // Registers this activity as the purchases listener and enables pending purchases before
        // the first connection.
        mBillingClient = BillingClient
                .newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Starts the chain getBillingProducts, querySkuDetailsAsync, queryPurchases, initAds; if
        // setup never returns OK the runnable is dropped and initAds() is not reached from here.
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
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
                // A non-OK setup result is only logged: the connected flag is not changed and
                // executeOnSuccess does not run.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeBillingRequest reconnect before running
                // its request.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable runnable) {
        if (mIsBillingServiceConnected) {
            runnable.run();
        } else {
            startBillingConnection(runnable);
        }
    }

    @Override
    public void getBillingProducts() {
        // Only one in-app product is queried, and queryPurchases checks for the same identifier.
        List<String> itemsFromGooglePlay = new ArrayList<>();
        itemsFromGooglePlay.add("com.belrorio.randompicker.inapp.premium");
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
                        int responseCode = billingResult.getResponseCode();
                        // The returned details are not read; an OK response with a non-null list
                        // only serves as the gate to queryPurchases.
                        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                            queryPurchases(itemType);
                        }
                    }

                });
            }
        });
    }

    @Override
    public void queryPurchases(final String itemType) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                //We reset the value of this default preference each time we query purchases
                Globals.savePreferences("com.belrorio.randompicker.inapp.premium", false, "inapp", activity);
                // Because the flag was cleared just above, a failed query, or a result with no
                // premium purchase, leaves the user marked as non-premium.
                mBillingClient.queryPurchasesAsync(itemType, new PurchasesResponseListener() {

                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        int responseCode = billingResult.getResponseCode();

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            // Purchases are only examined when the response is OK; any other code
                            // skips the loop and keeps the flag false.
                            for (Purchase purchase : purchases) {

                                ArrayList<String> purchaseSkus = purchase.getSkus();
                                int purchaseState = purchase.getPurchaseState();

                                if (purchaseSkus.contains("com.belrorio.randompicker.inapp.premium")) {
                                    // Stores true only for the PURCHASED state, so a pending
                                    // purchase saves false; if several purchases contain the
                                    // product, the last one in the list decides.
                                    Globals.savePreferences("com.belrorio.randompicker.inapp.premium", purchaseState == Purchase.PurchaseState.PURCHASED, "inapp", activity);
                                } else if (purchaseSkus.contains("android.test.purchased")) {
                                }
                            }
                        }
                        // Runs whatever the response code, after the premium flag has been saved,
                        // so the premium check in initAds() sees this query's result.
                        initAds();
                    }
                });
            }
        });
    }

    @Override
    public void endBillingConnection() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public void getConsentStatus() {

        // Asks for the user's consent state and region, saves the region flag, and picks one of
        // three ad paths: show the form, load ads with the stored choice, or load personalized
        // ads.
        final ConsentInformation consentInformation = ConsentInformation.getInstance(activity);

        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                final boolean isRequestLocationInEeaOrUnknown = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();

                Globals.savePreferences(Constants.IS_EEA_OR_UNKNOWN_XML_KEY, isRequestLocationInEeaOrUnknown, Constants.GENERAL_XML_FILENAME, activity);
                // Rebuilds the options menu so onCreateOptionsMenu reads the newly saved region
                // flag and can show or hide the consent item.
                invalidateOptionsMenu();

                // For example, a user in the region with status UNKNOWN sees the form, a user with
                // NON_PERSONALIZED gets initAds(false), and a user outside the region always gets
                // initAds(true).
                if (isRequestLocationInEeaOrUnknown) {
                    switch (consentStatus) {
                        case UNKNOWN:
                            displayConsentForm();
                            break;
                        case PERSONALIZED:
                        case NON_PERSONALIZED:
                            boolean personalizedAds = consentStatus == ConsentStatus.PERSONALIZED;
                            initAds(personalizedAds);
                            break;
                    }
                } else {
                    initAds(true);
                }
            }
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e(TAG, "Error updating consent info: " + errorDescription);
                // On failure, the consent saved earlier by AdsHelper decides the ad type instead.
                initDefaultAdsConfiguration();
            }
        });
    }

    public void displayConsentForm() {
        // Stays null if the constant does not parse, and is handed to the builder as it is.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(Constants.PRIVACY_LINK);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The form offers personalized, non-personalized and ad-free choices; its result arrives
        // in onConsentFormClosed.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        try {
                            // If showing the form throws, non-personalized ads are loaded so the
                            // screen still gets a banner.
                            consentForm.show();
                        } catch(Exception e) {
                            e.printStackTrace();
                            initAds(false);
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {

                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Choosing ad-free opens the premium screen, and non-personalized ads
                        // still load in the meantime.
                        if (userPrefersAdFree) {
                            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                            initAds(false);
                        } else {
                            boolean personalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
                            // The choice is saved so initDefaultAdsConfiguration can reuse it when
                            // a later consent update fails.
                            AdsHelper.setConsentStatus(activity, personalizedAds);
                            initAds(personalizedAds);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Only logged; no initAds call is made on this path, so no banner loads.
                        Log.e(TAG, "Error loading consent form: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        // Loading is asynchronous; the form is shown from onConsentFormLoaded once it is ready.
        consentForm.load();
    }

    public void initDefaultAdsConfiguration() {
        // An UNKNOWN saved status gives non-personalized ads; any other status gives whatever
        // AdsHelper.isPersonalizedAds returns for it.
        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean personalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
        if (consentStatus.equals(ConsentStatus.UNKNOWN)) {
            initAds(false);
        } else {
            initAds(personalizedAds);
        }
    }

    public void initAds() {
        // Premium users skip the consent request and ads entirely; the flag comes from the
        // preference saved by queryPurchases.
        if (Globals.isPremiumUser(activity)) {
            return;
        }
        getConsentStatus();
    }

    public void initAds(final boolean personalizedAds) {
        try {
            // The completion callback is empty, so loading the banner does not wait for
            // initialization to finish.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });

            adContainerView = findViewById(R.id.ad_view_container);
            // The container is made visible before posting, so loadBanner runs on a later UI pass,
            // after the container has been laid out.
            adContainerView.setVisibility(View.VISIBLE);
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadBanner(personalizedAds);
                }
            });
        } catch (Exception e) {
            // Any failure while setting up ads is only printed, and the screen stays without a
            // banner.
            e.printStackTrace();
        }
    }

    private void loadBanner(boolean personalizedAds) {
        // A banner from an earlier call, such as after a consent change, is destroyed before it is
        // replaced.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = new AdView(this);

        mAdView.setAdUnitId(res.getString(R.string.ads_groups_banner_id));
        // Clearing the container first ensures it holds only the new banner.
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        AdRequest adRequest = AdsHelper.getAdRequest(personalizedAds);
        mAdView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to dp, truncating; for example, 1080 px at density
        // 2.75 gives 392.7, which becomes 392.
        int adWidth = (int) (widthPixels / density);

        // The banner height is chosen by the ads library for this width in the current
        // orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called from onResume: once the user has become premium, the banner is destroyed and its
     * container hidden; otherwise a paused banner resumes. Without a banner it does nothing.
     */
    public void refreshAd() {
        try {
            if (mAdView != null) {
                if (Globals.isPremiumUser(activity)) {
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                } else {
                    mAdView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver, DAOs, billing connection and banner once the activity is
        // destroyed.
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, and onKeyDownAction decides what it does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {
        // In sort mode, back leaves sort mode and redraws the list instead of closing the screen.
        if (sortingContext) {
            releaseSortingContext();
            refreshList();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            finish();
        }
    }

    private void initViews() {
        lGroups = findViewById(R.id.lGroups);
        tEmptyListGroups = findViewById(R.id.tEmptyListGroups);
        // This activity handles both taps and long presses on the list.
        lGroups.setOnItemClickListener(this);
        lGroups.setOnItemLongClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            // Extras without this key reset updatedGroup to -1 and leave the list as it is.
            updatedGroup = bundle.getLong(EXTRA_NEW_GROUP, -1);
            if(updatedGroup != -1) {
                createList();
            }
        }
    }

    public void createList() {
        // Each call reads all groups from the database and builds a new adapter, so the list
        // always reflects the stored order after a change.
        mListGroups = mGroupDao.getAllGroups();
        mAdapter = new ListGroupsAdapter(ListGroupsActivity.this, mListGroups, mGroupDao, mTemplateDao);
        lGroups.setAdapter(mAdapter);
        // Toggles the empty-list text against the list for the freshly loaded groups.
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            // Pauses the banner while the screen is hidden; refreshAd resumes it in onResume.
            mAdView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A backup change calls refreshDb first, so createList reads through reopened DAOs; either
        // flag also ends sort mode, since stored positions may have changed.
        if (dataChanged || BackupHelper.dataChanged) {
            if (BackupHelper.dataChanged) {
                refreshDb();
                BackupHelper.dataChanged = false;
            }
            releaseSortingContext();
            createList();
            dataChanged = false;
        }
        if (mAdapter != null) {
            // The adapter is notified even without a rebuild, so rows show any state that changed
            // while the screen was away.
            mAdapter.notifyDataSetChanged();
        }
        refreshAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list_groups, menu);
        MenuItem goPremium = menu.findItem(R.id.goPremium);
        MenuItem changeConsent = menu.findItem(R.id.changeConsent);

        final boolean isPremiumUser = Globals.isPremiumUser(this);
        final boolean isRequestLocationInEeaOrUnknown = Globals.isRequestLocationInEeaOrUnknown(this);

        // The premium item's title reflects the saved premium flag, and the consent item appears
        // only for non-premium users in the region or of unknown location.
        goPremium.setTitle(isPremiumUser ? R.string.premium_user : R.string.go_premium);
        changeConsent.setVisible(isRequestLocationInEeaOrUnknown && !isPremiumUser);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        String url;
        Bundle bundle = new Bundle();
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.privacyPolicy) {
            if (Globals.isConnected(activity)) {
                url = Constants.PRIVACY_LINK;
                Globals.startExternalActivity(url, Intent.ACTION_VIEW, activity);
            }
            else {
                url = Globals.getStringFromResources(R.string.not_online, activity);
                Globals.showToastMessage(url, activity);
            }
        }
        else if (id == R.id.changeConsent) {
            displayConsentForm();
        }
        else if (id == R.id.settings) {
            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, SettingsActivity.class);
        }
        else if (id == R.id.sortGroups) {

            // Sorting needs at least two groups; turning sort mode off also clears any picks made
            // so far.
            if (mListGroups != null && mListGroups.size() > 1) {

                sortingContext = !sortingContext;

                if (sortingContext) {
                    String message = Globals.getStringFromResources(R.string.select_item_to_move, activity);
                    Globals.showToastMessage(message, activity);
                }
                else {
                    releaseSortingContextResources();
                }

                refreshList();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
            else {
                String message = Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting, activity);
                Globals.showToastMessage(message, activity);
            }
        }
        else if (id == R.id.goPremium) {
            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
        }
        else if (id == R.id.deleteAllGroups) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ListGroupsActivity.this.deleteAllGroups();
                }
            };
            // All groups are deleted only after the user confirms in the dialog.
            showDialogConfirmation(runnable,
                    res.getString(R.string.delete_all), res.getString(R.string.delete_all_groups_confirmation));
        }
        else if (id == R.id.addGroup) {
            // Passes the current count and the next free index, for example 5 for a list whose
            // last group has index 4.
            bundle.putInt(EXTRA_LIST_SIZE, (mListGroups != null ? mListGroups.size() : 0));
            bundle.putLong(EXTRA_LIST_INDEX, getNextListIndex(mListGroups));
            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddGroupActivity.class);
        }
        else if (id == R.id.rate) {
            if (Globals.isConnected(activity)) {
                url = Constants.PLAY_STORE_APP_LINK;
                Globals.startExternalActivity(url, Intent.ACTION_VIEW, activity);
            }
            else {
                url = Globals.getStringFromResources(R.string.not_online, activity);
                Globals.showToastMessage(url, activity);
            }
        }
        else if (id == R.id.share) {
            url = Constants.WEB_APP_LINK;
            Globals.startExternalActivity(url, activity);
        }
        else if (id == R.id.moreApps) {
            if (Globals.isConnected(activity)) {
                url = "https://play.google.com/store/apps/dev?id=0000000000000000000";
                Globals.startExternalActivity(url, Intent.ACTION_VIEW, activity);
            }
            else {
                url = Globals.getStringFromResources(R.string.not_online, activity);
                Globals.showToastMessage(url, activity);
            }
        }
        else if (id == R.id.emailSupport) {
            if (Globals.isConnected(activity)) {
                Globals.startEmailActivity(activity, new String[] {Constants.SUPPORT_EMAIL}, Globals.getSupportEmailSubject(activity), "");
            }
            else {
                url = Globals.getStringFromResources(R.string.not_online, activity);
                Globals.showToastMessage(url, activity);
            }
        }
        return false;
    }

    /**
     * Title and message are passed to PremiumActivity as extras; the menu item and the ad-free
     * consent choice both open it this way.
     */
    public void startPremiumActivity(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(PremiumActivity.EXTRA_PREMIUM_TITLE, title);
        bundle.putString(PremiumActivity.EXTRA_PREMIUM_MESSAGE, message);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    /**
     * Only switches visibility between the empty text and the list; callers notify the adapter
     * themselves when rows change.
     */
    public void refreshList() {
        boolean empty = mListGroups == null || mListGroups.isEmpty();
        tEmptyListGroups.setVisibility(empty ? View.VISIBLE : View.GONE);
        lGroups.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped group's id, name, color and increment value are handed to
        // ListTemplatesActivity as extras.
        Group item = mAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putLong(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, item.getId());
        bundle.putString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME, item.getName());
        bundle.putString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_COLOR, item.getColor());
        bundle.putInt(ListTemplatesActivity.EXTRA_SELECTED_GROUP_INCREMENT_VALUE, item.getIncrementValue());
        Intent intent = new Intent(ListGroupsActivity.this, ListTemplatesActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Group clickedGroup = mAdapter.getItem(position);
        showItemOptionsSelector(clickedGroup, position);
        return true;
    }

    private void showItemOptionsSelector(final Group clickedGroup, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(clickedGroup.getName());

        // Option 0 copies the group and option 1 deletes it; the indices must match the switch
        // below.
        String[] options = {res.getString(R.string.create_copy), res.getString(R.string.delete)};

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case 0:
                        createGroupCopy(clickedGroup);
                        break;
                    case 1:
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                deleteGroup(clickedGroup);
                            }
                        };
                        // Deletion runs only if the user confirms, with the group's name as the
                        // dialog message.
                        showDialogConfirmation(runnable, res.getString(R.string.delete), clickedGroup.getName());
                        break;
                }
            }
        };

        builder.setItems(options, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void createGroupCopy(Group group) {
        // The current time in milliseconds is appended to the name, so a group named "Dice" is
        // copied as "Dice (<millis>)".
        String name = group.getName() + " (" + String.valueOf(System.currentTimeMillis()) + ")";
        // The copy takes the original's index, so both groups share the same index value.
        Group groupCopy = mGroupDao.createGroup(name, group.getIncrementValue(), group.getDescription(), group.getColor(), group.getIndex(), group.getIcon());
        List<Template> templates = mTemplateDao.getTemplatesOfGroup(group.getId());
        // The templates of the original group are copied under the new group's id before the list
        // is reloaded.
        mTemplateDao.createTemplatesCopy(templates, groupCopy.getId());
        createList();
    }

    private void deleteGroup(Group selectedGroup) {
        if (mGroupDao != null) {
            // The row is removed from the database first, then from the in-memory list the adapter
            // shows.
            mGroupDao.deleteGroup(selectedGroup);
            mListGroups.remove(selectedGroup);
            refreshList();
            mAdapter.setItems(mListGroups);
            // With two or more groups left, sort mode stays on and only the picks are cleared;
            // with one or none, sort mode ends, since sorting needs at least two.
            if (mListGroups != null && mListGroups.size() > 1) {
                releaseSortingContextResources();
            } else {
                releaseSortingContext();
            }
            mAdapter.notifyDataSetChanged();
            Toast.makeText(this, R.string.group_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteAllGroups() {
        // Does nothing when there are no groups; otherwise it clears the database and the
        // in-memory list, then leaves sort mode.
        if (mListGroups != null && !mListGroups.isEmpty()) {
            mGroupDao.deleteAllGroups();
            mListGroups.clear();
            refreshList();
            mAdapter.setItems(mListGroups);
            releaseSortingContext();
            mAdapter.notifyDataSetChanged();
            Toast.makeText(this, R.string.groups_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void releaseResources() {
        // Sort mode is static, so it is reset here and does not carry over to a new instance.
        releaseSortingContext();
        try {
            // Wrapped in a try because unregistering can throw; the exception is only printed, so
            // the DAOs, billing and banner are still released.
            unregisterReceiver(notificationReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
        mGroupDao.close();
        mTemplateDao.close();
        endBillingConnection();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * Clears both picks but leaves sort mode on, so the user can start a new pick.
     */
    public void releaseSortingContextResources() {
        groupToMove = null;
        groupToReorder = null;
    }

    /**
     * Leaves sort mode completely: clears the picks and turns the flag off.
     */
    public void releaseSortingContext() {
        releaseSortingContextResources();
        sortingContext = false;
    }

    //Manually re-position all items and update them in the db one by one
    public boolean sortItems(Group groupToMove, Group groupToReorder) {
        boolean success = false;
        try {
            // Needs at least two groups and both picks; otherwise it returns false without any
            // database writes.
            if (mListGroups != null && mListGroups.size() > 1 && groupToMove != null && groupToReorder != null) {

                // The moved group takes the target's position, and the target shifts one step
                // toward where the moved group was: moving position 1 onto 3 puts the target at 2,
                // and moving 3 onto 1 puts it at 2.
                long desiredPosition = groupToReorder.getPosition();
                long candidateNewPosition;
                if (groupToMove.getPosition() < groupToReorder.getPosition()) {
                    candidateNewPosition = desiredPosition - 1;
                }
                else if (groupToMove.getPosition() > groupToReorder.getPosition()) {
                    candidateNewPosition = desiredPosition + 1;
                }
                else {
                    // Both picks at the same position means there is nothing to move.
                    return false;
                }

                long candidatePosition = 0;
                // Walks the groups in list order and writes a new value to the index column for
                // each one.
                for (int i = 0; i < mListGroups.size(); i++) {
                    Group item = mListGroups.get(i);

                    if (item.getId() == groupToMove.getId()) {
                        mGroupDao.updateGroup(desiredPosition, item.getId(), DBHelper.COLUMN_GROUP_INDEX);
                    }
                    else if (item.getId() == groupToReorder.getId()) {
                        mGroupDao.updateGroup(candidateNewPosition, item.getId(), DBHelper.COLUMN_GROUP_INDEX);
                    }
                    else {
                        // The counter starts at 0 and continues from the value just written plus
                        // one; SortingHelper.getNewPosition receives the counter, the desired
                        // position and the target's new position to choose each value.
                        candidatePosition = SortingHelper.getNewPosition(candidatePosition, desiredPosition, candidateNewPosition);
                        mGroupDao.updateGroup(candidatePosition, item.getId(), DBHelper.COLUMN_GROUP_INDEX);
                        candidatePosition++;
                    }
                }
                success = true;
            }
        }
        catch (Exception e) {
            // Any exception during the writes is printed and reported as false, and the receiver
            // then shows an error toast.
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public static long getNextListIndex(List<Group> listGroups) {
        long res = 0;
        try {
            if (listGroups != null && listGroups.size() > 0) {
                // Uses the last group's index plus one, e.g. 7 when the last index is 6; a null or
                // empty list gives 0.
                res = listGroups.get(listGroups.size() - 1).getIndex() + 1;
            }
        } catch (Exception e) {
            // On failure the exception is printed and 0 is returned.
            e.printStackTrace();
        }
        return res;
    }

    private void showDialogConfirmation(final Runnable runnable, String title, String message) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int option) {
                // The action runs before the dialog is dismissed; the neutral "no" button below
                // only dismisses.
                if (runnable != null) {
                    runnable.run();
                }
                dialogInterface.dismiss();
            }
        };

        dialogBuilder.setPositiveButton(android.R.string.yes, dialogListener);
        dialogBuilder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    public void refreshDb() {

        // Both DAOs are closed and reopened, so later reads use fresh connections after a backup
        // change.
        mGroupDao.close();
        mTemplateDao.close();

        try {
            mGroupDao.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Each open has its own try, so a failure opening the group DAO does not stop the template
        // DAO from opening.
        try {
            mTemplateDao.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initiatePurchaseFlow(String skuId) {}
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {}
    @Override
    public void handlePurchase(Purchase purchase) {}

    @Override
    public void consumePurchase(String purchaseToken) {}

    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener responseListener) {}

    /**
     * Handles the two sorting actions registered in onCreate, reading the static picks set by
     * other code.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch(intent.getAction()) {
                    case Constants.BROADCAST_ACTION_GROUP_TO_MOVE_SELECTED:
                        // The first pick has been made: the list is redrawn so rows can reflect
                        // it, and the user is asked to choose the new position.
                        refreshList();
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position, activity), activity);
                        break;
                    case Constants.BROADCAST_ACTION_GROUPS_SORTING_CHANGED:
                        // On success the picks are cleared and the list is reloaded in its new
                        // stored order while sort mode stays on; on failure the picks are kept and
                        // an error toast is shown.
                        if (sortItems(groupToMove, groupToReorder)) {
                            releaseSortingContextResources();
                            createList();
                        }
                        else {
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                        }
                        break;
                }
            }
            catch (Exception e) {
                // Any exception, including one raised by the switch on the intent's action, is
                // printed and the broadcast is otherwise ignored.
                e.printStackTrace();
            }
        }
    }
}
