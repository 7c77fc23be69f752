/* Stand-in for Google Play Billing (a billing service, not rebuilt here): the acknowledge callback. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
