package com.pridelor.commonlib.payment;

import static org.junit.Assert.assertEquals;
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
    private static final String PRICES = "onPricesUpdated({coins100=$0.99, vipcard_month=$4.99}, USD)";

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
        _payment.init(_listener, List.of("coins100", "vipcard_month"));
        assertEquals(List.of("onInit(true, )", PRICES), _listener.await(2));
    }

    @Test
    public void initAndRefreshPriceReportPricesWithCurrency() throws InterruptedException {
        _init();
        _payment.refreshPrice();
        assertEquals(PRICES, _listener.await(3).get(2));
    }

    @Test
    public void initReportsFailureAfterFiveReconnects() throws InterruptedException {
        _init();
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        for (int i = 1; i <= 6; i++) {
            bound.get(bound.size() - 1).onServiceDisconnected(new ComponentName("com.android.vending", "x"));
            List<String> calls = _listener.await(2 + 2 * i);
            if (i <= 5) {
                // Each of the five reconnects succeeds and reports again.
                assertEquals(List.of("onInit(true, )", PRICES), calls.subList(2 * i, calls.size()));
            }
        }
        List<String> calls = _listener.await(13);
        assertEquals(13, calls.size());
        assertEquals("onInit(false, BillingServiceDisconnected)", calls.get(12));
    }
}
