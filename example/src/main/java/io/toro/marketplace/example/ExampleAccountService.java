/*
 * Serves the account lookups of both sign-in paths from two concurrent maps. Password sign-in
 * finds accounts by username and cookie sign-in finds them by access token. A miss in either map
 * throws UsernameNotFoundException.
 */
package io.toro.marketplace.example;

import io.toro.marketplace.security.MarketplaceAccount;
import io.toro.marketplace.security.MarketplaceAccountService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * Keeps the accounts in memory, by username and by access token.
 */
final class ExampleAccountService implements MarketplaceAccountService
{
    private final Map<String, MarketplaceAccount> byUsername = new ConcurrentHashMap<>();
    private final Map<String, MarketplaceAccount> byAccessToken = new ConcurrentHashMap<>();

    @Override
    public MarketplaceAccount saveUser(MarketplaceAccount account)
    {
        // ConcurrentHashMap rejects null keys, so the account must already carry a username and an
        // access token when saved. A later save under the same key replaces the earlier entry.
        byUsername.put(account.getUsername(), account);
        byAccessToken.put(account.getAccessToken(), account);
        return account;
    }

    @Override
    public MarketplaceAccount loadUserByUsername(String username)
    {
        return find(byUsername, username);
    }

    @Override
    public MarketplaceAccount loadUserDetails(PreAuthenticatedAuthenticationToken token)
    {
        // The pre-authenticated principal is looked up as an access token; String.valueOf turns a
        // null principal into the text "null", which simply misses.
        return find(byAccessToken, String.valueOf(token.getPrincipal()));
    }

    @Override
    public boolean deleteAccessToken(String accessToken) {return byAccessToken.remove(accessToken) != null;}

    private static MarketplaceAccount find(Map<String, MarketplaceAccount> accounts, String key)
    {
        final MarketplaceAccount account = accounts.get(key);
        if (account == null) {throw new UsernameNotFoundException("No account found");}
        return account;
    }
}
