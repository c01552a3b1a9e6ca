package io.toro.marketplace.core;

import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.product.Product;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for the marketplace client's factory provider: makes the factories that sign in to
 * the product's {@link InMemoryMarketplace} and keeps them under their sign-in's refresh token.
 */
public abstract class DefaultMarketplaceApiFactoryProvider
{
    private final Supplier<Product> product;
    private final Map<String, MarketplaceApiFactory> factories = new ConcurrentHashMap<>();

    protected DefaultMarketplaceApiFactoryProvider(Supplier<Product> product) {this.product = product;}

    /**
     * @return the factory of the current sign-in, if any
     */
    public abstract Optional<MarketplaceApiFactory> get();

    /**
     * Drops the factory of the current sign-in.
     *
     * @return whether there was one
     */
    public abstract boolean invalidate();

    public MarketplaceApiFactory get(String username, String password)
    {
        final Product p = product.get();
        return new MarketplaceApiFactory(p, () -> p.marketplace().login(p.name(), username, password));
    }

    public MarketplaceApiFactory get(String refreshToken)
    {
        final MarketplaceApiFactory kept = factories.get(refreshToken);
        if (kept != null) {return kept;}

        final Product p = product.get();
        return new MarketplaceApiFactory(p, () -> p.marketplace().refresh(p.name(), refreshToken));
    }

    public void putIfAbsent(OAuthToken token, MarketplaceApiFactory factory)
    {
        factories.putIfAbsent(token.refreshToken(), factory);
    }

    public boolean invalidate(String refreshToken) {return factories.remove(refreshToken) != null;}

    public void close() {factories.clear();}
}
