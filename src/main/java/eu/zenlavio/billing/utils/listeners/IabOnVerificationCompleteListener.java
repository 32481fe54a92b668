package eu.zenlavio.billing.utils.listeners;

import eu.zenlavio.billing.utils.Purchase;

public interface IabOnVerificationCompleteListener {

    /**
     * Called after the signature verification for a given purchase is complete.
     *
     * @param purchase     the purchase we were verifying.
     * @param wasVerified  true or false.
     * @param directCallFromGooglePlayActivity whether the verification was started directly from the Google Play activity result.
     */
    void onVerificationComplete(Purchase purchase, boolean wasVerified, boolean directCallFromGooglePlayActivity);
}
