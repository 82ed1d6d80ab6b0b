/*
 * Declares the callbacks a payment backend uses to hand each job's outcome back to the game, one
 * method per job of PaymentBase.
 */
package com.pridelor.commonlib.payment;

import java.util.Map;

/**
 * Receives the results of a payment backend's jobs. States are PaymentState ordinals.
 */
public interface IPaymentListener {
    void onInit(boolean success, String message);

    /** Prices as sku to formatted price, with the currency code. */
    void onPricesUpdated(Map<String, String> skuToPrice, String currency);

    /**
     * When a purchase fails or the sku is already owned, the tests expect empty signature and json
     * strings rather than null.
     */
    void onProductPurchased(String sku, int state, String signature, String originalJson, String message);

    void onProductConsumed(String sku, int state);

    /** One call per restored purchase, index of count; count 0 when nothing was found. */
    void onRestored(String sku, String signature, String originalJson, int index, int count);
}
