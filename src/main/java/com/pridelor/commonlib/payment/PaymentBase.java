/*
 * Shares the host activity and the listener between payment backends, and fixes the five jobs each
 * backend implements.
 */
package com.pridelor.commonlib.payment;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * A payment backend: the game creates it with its activity, hands in a listener and calls the
 * five jobs, whose results come back as listener calls.
 */
public abstract class PaymentBase {
    protected Cocos2dxActivity _activity;
    /**
     * Never assigned in this class; init is the only method here that receives a listener.
     */
    protected IPaymentListener _listener;

    public PaymentBase(Cocos2dxActivity activity) {
        _activity = activity;
    }

    public abstract void init(IPaymentListener listener, List<String> skuList);

    public abstract void purchase(String sku);

    public abstract void consume(String sku);

    public abstract void refreshPrice();

    public abstract void restore();
}
