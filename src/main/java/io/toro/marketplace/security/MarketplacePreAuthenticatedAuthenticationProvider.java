package io.toro.marketplace.security;

import io.toro.marketplace.core.MarketplaceApiFactory;
import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.member.Member;

import java.util.function.Function;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.Assert;

/**
 * Retrieves a reusable access token from the DB and
 * renews and saves a new access token if deemed expired.
 * <p>
 * Relies on a form of pre-authentication (e.g. access token retrieved from request cookie).
 *
 * @see MarketplaceAuthenticationProvider
 */
public final class MarketplacePreAuthenticatedAuthenticationProvider extends MarketplaceAuthenticationProvider {

    /**
     * Creates an instance of the class.
     *
     * @param apiProvider               the api factory provider
     * @param userDetailsService        the user details service that retrieves the access token
     * @param marketplaceUserFunction   the function that converts a Marketplace Member to a Marketplace Account
     */
    public MarketplacePreAuthenticatedAuthenticationProvider(SessionAwareMarketplaceApiFactoryProvider apiProvider,
                                                             MarketplaceAccountService userDetailsService,
                                                             Function<Member, MarketplaceAccount> marketplaceUserFunction) {
        super(apiProvider, userDetailsService, marketplaceUserFunction);
    }

    /**
     * Retrieves the access token if non-expired, and uses it to retrieve and save the Marketplace Member.
     *
     * @param authentication   {@code PreAuthenticatedAuthenticationToken} instance
     * @return a {@code MarketplaceAuthenticationToken} instance
     * @throws AuthenticationException   if authentication is not successful
     */
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // A non-matching token fails here with IllegalArgumentException rather than an
        // AuthenticationException, so the manager does not collect it as a provider failure.
        Assert.isInstanceOf(PreAuthenticatedAuthenticationToken.class, authentication, "Only PreAuthenticatedAuthenticationToken is supported");

        PreAuthenticatedAuthenticationToken authRequest = PreAuthenticatedAuthenticationToken.class.cast(authentication);

        MarketplaceAccount user = userDetailsService.loadUserDetails(authRequest);

        // Runs before the try block, so whatever checkExpiry throws reaches the caller unwrapped
        // instead of becoming BadCredentialsException.
        checkExpiry(user);

        try {
            // The factory is keyed by the stored refresh token, so a renewed login reuses the
            // client bound to that member's session.
            MarketplaceApiFactory factory = apiProvider.get(user.getRefreshToken());
            OAuthToken token = factory.getOAuthApi().login();
            Assert.notNull(token, "Expecting OAuthApi to return an OAuthToken");

            // Only the first factory stored for this token is kept; a later call with an equal
            // token leaves the existing entry in place.
            apiProvider.putIfAbsent(token, factory);
            // The member is re-read with the fresh token and the account saved again, so the
            // returned principal reflects the renewed credentials.
            user = saveMarketplaceAccount(factory.getMemberApi(), token, user.getUsername());

            return createSuccessAuthentication(authRequest, user, token);
        } catch (Exception e) {
            // Every failure in the renewal path, including the null-token assertion, is turned
            // into BadCredentialsException; the request cookie filter reacts to that type by
            // removing the access token cookie.
            throw new BadCredentialsException(e.getMessage());
        }
    }

    /**
     * Determines whether the {@code Authentication} instance is supported by this provider.
     *
     * @param authentication   class type of the {@code Authentication} instance
     * @return {@code true} if the {@code Authentication} instance is supported
     */
    @Override
    public boolean supports(Class<?> authentication) {
        // Subclasses of PreAuthenticatedAuthenticationToken are accepted too, matching the
        // instanceof check in authenticate.
        return PreAuthenticatedAuthenticationToken.class.isAssignableFrom(authentication);
    }

}
