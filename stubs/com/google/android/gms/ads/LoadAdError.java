// Stand-in for the Mobile Ads SDK's LoadAdError (not served): an ad that failed to load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
