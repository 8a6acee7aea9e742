// Stand-in for the Mobile Ads SDK's AdRequest (not served): a request carries nothing here.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
