/*
 * Drives PaymentGooglePlay against the registered store in the order a host would: init, price
 * refresh, two purchases, consume and restore. After each job it waits for the listener's running
 * call count to grow.
 */
package com.pridelor.commonlib.payment;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import playstore.PlayStoreStandIn;

/**
 * One short run of the five jobs, doing the host's part: run it with mvn -q test -Dtest=PaymentExample.
 * It prints each listener call as it arrives. The store answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {
    @Test
    public void run() throws InterruptedException {
        PlayStoreStandIn store = PlayStoreStandIn.register();
        store.addProduct("coins100", "inapp", "$0.99", "USD");
        store.addProduct("vipcard_month", "subs", "$4.99", "USD");
        Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        PaymentGooglePlay payment = new PaymentGooglePlay(activity);
        RecordingListener listener = new RecordingListener(true);

        payment.init(listener, List.of("coins100", "vipcard_month"));
        // init brings two calls: onInit, then the prices.
        listener.await(2);
        payment.refreshPrice();
        listener.await(3);
        payment.purchase("coins100");
        // The store answers unpaid, so this purchase is FAILED with User Canceled.
        listener.await(4);
        // A sku the store does not sell; the prices are refreshed after the lookup.
        payment.purchase("gems");
        // The count goes from 4 to 6: the failed purchase plus that price update.
        listener.await(6);
        payment.consume("coins100");
        listener.await(7);
        payment.restore();
        // Nothing was bought, so restore brings a single onRestored with count 0.
        listener.await(8);
    }
}
