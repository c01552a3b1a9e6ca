package io.toro.marketplace.security;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.ProviderNotFoundException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.CredentialsContainer;
import org.springframework.util.Assert;

/**
 * Marketplace {@code AuthenticationManager} implementation.
 * <p>
 * Iterates an {@code Authentication} request through a list of {@code AuthenticationProvider}s.
 * {@code AuthenticationProvider} is queried if it is configured to support the
 * {@code Authentication} request. The result received from
 * {@code AuthenticationProvider#authenticate(org.springframework.security.core.Authentication)}
 * will be returned. An {@code AccountStatusException} or {@code InternalAuthenticationServiceException}
 * is thrown immediately; any other exception will continue the process. If no provider succeeds,
 * the exception chosen by the exception propagator from the collected provider exceptions is thrown.
 *
 * @see ProviderManager
 */
public final class MarketplaceProviderManager extends ProviderManager {

    private static final Logger logger = LoggerFactory.getLogger(MarketplaceProviderManager.class);

    /**
     * Kept locally because this class re-implements authenticate and needs the parent after
     * construction.
     */
    private final AuthenticationManager parent;
    /**
     * The default propagator picks the last collected provider exception when several providers
     * fail.
     */
    private AuthenticationExceptionPropagator exceptionPropagator = AuthenticationExceptionPropagator.last();
    /**
     * A no-op publisher until one is set, so authenticate can publish events without null checks.
     */
    private AuthenticationEventPublisher eventPublisher = new NullEventPublisher();

    /**
     * Constructs a {@code MarketplaceProviderManager} using the supplied providers.
     *
     * @param providers the {@code AuthenticationProvider}s to be used
     */
    public MarketplaceProviderManager(List<AuthenticationProvider> providers) {
        this(providers, null);
    }

    /**
     * Constructs a {@code MarketplaceProviderManager} using the supplied providers and parent.
     *
     * @param providers   the {@code AuthenticationProvider}s to be used
     * @param parent      a pre-existing {@code AuthenticationManager}, which could
     *                    be queried if none of the configured providers is able to
     *                    perform the authentication
     */
    public MarketplaceProviderManager(List<AuthenticationProvider> providers, AuthenticationManager parent) {
        super(providers, parent);
        this.parent = parent;
    }

    /**
     * Sets the exception propagator.
     *
     * @param exceptionPropagator the exception propagator
     */
    public void setExceptionPropagator(AuthenticationExceptionPropagator exceptionPropagator) {
        // No null check here, unlike the event publisher; a null propagator fails only when at
        // least one provider has thrown.
        this.exceptionPropagator = exceptionPropagator;
    }

    /**
     * Sets the authentication event publisher.
     *
     * @param eventPublisher   the event publisher
     */
    public void setAuthenticationEventPublisher(AuthenticationEventPublisher eventPublisher) {
        Assert.notNull(eventPublisher, "AuthenticationEventPublisher cannot be null");

        this.eventPublisher = eventPublisher;
    }

    /**
     * Attempts to authenticate the request with all of the supplied authentication providers
     * in order.
     * <p>
     * Default implementation passes the supplied authentication to authentication providers
     * in order until one of them returns a non-null result.
     *
     * @param authentication  the authentication request pending
     * @return a successful authentication object
     * @throws AuthenticationException   if authentication fails
     */
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        Class<? extends Authentication> toTest = authentication.getClass();
        AuthenticationException e = null;
        Authentication result = null;
        boolean debug = logger.isDebugEnabled();

        // Insertion order follows provider order, so the propagator sees failures in the order the
        // providers were tried.
        Map<AuthenticationProvider, AuthenticationException> exceptions = new LinkedHashMap<>(getProviders().size());

        for (AuthenticationProvider provider : getProviders()) {
            if (!provider.supports(toTest)) {
                continue;
            }

            if (debug) {
                logger.debug("Authentication attempt using " + provider.getClass().getName());
            }

            try {
                result = provider.authenticate(authentication);

                // A null result means the provider declined; the loop moves on to the next
                // supporting provider.
                if (result != null) {
                    // Request details are copied only when the result has none, so details set by
                    // a provider are kept.
                    copyDetails(authentication, result);
                    break;
                }
            } catch (AccountStatusException ex) {
                prepareException(ex, authentication);

                // Avoid polling additional providers if auth failure is due to
                // invalid account status
                throw ex;
            } catch (InternalAuthenticationServiceException ex) {
                // Internal errors stop the loop at once, so a service fault is not hidden by a
                // later provider's credential failure.
                prepareException(ex, authentication);

                throw ex;
            } catch (AuthenticationException ex) {
                e = ex;
                // Only failures from this manager's own providers are recorded here; a failure
                // from the parent sets e alone.
                exceptions.put(provider, ex);
            }
        }

        // The parent is consulted only when no local provider produced a result.
        if (result == null && parent != null) {
            // Allow the parent to try.
            try {
                result = parent.authenticate(authentication);
            } catch (ProviderNotFoundException ex) {
                // ignore as we will throw below if no other exception occurred prior to
                // calling parent and the parent may throw ProviderNotFound even though a
                // provider in the child already handled the request
            } catch (AuthenticationException ex) {
                e = ex;
            }
        }

        if (result != null) {
            // Credentials are erased before the success event is published, so listeners never see
            // them.
            if (isEraseCredentialsAfterAuthentication() && (result instanceof CredentialsContainer)) {
                ((CredentialsContainer) result).eraseCredentials();
            }

            eventPublisher.publishAuthenticationSuccess(result);
            return result;
        }

        if (e == null) {
            // Reached only when no provider supported the request and the parent was absent,
            // returned null, or threw ProviderNotFoundException.
            e = new ProviderNotFoundException(
                    this.messages.getMessage("ProviderManager.providerNotFound",
                            new Object[] {toTest.getName()},
                            "No AuthenticationProvider found for {0}")
            );
        }

        // When a local provider failed, the propagator's choice replaces e, even an exception that
        // came from the parent.
        if (!exceptions.isEmpty()) {
            e = exceptionPropagator.apply(Collections.unmodifiableMap(exceptions));
        }

        prepareException(e, authentication);

        throw e;
    }

    private void prepareException(AuthenticationException ex, Authentication auth) {
        eventPublisher.publishAuthenticationFailure(ex, auth);
    }

    private void copyDetails(Authentication source, Authentication dest) {
        if ((dest instanceof AbstractAuthenticationToken) && (dest.getDetails() == null)) {
            AbstractAuthenticationToken token = (AbstractAuthenticationToken)dest;

            token.setDetails(source.getDetails());
        }
    }

    /**
     * Null implementation of the event publisher.
     */
    private static final class NullEventPublisher implements AuthenticationEventPublisher {

            @Override
            public void publishAuthenticationFailure(AuthenticationException exception, Authentication authentication) { }

            @Override
            public void publishAuthenticationSuccess(Authentication authentication) { }

    }

}
