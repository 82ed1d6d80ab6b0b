/*
 * Outcome codes for purchase and consume; OWNED marks a purchase already held.
 */
package com.pridelor.commonlib.payment;

/**
 * The state reported to the listener as an ordinal, so the order is part of the contract.
 */
public enum PaymentState {
    SUCCEED,
    FAILED,
    OWNED
}
