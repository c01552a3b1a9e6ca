/*
 * Authenticates a username and password by logging in to the marketplace, keeping the resulting
 * API factory under its OAuth token, and building the account through the base class with a
 * locally encoded password. Failures are mapped to one of three Spring Security exceptions by
 * walking the cause chain.
 */
package io.toro.marketplace.security;

import io.toro.marketplace.core.ApiAuthenticationException;
import io.toro.marketplace.core.MarketplaceApiFactory;
import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.member.Member;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.function.Function;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.Assert;

public final class MarketplacePasswordAuthenticationProvider extends MarketplaceAuthenticationProvider
{

    /**
     * Defaults to Spring's delegating encoder, which prefixes each hash with its algorithm id;
     * setPasswordEncoder replaces it.
     */
    private PasswordEncoder passwordEncoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();

    public MarketplacePasswordAuthenticationProvider(SessionAwareMarketplaceApiFactoryProvider apiProvider,
                                                     MarketplaceAccountService userDetailsService,
                                                     Function<Member, MarketplaceAccount> marketplaceUserFunction)
    {
        super(apiProvider, userDetailsService, marketplaceUserFunction);
    }

    @Override
    public Authentication authenticate(Authentication authRequest) throws AuthenticationException
    {
        // A wrong token type fails here with IllegalArgumentException, outside the try below, so
        // it isn't turned into an authentication exception.
        Assert.isInstanceOf(UsernamePasswordAuthenticationToken.class, authRequest,
            "Only UsernamePasswordAuthenticationToken is supported");

        // A missing principal or credentials are replaced by the literal NONE_PROVIDED instead of
        // passing null to the API factory.
        final String username = authRequest.getPrincipal() == null ? "NONE_PROVIDED" : authRequest.getName();
        final String password = authRequest.getCredentials() == null ? "NONE_PROVIDED" : (String) authRequest.getCredentials();
        try {
            final MarketplaceApiFactory factory = apiProvider.get(username, password);
            final OAuthToken token = factory.getOAuthApi().login();
            Assert.notNull(token, "Expecting OAuthApi to return an OAuthToken");
            // The factory is stored for this token only if none is already stored for it.
            apiProvider.putIfAbsent(token, factory);

            final String encodedPassword = passwordEncoder.encode(password);

            MarketplaceAccount user = saveMarketplaceAccount(factory.getMemberApi(), token, username, encodedPassword);
            return createSuccessAuthentication(authRequest, user, token);
        }
        catch (Exception e) {

            /* Report connection problems as a service failure rather than bad credentials,
             * and a revoked access as an invalid license */

            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                // Each cause is tested from the outermost inward and the first match decides, so
                // an outer connection error wins over a revoked-access error nested beneath it.
                if (cause instanceof ConnectException || cause instanceof UnknownHostException) {
                    throw new AuthenticationServiceException(cause.getMessage());
                }

                if (cause instanceof ApiAuthenticationException && cause.getMessage().contains("revoke")) {
                    throw new InvalidLicenseException(cause.getMessage());
                }
            }

            // Everything else, including a null token from login, surfaces as
            // BadCredentialsException with the original message.
            throw new BadCredentialsException(e.getMessage());
        }
    }

    @Override
    public boolean supports(Class<?> authentication)
    {
        // Subclasses of UsernamePasswordAuthenticationToken are accepted too.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    public void setPasswordEncoder(PasswordEncoder passwordEncoder)
    {
        this.passwordEncoder = passwordEncoder;
    }
}
