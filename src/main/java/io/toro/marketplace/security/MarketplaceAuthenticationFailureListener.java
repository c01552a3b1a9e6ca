/*
 * Reacts to invalid-license events raised during authentication by logging the cause and asking
 * LicenseManager to make its license callback.
 */
package io.toro.marketplace.security;

import com.toro.licensing.LicenseManager;
import com.toro.licensing.exception.CallbackFailure;
import com.toro.licensing.exception.ServerCallbackFailure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

public final class MarketplaceAuthenticationFailureListener
{
    private static final Logger logger = LoggerFactory.getLogger(MarketplaceAuthenticationFailureListener.class);

    // Expected to be invoked by Spring
    @EventListener(InvalidLicenseException.Event.class)
    public void contactMarketplace(InvalidLicenseException.Event event)
    {
        logger.error("Authentication failed due to invalid license. Attempting to contact the marketplace...", event.getException());
        try {
            // Callback failures are only logged and not rethrown, so a failed callback never
            // propagates out of the event listener.
            LicenseManager.getInstance().callback();
        }
        catch (ServerCallbackFailure e) {
            logger.error("Unable to contact Server for license authentication.", e);
        }
        catch (CallbackFailure e) {
            logger.error("There was a problem with a license callback", e);
        }
    }
}
