// Stand-in for the solsalor billing service (PurchaseState)
package com.solsalor.sdk.billing;

public enum PurchaseState {
    PURCHASED, PENDING, CANCELED
}
