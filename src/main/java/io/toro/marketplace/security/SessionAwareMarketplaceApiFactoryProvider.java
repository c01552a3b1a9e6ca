package io.toro.marketplace.security;

import io.toro.marketplace.core.DefaultMarketplaceApiFactoryProvider;
import io.toro.marketplace.core.MarketplaceApiFactory;
import io.toro.marketplace.core.product.Product;

import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.event.EventListener;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.session.SessionDestroyedEvent;

/**
 * Session-aware Marketplace API factory provider.
 *
 * @see DefaultMarketplaceApiFactoryProvider
 */
public final class SessionAwareMarketplaceApiFactoryProvider extends DefaultMarketplaceApiFactoryProvider implements DisposableBean {

    /**
     * Creates an instance of the class.
     *
     * @param product   the product
     */
    public SessionAwareMarketplaceApiFactoryProvider(Supplier<Product> product) {
        super(product);
    }

    /**
     * Returns the API factory for the refresh token of the current Marketplace token, if any.
     */
    @Override
    public Optional<MarketplaceApiFactory> get() {
        // Empty when the current context holds no Marketplace token; otherwise the factory for
        // that token's refresh token.
        return Tokens.getMarketplaceToken().map(mat -> mat.getCredentials().refreshToken()).map(this::get);
    }

    /**
     * Invalidates the API factory for the refresh token of the current Marketplace token, if any.
     */
    @Override
    public boolean invalidate() {

        // Returns false when there is no Marketplace token to invalidate.
        return Tokens.getMarketplaceToken().map(mat -> mat.getCredentials().refreshToken()).map(this::invalidate).orElse(false);
    }

    /**
     * Closes all client APIs.
     *
     * @throws java.lang.Exception   if unable to close APIs
     */
    @Override
    public void destroy() throws Exception {
        close();
    }

    /**
     * Catches a {@code SessionDestroyedEvent} and invalidates the client APIs of the session's Marketplace tokens.
     *
     * @param event the {@code SessionDestroyedEvent} dispatched
     */
    @EventListener(SessionDestroyedEvent.class)
    void onSessionDestroyed(SessionDestroyedEvent event) {
        for (SecurityContext securityContext : event.getSecurityContexts()) {
            Authentication authentication = securityContext.getAuthentication();

            // Sessions authenticated by other token types hold no Marketplace factory, so they are
            // skipped.
            if (authentication instanceof MarketplaceAuthenticationToken) {
                MarketplaceAuthenticationToken mat = MarketplaceAuthenticationToken.class.cast(authentication);
                // Releases the factory tied to the ended session's refresh token so it does not
                // outlive the session.
                invalidate(mat.getCredentials().refreshToken());
            }
        }
    }

}
