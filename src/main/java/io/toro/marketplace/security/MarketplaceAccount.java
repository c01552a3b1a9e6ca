/*
 * Extends UserDetails with mutable OAuth tokens, an expiry in epoch milliseconds and marketplace
 * member details, plus helpers to load a token and wrap an account read-only.
 */
package io.toro.marketplace.security;

import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.member.Member;

import java.util.concurrent.TimeUnit;

import org.springframework.security.core.userdetails.UserDetails;

public interface MarketplaceAccount extends UserDetails
{
    void setPassword(String encryptedPassword);

    void setExpiryDate(long expiryDate);

    long getExpiryDate();

    void setAccessToken(String accessToken);

    String getAccessToken();

    void setRefreshToken(String refreshToken);

    String getRefreshToken();

    void setDetails(Member details);

    Member getDetails();

    default void setOAuthToken(OAuthToken token)
    {
        final long now = System.currentTimeMillis();
        // expiresIn is in seconds, so 3600 becomes 3,600,000 ms added to the current time.
        final long future = TimeUnit.MILLISECONDS.convert(token.expiresIn(), TimeUnit.SECONDS);
        setExpiryDate(now + future);
        setAccessToken(token.accessToken());
        setRefreshToken(token.refreshToken());
    }

    static MarketplaceAccount unmodifiableAccount(MarketplaceAccount account)
    {
        // An already wrapped account is returned as is, so wrapping never nests.
        if (account instanceof UnmodifableMarketplaceAccount) {return account;}
        return new UnmodifableMarketplaceAccount(account);
    }
}
