/*
 * Authentication result for a marketplace login, holding the account as principal and the OAuth
 * token as credentials, returned from getPrincipal and getCredentials as those marketplace types.
 */
package io.toro.marketplace.security;

import com.google.common.base.Preconditions;

import io.toro.marketplace.core.auth.OAuthToken;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public final class MarketplaceAuthenticationToken extends AbstractAuthenticationToken
{
    private static final long serialVersionUID = -2042537597703682115L;
    private final MarketplaceAccount principal;
    private final OAuthToken credentials;

    public MarketplaceAuthenticationToken(MarketplaceAccount account,
                                          OAuthToken refreshToken,
                                          final Collection<? extends GrantedAuthority> authorities)
    {
        super(authorities);
        this.principal = Preconditions.checkNotNull(account, "null account");
        this.credentials = Preconditions.checkNotNull(refreshToken, "null credentials");
        // Calls the superclass directly because the override below refuses true, so this
        // constructor is the only way to mark the token authenticated.
        super.setAuthenticated(true);
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException
    {
        // Marking the token untrusted stays allowed, so it can still be downgraded after
        // construction.
        if (isAuthenticated) {
            throw new IllegalArgumentException(
                "Cannot set this token to trusted - use constructor which takes a GrantedAuthority list instead and set details ONCE");
        }
        super.setAuthenticated(false);
    }

    @Override
    public MarketplaceAccount getPrincipal() {return this.principal;}

    @Override
    public OAuthToken getCredentials() {return this.credentials;}
}
