/*
 * Base for purchase signature checks: a subclass implements verifyPurchase and reports the outcome
 * through the listener stored here, which GooglePlayManager installs during init.
 */
package eu.zenlavio.billing.abstracts;

import eu.zenlavio.billing.utils.Purchase;
import eu.zenlavio.billing.utils.listeners.IabOnVerificationCompleteListener;

/**
 * Represents a signature verifier.
 *
 */
public abstract class AbstractSignatureVerifier {

    /**
     * Null until set, so subclasses should check it first.
     */
    protected IabOnVerificationCompleteListener mOnVerificationCompleteListener = null;

    public void setOnVerificationCompleteListener(IabOnVerificationCompleteListener mOnVerificationCompleteListener) {
        this.mOnVerificationCompleteListener = mOnVerificationCompleteListener;
    }

    public abstract void verifyPurchase(Purchase purchase, boolean isDirectCallFromGooglePlayActivity);
}
