package io.toro.marketplace.security;

import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * Serves both username lookups and pre-authenticated token lookups. Both overrides narrow Spring's
 * UserDetails return type to MarketplaceAccount, so callers need no cast.
 */
public interface MarketplaceAccountService
    extends UserDetailsService, AuthenticationUserDetailsService<PreAuthenticatedAuthenticationToken>
{
    /**
     * Saves the provided MarketplaceAccount
     *
     * @param account the MarketplaceAccount to save
     *
     * @return the saved MarketplaceAccount
     */
    MarketplaceAccount saveUser(MarketplaceAccount account);

    /**
     * Looks up the MarketplaceAccount with the provided username.
     *
     * @param username the username to find
     *
     * @return the matching {@link MarketplaceAccount}
     *
     * @throws UsernameNotFoundException if no MarketplaceAccount could be found matching the username
     */
    @Override
    MarketplaceAccount loadUserByUsername(String username) throws UsernameNotFoundException;

    /**
     * Looks up the user described in the token.
     *
     * @param token the pre-authenticated token describing the user
     *
     * @return the matching {@link MarketplaceAccount}
     *
     * @throws UsernameNotFoundException when no match is found
     */
    @Override
    MarketplaceAccount loadUserDetails(PreAuthenticatedAuthenticationToken token) throws UsernameNotFoundException;

    /**
     * Attempts to delete the reference to the provided access token.
     *
     * @param accessToken the access token to use
     *
     * @return true if an access token was deleted
     */
    boolean deleteAccessToken(String accessToken);
}
