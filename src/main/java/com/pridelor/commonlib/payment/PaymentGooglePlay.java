/*
 * Connects the game's payment layer to Google Play Billing. It sorts product ids into one-time
 * items and subscriptions, opens the billing connection and caches product details. It also starts
 * purchase flows and consumes, acknowledges or restores purchases. Every result goes back through
 * the listener inherited from PaymentBase, with outcomes passed as PaymentState ordinals. init
 * must run first, because it builds the billing client that the other methods use; a successful
 * connection triggers a price refresh, and that refresh fills the details cache that purchase
 * reads.
 */
package com.pridelor.commonlib.payment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pridelor.commonlib.PluginMisc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Implements the three billing listener interfaces itself, so the client delivers purchase
 * updates, consume results and acknowledge results straight to this instance.
 */
public class PaymentGooglePlay extends PaymentBase
                                implements PurchasesUpdatedListener,
                                            ConsumeResponseListener,
                                            AcknowledgePurchaseResponseListener {
    /**
     * Created anew in each init call and null until then, so any other method called before init
     * throws inside its try block and takes its failure path.
     */
    private BillingClient _billingClient;

    /**
     * Reference to this instance for use inside the anonymous listener classes, where a bare this
     * would name the inner listener instead.
     */
    private PaymentGooglePlay _self;
    /**
     * Counts reconnect attempts since the last init; the disconnect handler compares it against
     * InitTimesMax.
     */
    private int _initTimes = 0;
    private static int InitTimesMax = 5;
    /**
     * Kept in a field so the disconnect handler can pass the same listener to startConnection
     * again.
     */
    private BillingClientStateListener _billingClientStateListener;
    /**
     * Details of both one-time and subscription products; refreshPrice replaces it with the
     * one-time results, then extends it with the subscription results, and purchase searches it.
     */
    private List<SkuDetails> _allSkuDetails;
    /**
     * One-time product ids; _skuListSub below holds the subscription ids, and init fills both
     * using _isSubSku.
     */
    private List<String> _skuList;
    private List<String> _skuListSub;
    /**
     * Sku of the latest purchase call; it labels purchase failures and every consume and
     * acknowledge result, since those callbacks carry no sku. It starts empty, so results that
     * arrive before any purchase carry "".
     */
    private String _skuLast = "";

    public PaymentGooglePlay(Cocos2dxActivity activity) {
        super(activity);

        _self = this;
        _skuList = new ArrayList<String>();
        _skuListSub = new ArrayList<String>();
    }

    /**
     * A product counts as a subscription exactly when its id contains "vipcard"; for example
     * "gold_vipcard_month" goes to the subscription list and "coins_100" to the one-time list.
     */
    private boolean _isSubSku(String sku) {
        return sku.contains("vipcard");
    }

    /**
     * Linear search of the cached details by sku id; it returns null when nothing is cached yet or
     * the id is absent, which sends purchase down its query path.
     */
    private SkuDetails _getSkuDetailsBySku(String sku) {
        if (_allSkuDetails == null) {
            return null;
        }
        for (int i = 0; i < _allSkuDetails.size(); i++) {
            SkuDetails skuDetails = _allSkuDetails.get(i);
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    @Override
    public void init(IPaymentListener listener, List<String> skuList) {
        this._listener = listener;

        // Clearing both lists and the cache makes a repeated init start from only the ids passed
        // now, so purchase cannot reuse details from an earlier product set.
        _skuList.clear();
        _skuListSub.clear();
        if (_allSkuDetails != null) {
            _allSkuDetails.clear();
        }
        for (int i = 0; i < skuList.size(); i++) {
            String sku = skuList.get(i);
            if (_isSubSku(sku)) {
                _skuListSub.add(sku);
            } else {
                _skuList.add(sku);
            }
        }

        try {
            _billingClient =  BillingClient.newBuilder(_activity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            // Resetting the counter here gives each init its own budget of reconnect attempts.
            _initTimes = 0;
            _billingClientStateListener = new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only an OK setup reports success and loads prices; any other response code
                    // produces no onInit call from this handler.
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        _listener.onInit(true, "");
                        refreshPrice();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Retry the connection a limited number of times before reporting failure
                    if (_initTimes < InitTimesMax) {
                        _initTimes++;
                        _billingClient.startConnection(_billingClientStateListener);
                    } else {
                        _listener.onInit(false, "BillingServiceDisconnected");
                    }
                }
            };
            _billingClient.startConnection(_billingClientStateListener);
        } catch (Exception e) {
            // Any exception while building or connecting is reported as a failed init carrying the
            // exception message.
            e.printStackTrace();
            _listener.onInit(false, e.getMessage());
        }
    }

    @Override
    public void purchase(final String sku) {
        // Recorded before anything else so the failure callbacks below and onPurchasesUpdated can
        // name the product.
        _skuLast = sku;
        try {
            SkuDetails sd = _getSkuDetailsBySku(sku);
            // When the cache lacks this sku, for example because refreshPrice has not finished,
            // details are fetched for this one id, with the product type chosen by the vipcard
            // rule.
            if (sd == null) {
                List<String> skuList = new ArrayList<String> ();
                skuList.add(sku);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList);
                if (_isSubSku(sku)) {
                    params.setType(BillingClient.SkuType.SUBS);
                } else {
                    params.setType(BillingClient.SkuType.INAPP);
                }

                _billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsLst) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsLst != null
                                && skuDetailsLst.size() > 0) {
                            // The first returned details start the flow, with the id from
                            // PluginMisc.getUDID attached as the account id; the purchase result
                            // arrives later in onPurchasesUpdated, not here.
                            BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsLst.get(0))
                                    .setObfuscatedAccountId(PluginMisc.getUDID())
                                    .build();
                            _billingClient.launchBillingFlow(_activity, billingParams);
                        } else {
                            _listener.onProductPurchased(sku, PaymentState.FAILED.ordinal(), "", "", "can't find sku details");
                        }
                        // Runs whether or not the lookup succeeded, refreshing the cache so a
                        // later purchase of the same sku can take the direct path.
                        refreshPrice();
                    }
                });
            } else {
                // Cached path: the flow starts at once, with no details lookup.
                BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(sd)
                        .setObfuscatedAccountId(PluginMisc.getUDID())
                        .build();
                _billingClient.launchBillingFlow(this._activity, billingParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
            _listener.onProductPurchased(_skuLast, PaymentState.FAILED.ordinal(), "", "", e.getMessage());
        }
    }

    @Override
    public void consume(final String sku) {
        try {
            // Subscriptions, picked by the same vipcard rule, are acknowledged rather than
            // consumed.
            if (_isSubSku(sku)) {
                _billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                boolean needInvokeCallBack = true;
                                // The loop does not filter by sku: each PURCHASED, unacknowledged
                                // subscription is acknowledged, and each acknowledgement reports
                                // separately through onAcknowledgePurchaseResponse.
                                for (int i = 0; i < purchases.size(); i++) {
                                    Purchase purchase = purchases.get(i);
                                    if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                                            && !purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams ackPurchase = AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                        _billingClient.acknowledgePurchase(ackPurchase, _self);
                                        needInvokeCallBack = false;
                                    }
                                }
                                // The flag is still true only when no acknowledgement was sent, so
                                // the caller still gets one success result directly.
                                if (needInvokeCallBack) {
                                    _listener.onProductConsumed(sku, PaymentState.SUCCEED.ordinal());
                                }
                            }
                        });
            } else {
                _billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                boolean needInvokeCallBack = true;
                                // For one-time products, every returned purchase is consumed
                                // regardless of its sku or state, and each consume reports through
                                // onConsumeResponse; with three purchases the listener hears three
                                // results.
                                for (int i = 0; i < purchases.size(); i++) {
                                    Purchase purchase = purchases.get(i);
                                    ConsumeParams consumeParams =
                                            ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    _billingClient.consumeAsync(consumeParams, _self);
                                    needInvokeCallBack = false;
                                }
                                if (needInvokeCallBack) {
                                    _listener.onProductConsumed(sku, PaymentState.SUCCEED.ordinal());
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A synchronous exception, such as a null client before init, is reported as a failed
            // consume for the requested sku.
            _listener.onProductConsumed(sku, PaymentState.FAILED.ordinal());
        }
    }

    /**
     *  Queries in-app and then subscription sku details and reports
     *  the prices (sku to price) with the currency code to the listener.
     */
    @Override
    public void refreshPrice() {
        try {
            // The builder is final so the nested callback can reuse it for the subscription query
            // after switching its list and type.
            final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(_skuList).setType(BillingClient.SkuType.INAPP);
            _billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            // If the one-time query fails, nothing is cached or reported and the
                            // subscription query never runs.
                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK
                                    && skuDetailsList != null) {
                                // Replaces the cache outright with this result, dropping earlier
                                // entries.
                                _allSkuDetails = skuDetailsList;
                                params.setSkusList(_skuListSub).setType(BillingClient.SkuType.SUBS);
                                _billingClient.querySkuDetailsAsync(params.build(),
                                        new SkuDetailsResponseListener() {
                                            @Override
                                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                                             List<SkuDetails> skuDetailsList) {
                                                // A failed subscription query still reports prices,
                                                // which then cover one-time products only.
                                                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK
                                                        && skuDetailsList != null) {
                                                    _allSkuDetails.addAll(skuDetailsList);
                                                }
                                                Map<String, String> skuToPriceMap = new HashMap<String, String>(_allSkuDetails.size());//Map<sku, price>
                                                // A single currency code is reported for all prices:
                                                // the code of the last entry, or "" when no details
                                                // came back. For example, coins_100 at "$0.99" and
                                                // gold_vipcard_month at "$4.99" yield a map with
                                                // both entries and the second one's code.
                                                String currency = "";
                                                for (int i = 0; i < _allSkuDetails.size(); i++) {
                                                    SkuDetails  skuDetails = _allSkuDetails.get(i);
                                                    String  sku = skuDetails.getSku();
                                                    String	price = skuDetails.getPrice();
                                                    currency = skuDetails.getPriceCurrencyCode();
                                                    skuToPriceMap.put(sku, price);
                                                }
                                                _listener.onPricesUpdated(skuToPriceMap, currency);
                                            }
                                        });
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restore() {
        try {
            // Only subscriptions are restored; one-time purchases are not queried here.
            _billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            if (purchases.size() > 0) {
                                // Each purchase is reported with its first sku (or "" if it lists
                                // none), signature, raw JSON, its index and the total, so the
                                // receiver can tell when the last one has arrived.
                                for (int i = 0; i < purchases.size(); i++) {
                                    Purchase purchase = purchases.get(i);
                                    ArrayList<String> skuLst = purchase.getSkus();
                                    _listener.onRestored((skuLst.size() > 0) ? skuLst.get(0) : "",
                                                            purchase.getSignature(),
                                                            purchase.getOriginalJson(),
                                                            i, purchases.size());
                                }
                            } else {
                                // An empty result still produces exactly one call, with every
                                // string empty and both counts 0.
                                _listener.onRestored("", "", "", 0, 0);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /******************** PurchasesUpdatedListener ********************/
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList) {
        // A successful update reports every purchase in the list as SUCCEED under its own first
        // sku, not _skuLast. The other codes carry no purchase data, so they are reported against
        // _skuLast with empty signature and JSON.
        if (result.getResponseCode() ==  BillingClient.BillingResponseCode.OK && purchaseList != null) {
            for (int i = 0; i < purchaseList.size(); i++) {
                Purchase purchase = purchaseList.get(i);
                ArrayList<String> skuLst = purchase.getSkus();
                _listener.onProductPurchased((skuLst.size() > 0) ? skuLst.get(0) : "",
                        PaymentState.SUCCEED.ordinal(),
                        purchase.getSignature(),
                        purchase.getOriginalJson(),
                        "");
            }
        } else if (result.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            _listener.onProductPurchased(_skuLast, PaymentState.FAILED.ordinal(), "", "", "User Canceled");
        } else if (result.getResponseCode() ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already-owned item is reported with the OWNED state rather than as a failure, so
            // the caller can treat the product as one it already has.
            _listener.onProductPurchased(_skuLast, PaymentState.OWNED.ordinal(), "", "", "");
        } else {
            // Any other code is a failure whose message is the billing result's debug message.
            _listener.onProductPurchased(_skuLast, PaymentState.FAILED.ordinal(), "", "", result.getDebugMessage());
        }
    }

    /******************** ConsumeResponseListener ********************/
    /**
     * Called to notify that a consume operation has finished.
     *
     * @param billingResult Result of the consume operation.
     * @param purchaseToken Purchase token that was provided to BillingClient#consumeAsync
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken){
        // The token is not mapped back to a product; the result is labeled with _skuLast, the sku
        // of the latest purchase call.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            _listener.onProductConsumed(_skuLast, PaymentState.SUCCEED.ordinal());
        } else {
            _listener.onProductConsumed(_skuLast, PaymentState.FAILED.ordinal());
        }
    }

    /******************** AcknowledgePurchaseResponseListener ********************/
    /**
     * Callback to be invoked once billing finishes an acknowledge operation, purchase needs to be acknowledged
     * and subsequently provided to user only after successful acknowledge call.
     * @param billingResult The final acknowledge result.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Same labeling as consume: acknowledgement results go to onProductConsumed under
        // _skuLast, so a subscription consume completes through the same callback as a one-time
        // consume.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            _listener.onProductConsumed(_skuLast, PaymentState.SUCCEED.ordinal());
        } else {
            _listener.onProductConsumed(_skuLast, PaymentState.FAILED.ordinal());
        }
    }
}
