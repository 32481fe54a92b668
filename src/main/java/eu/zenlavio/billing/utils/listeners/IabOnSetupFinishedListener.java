package eu.zenlavio.billing.utils.listeners;

import eu.zenlavio.billing.utils.IabResult;

public interface IabOnSetupFinishedListener {
    /**
     * Called after the in-app billing setup is finished (whether the setup was successful or not). Remember, if the
     * setup was not successful, you're not allowed to use in-app billing at all.
     *
     * @param result the result.
     */
    void onSetupFinished(IabResult result);
}
