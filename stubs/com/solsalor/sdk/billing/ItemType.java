// Stand-in for the solsalor billing service (ItemType)
package com.solsalor.sdk.billing;

public enum ItemType {
    IN_APP, SUBSCRIPTION
}
