/*
 * Checks that the unmodifiable view reads every value from the account it wraps, answers itself
 * when wrapped again, and throws on each setter tried, while the wrapped account keeps its values.
 */
package io.toro.marketplace.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.member.Member;

import org.junit.jupiter.api.Test;

class MarketplaceAccountTest
{
    @Test
    void unmodifiableAccountAnswersFromTheAccountAndRefusesChanges()
    {
        final MarketplaceAccount account = new TestMarketplace.Account(Member.builder().email(TestMarketplace.EMAIL).build());
        // setOAuthToken is not overridden by either Account or the view, so it reaches the account
        // through its setters; on the view those setters throw, which the first assertThrows below
        // relies on.
        account.setOAuthToken(new OAuthToken("access", "refresh", 3600));
        final MarketplaceAccount view = MarketplaceAccount.unmodifiableAccount(account);

        assertEquals(TestMarketplace.EMAIL, view.getUsername());
        assertEquals("access", view.getAccessToken());
        assertEquals("refresh", view.getRefreshToken());
        assertEquals(account.getExpiryDate(), view.getExpiryDate());
        assertSame(account.getDetails(), view.getDetails());
        assertSame(view, MarketplaceAccount.unmodifiableAccount(view));

        assertThrows(UnsupportedOperationException.class, () -> view.setOAuthToken(new OAuthToken("other", "other", 60)));
        assertThrows(UnsupportedOperationException.class, () -> view.setDetails(null));
        assertThrows(UnsupportedOperationException.class, () -> view.setPassword("other"));
        // The refused change left the wrapped account's token as it was.
        assertEquals("access", account.getAccessToken());
    }
}
