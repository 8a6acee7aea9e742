// Stand-in for the User Messaging Platform's ConsentInformation (the platform is not served).
// An update finishes at once and finds that no consent form and no privacy options are needed.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

    private PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
        privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        successListener.onConsentInfoUpdateSuccess();
    }

    /** Ads may be requested once an update has found that no consent is needed. */
    public boolean canRequestAds() {
        return privacyOptionsRequirementStatus == PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyOptionsRequirementStatus;
    }

    public enum PrivacyOptionsRequirementStatus {
        NOT_REQUIRED, REQUIRED, UNKNOWN
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
