// Stand-in for Google Mobile Ads (ResponseInfo)
package com.google.android.gms.ads;

public class ResponseInfo {
    /** No mediation runs behind the stand-in. */
    public String getMediationAdapterClassName() {
        return null;
    }
}
