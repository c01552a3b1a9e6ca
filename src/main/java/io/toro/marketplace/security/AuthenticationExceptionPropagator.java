package io.toro.marketplace.security;

import com.google.common.collect.Iterables;

import java.util.Map;
import java.util.function.Function;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.AuthenticationException;

/**
 * Functional interface used to determine which exception within the {@link
 * AuthenticationProvider} will be thrown from the {@link
 * MarketplaceProviderManager}
 */
public interface AuthenticationExceptionPropagator
    extends Function<Map<AuthenticationProvider, AuthenticationException>, AuthenticationException>
{
    /**
     * If present, returns the first exception thrown from the delegated authentication providers
     *
     * @return the first exception thrown from the delegated authentication providers
     */
    static AuthenticationExceptionPropagator first()
    {
        // Iterables.get(..., 0) throws IndexOutOfBoundsException on an empty map. "First" follows
        // the map's iteration order, so it means first thrown only when the map keeps insertion
        // order.
        return map -> Iterables.get(map.values(), 0);
    }

    /**
     * If present, returns the last exception thrown from the delegated authentication providers
     *
     * @return the last exception thrown from the delegated authentication providers
     */
    static AuthenticationExceptionPropagator last()
    {
        // Iterables.getLast throws NoSuchElementException on an empty map, and "last" also depends
        // on the map's iteration order.
        return map -> Iterables.getLast(map.values());
    }
}
