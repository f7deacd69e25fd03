/*
 * Connects to Google Play billing, then looks up the donation product and, when the constructor
 * asked for it, the purchases the account already owns. Purchases from that lookup and purchases
 * the billing client reports while it runs take the same path through handlePurchases, which
 * acknowledges a completed purchase before telling the listener. mBillingClient is the shared
 * state and is only built in setupBillingClient, so that method has to run first. The listener can
 * hear acknowledgedPurchase more than once: from the startup lookup and again from each later
 * purchase update.
 */
package net.pelvorio.tiko;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play billing for the donation that unlocks the sync. After setupBillingClient the
 * listener gets the SKU details and, if asked for, whether a purchase exists. Every answer other
 * than an acknowledged PURCHASED purchase is reported as acknowledgedPurchase(false, null).
 */
public class DonateClient {

    /**
     * Called back from the billing client's listeners; skuDetailsResult only follows an OK
     * response, while acknowledgedPurchase also reports a failed setup or a failed
     * acknowledgement.
     */
    public interface DonateClientListener {
        void skuDetailsResult(List<SkuDetails> items);
        void acknowledgedPurchase(boolean result, Purchase purchase);
    }

    // the in-app product of the donation
    public static final String SKU_SYNC = "tiko_sync";

    private Activity mActivity;
    private DonateClientListener mListener;
    /**
     * Whether setup also looks up the purchases already made.
     */
    private boolean mQueryPurchases;
    /**
     * Null until setupBillingClient; the private query methods dereference it and are only reached
     * from its callbacks.
     */
    private BillingClient mBillingClient = null;

    /**
     * Only stores its arguments; no connection is opened until setupBillingClient.
     */
    public DonateClient(Activity activity, DonateClientListener listener, boolean queryPurchases) {
        mActivity = activity;
        mListener = listener;
        mQueryPurchases = queryPurchases;
    }

    public void setupBillingClient() {
        // Pending purchases are allowed, but handlePurchases skips them, so a pending donation
        // counts as unpaid.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(new PurchasesUpdatedListener() {
                    // also receives purchases made while the app runs
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        handlePurchases(billingResult, purchases);
                    }
                })
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Without the Play Store (e.g. BILLING_UNAVAILABLE) the sync counts as unpaid.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mListener.acknowledgedPurchase(false, null);
                    return;
                }
                // Both lookups are asynchronous, so skuDetailsResult and acknowledgedPurchase may
                // arrive in either order.
                querySkuDetails();
                if (mQueryPurchases)
                    queryPurchases();
            }

            // No reconnect is attempted here; a new connection needs another setupBillingClient
            // call.
            @Override
            public void onBillingServiceDisconnected() {
                // the result reported so far stays valid
            }
        });
    }

    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_SYNC);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // On any other response code the listener hears nothing about the product.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    mListener.skuDetailsResult(skuDetailsList);
            }
        });
    }

    private void queryPurchases() {
        // The owned in-app purchases are checked exactly like a live purchase update.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                handlePurchases(billingResult, purchases);
            }
        });
    }

    /**
     * The first PURCHASED purchase is acknowledged if that has not happened yet and then reported
     * as paid. Pending purchases do not count.
     */
    private void handlePurchases(BillingResult billingResult, List<Purchase> purchases) {
        // A non-OK code, such as a cancelled purchase flow, or a null list skips the loop and ends
        // in the false report below. Example: [PENDING, PURCHASED not yet acknowledged] skips the
        // first, acknowledges the second and reports it once Play answers OK.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (final Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;
                if (purchase.isAcknowledged()) {
                    mListener.acknowledgedPurchase(true, purchase);
                    return;
                }
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // The report waits for Play's answer; purchase is final so the callback can hand
                // it to the listener.
                mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            mListener.acknowledgedPurchase(true, purchase);
                        else
                            mListener.acknowledgedPurchase(false, null);
                    }
                });
                // Stops at the first PURCHASED entry, so later entries are ignored and the false
                // report below does not also fire.
                return;
            }
        }
        // Reached for a failed response, a null or empty list, or a list with no PURCHASED entry.
        mListener.acknowledgedPurchase(false, null);
    }
}
