/*
 * Checks the listener calls PaymentGooglePlay produces against a billing service that setUp
 * registers afresh, with two inapp and two subscription skus. Each test starts with _init and then
 * runs one job at a time. The recorded log only grows, so assertions index into it by counts taken
 * before each job, and every await count relies on each job bringing a known number of calls.
 */
package com.pridelor.commonlib.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playstore.PlayStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class PaymentGooglePlayTest {
    /**
     * Only the three skus given to init appear, sorted by RecordingListener's TreeMap, so coins500
     * is absent even though the store sells it.
     */
    private static final String PRICES =
            "onPricesUpdated({coins100=$0.99, vipcard_month=$4.99, vipcard_year=$39.99}, USD)";

    private PlayStoreStandIn _store;
    private PaymentGooglePlay _payment;
    private RecordingListener _listener = new RecordingListener(false);

    @Before
    public void setUp() {
        _store = PlayStoreStandIn.register();
        _store.addProduct("coins100", "inapp", "$0.99", "USD");
        _store.addProduct("coins500", "inapp", "$3.99", "USD");
        _store.addProduct("vipcard_month", "subs", "$4.99", "USD");
        _store.addProduct("vipcard_year", "subs", "$39.99", "USD");
        _payment = new PaymentGooglePlay(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get());
    }

    /** Calls init and waits for onInit and the prices. */
    private void _init() throws InterruptedException {
        _payment.init(_listener, List.of("coins100", "vipcard_month", "vipcard_year"));
        // init must yield exactly onInit and then the prices; an empty message goes with success.
        assertEquals(List.of("onInit(true, )", PRICES), _listener.await(2));
    }

    @Test
    public void initAndRefreshPriceReportPricesWithCurrency() throws InterruptedException {
        _init();
        _payment.refreshPrice();
        // refreshPrice adds one call, the third, with the same prices as init.
        assertEquals(PRICES, _listener.await(3).get(2));
    }

    @Test
    public void initReportsFailureAfterFiveReconnects() throws InterruptedException {
        _init();
        // The test treats the last bound connection as the current one and simulates the store
        // dropping it.
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        ComponentName store = new ComponentName("com.android.vending", "x");
        for (int i = 1; i <= 5; i++) {
            bound.get(bound.size() - 1).onServiceDisconnected(store);
            // Each of the five reconnects succeeds and reports again.
            List<String> calls = _listener.await(2 + 2 * i);
            // Reconnect i brings calls 2i and 2i+1; for i = 5 these are indexes 10 and 11, making
            // 12 calls.
            assertEquals(List.of("onInit(true, )", PRICES), calls.subList(2 * i, calls.size()));
        }
        // A sixth drop goes past the five reconnects and brings one failing onInit, call 13 at
        // index 12, with no prices.
        bound.get(bound.size() - 1).onServiceDisconnected(store);
        List<String> calls = _listener.await(13);
        assertEquals(13, calls.size());
        assertEquals("onInit(false, BillingServiceDisconnected)", calls.get(12));
    }

    /** Runs one job and returns the first listener call it brings, after any calls in between. */
    private String _next(Runnable job) throws InterruptedException {
        // Counting from the current log size lets the helper skip everything earlier jobs
        // recorded.
        int before = _listener.size();
        job.run();
        return _listener.await(before + 1).get(before);
    }

    @Test
    public void purchaseReportsCanceledSucceedOwnedAndUnknownSku() throws InterruptedException {
        _init();
        // With the unpaid store, USER_CANCELED is reported as FAILED with the message User
        // Canceled.
        assertEquals("onProductPurchased(coins100, FAILED, , , User Canceled)", _next(() -> _payment.purchase("coins100")));
        // Not given to init: its details are looked up first, and the prices refreshed after.
        int before = _listener.size();
        _payment.purchase("coins500");
        // The two calls may arrive in either order, so the test checks only that the purchase
        // result is among them.
        List<String> calls = _listener.await(before + 2).subList(before, before + 2);
        assertTrue(calls.toString(), calls.contains("onProductPurchased(coins500, FAILED, , , User Canceled)"));
        _store.setUserPays(true);
        String bought = _next(() -> _payment.purchase("coins100"));
        PlayStoreStandIn.Granted g = _store.granted("coins100");
        // Signature and json must match the store's own grant, so the purchase data passes through
        // unchanged.
        assertEquals("onProductPurchased(coins100, SUCCEED, " + g.signature() + ", " + g.json() + ", )", bought);
        // A second purchase of an unconsumed sku is reported as OWNED.
        assertEquals("onProductPurchased(coins100, OWNED, , , )", _next(() -> _payment.purchase("coins100")));
        // gems is not in the catalog, so no details are found and the purchase fails with this
        // message.
        assertEquals("onProductPurchased(gems, FAILED, , , can't find sku details)", _next(() -> _payment.purchase("gems")));
    }

    @Test
    public void consumeConsumesInAppAndAcknowledgesSubscriptions() throws InterruptedException {
        _init();
        assertEquals("onProductConsumed(coins100, SUCCEED)", _next(() -> _payment.consume("coins100")));
        _store.setUserPays(true);
        _next(() -> _payment.purchase("coins100"));
        assertEquals("onProductConsumed(coins100, SUCCEED)", _next(() -> _payment.consume("coins100")));
        // After consume the inapp grant is gone from the store, so the sku could be bought again.
        assertNull(_store.granted("coins100"));
        _next(() -> _payment.purchase("vipcard_month"));
        assertEquals("onProductConsumed(vipcard_month, SUCCEED)", _next(() -> _payment.consume("vipcard_month")));
        // For a subscription, consume leaves the grant in place and marks it acknowledged.
        assertTrue(_store.granted("vipcard_month").acknowledged);
    }

    @Test
    public void restoreReportsEachSubscriptionOrNone() throws InterruptedException {
        _init();
        // With no purchases, restore reports once, with empty fields and an index and count of 0.
        assertEquals("onRestored(, , , 0, 0)", _next(() -> _payment.restore()));
        _store.setUserPays(true);
        _next(() -> _payment.purchase("vipcard_month"));
        _next(() -> _payment.purchase("vipcard_year"));
        int before = _listener.size();
        _payment.restore();
        // Two subscriptions bring two onRestored calls, indexes 0 and 1 of count 2, in the order
        // they were bought.
        List<String> calls = _listener.await(before + 2);
        String[] skus = {"vipcard_month", "vipcard_year"};
        for (int i = 0; i < 2; i++) {
            PlayStoreStandIn.Granted g = _store.granted(skus[i]);
            assertEquals("onRestored(" + skus[i] + ", " + g.signature() + ", " + g.json() + ", " + i + ", 2)",
                    calls.get(before + i));
        }
    }
}
