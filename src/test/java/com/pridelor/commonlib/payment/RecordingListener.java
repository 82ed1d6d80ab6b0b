/*
 * Turns each IPaymentListener call into a fixed text line kept in a synchronized log that tests
 * compare against. Tests wait for the log to reach a size while pumping Robolectric's main looper,
 * so work queued there can run. Readers go through size and await, which take the same lock the
 * writers hold.
 */
package com.pridelor.commonlib.payment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps each listener call as one line, and optionally prints it, for the tests and the example.
 */
public class RecordingListener implements IPaymentListener {
    /**
     * Every access holds the lock on this, since calls may be recorded on a thread other than the
     * one waiting.
     */
    private final List<String> _calls = new ArrayList<String>();
    private final boolean _print;

    public RecordingListener(boolean print) {
        _print = print;
    }

    private synchronized void _record(String call) {
        _calls.add(call);
        if (_print) {
            System.out.println(call);
        }
    }

    /** Runs the main looper until the listener has heard count calls in all, for at most ten seconds. */
    public List<String> await(int count) throws InterruptedException {
        // Running out of rounds throws nothing; the caller gets the shorter list, and its own
        // assertion fails.
        for (int i = 0; i < 1000 && size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs work posted after the count was reached.
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (this) {
            return new ArrayList<String>(_calls);
        }
    }

    public synchronized int size() {
        return _calls.size();
    }

    @Override
    public void onInit(boolean success, String message) {
        _record("onInit(" + success + ", " + message + ")");
    }

    @Override
    public void onPricesUpdated(Map<String, String> skuToPrice, String currency) {
        // A TreeMap sorts by sku, so the line does not depend on the map's iteration order.
        _record("onPricesUpdated(" + new TreeMap<String, String>(skuToPrice) + ", " + currency + ")");
    }

    @Override
    public void onProductPurchased(String sku, int state, String signature, String originalJson, String message) {
        // An ordinal outside 0 to 2 would throw ArrayIndexOutOfBoundsException here.
        _record("onProductPurchased(" + sku + ", " + PaymentState.values()[state] + ", " + signature + ", "
                + originalJson + ", " + message + ")");
    }

    @Override
    public void onProductConsumed(String sku, int state) {
        _record("onProductConsumed(" + sku + ", " + PaymentState.values()[state] + ")");
    }

    @Override
    public void onRestored(String sku, String signature, String originalJson, int index, int count) {
        _record("onRestored(" + sku + ", " + signature + ", " + originalJson + ", " + index + ", " + count + ")");
    }
}
