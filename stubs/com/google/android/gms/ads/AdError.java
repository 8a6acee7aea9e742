// Stand-in for the Mobile Ads SDK's AdError (not served): an ad that failed.
package com.google.android.gms.ads;

public class AdError {
}
