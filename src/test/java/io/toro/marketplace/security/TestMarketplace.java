/*
 * Joins the marketplace, product, session-aware API provider and provider manager the way
 * ExampleApplication does. It also acts as the account service, so tests can inspect what was
 * saved. Accounts are kept only by access token. saveUser also queues each account's details so
 * that a test can wait for the save. Each instance starts with one member, EMAIL, with counts 2
 * and 3.
 */
package io.toro.marketplace.security;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.toro.marketplace.core.InMemoryMarketplace;
import io.toro.marketplace.core.member.Member;
import io.toro.marketplace.core.product.Product;

import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * The library's sign-in parts joined as a web application joins them, over the stand-in marketplace,
 * with the caller's account service kept in memory.
 */
final class TestMarketplace implements MarketplaceAccountService
{
    static final String EMAIL = "ann@example.com";
    static final String PASSWORD = "secret";

    final InMemoryMarketplace marketplace = new InMemoryMarketplace();
    final Product product = new Product("security-tests", marketplace);
    /**
     * The supplier always answers this instance's product.
     */
    final SessionAwareMarketplaceApiFactoryProvider apiProvider = new SessionAwareMarketplaceApiFactoryProvider(() -> product);
    /** The saved accounts by their access token. */
    final Map<String, MarketplaceAccount> accounts = new ConcurrentHashMap<>();
    /** The details of each account as it was saved. */
    final BlockingQueue<Member> saved = new LinkedBlockingQueue<>();
    /**
     * Field initializers run in order, so apiProvider and both maps are already set when this is
     * handed to the providers, before the constructor body runs.
     */
    final MarketplaceProviderManager manager = new MarketplaceProviderManager(List.of(
        new MarketplacePasswordAuthenticationProvider(apiProvider, this, Account::new),
        new MarketplacePreAuthenticatedAuthenticationProvider(apiProvider, this, Account::new)));

    TestMarketplace()
    {
        marketplace.addMember(EMAIL, PASSWORD, 2, 3);
    }

    /**
     * Signs in with the password and waits for the account to be saved.
     */
    MarketplaceAuthenticationToken signIn() throws InterruptedException
    {
        // The cast holds because the password provider answers a MarketplaceAuthenticationToken,
        // as SignInTest checks.
        final MarketplaceAuthenticationToken token = (MarketplaceAuthenticationToken) manager.authenticate(
            new UsernamePasswordAuthenticationToken(EMAIL, PASSWORD));
        // Taking one entry per sign-in keeps the queue ready for the next signIn; if nothing
        // arrives in five seconds, the calling test fails.
        assertNotNull(saved.poll(5, TimeUnit.SECONDS), "account not saved");
        return token;
    }

    static MockHttpServletRequest cookieRequest(String uri, String accessToken)
    {
        final MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        // The cookie carries the token Base64-encoded from its bytes in the platform default
        // charset.
        request.setCookies(new Cookie("JSESSIONTOKEN", Base64.getEncoder().encodeToString(accessToken.getBytes())));
        return request;
    }

    @Override
    public MarketplaceAccount saveUser(MarketplaceAccount account)
    {
        // Keyed only by access token, so a second save with a new token leaves the old entry in
        // place; ConcurrentHashMap rejects a null token.
        accounts.put(account.getAccessToken(), account);
        // LinkedBlockingQueue rejects null, so saving an account without details throws
        // NullPointerException here.
        saved.add(account.getDetails());
        return account;
    }

    @Override
    public MarketplaceAccount loadUserByUsername(String username)
    {
        // Scans every account; if several carry the same username, whichever the map yields first
        // is returned, in no set order.
        return accounts.values().stream().filter(account -> account.getUsername().equals(username)).findFirst()
            .orElseThrow(() -> new UsernameNotFoundException(username));
    }

    @Override
    public MarketplaceAccount loadUserDetails(PreAuthenticatedAuthenticationToken token)
    {
        final MarketplaceAccount account = accounts.get(String.valueOf(token.getPrincipal()));
        if (account == null) {throw new UsernameNotFoundException("Unknown access token");}
        return account;
    }

    @Override
    public boolean deleteAccessToken(String accessToken) {return accounts.remove(accessToken) != null;}

    /**
     * Matches the example application's account, except for the ROLE_USER authority and the
     * details field, which is not transient and so is serialized with the account.
     */
    static final class Account implements MarketplaceAccount
    {
        private final String username;
        private String password;
        private long expiryDate;
        private String accessToken;
        private String refreshToken;
        private Member details;

        Account(Member member)
        {
            this.username = member.email();
            this.details = member;
        }

        @Override
        public void setPassword(String encryptedPassword) {this.password = encryptedPassword;}

        @Override
        public void setExpiryDate(long expiryDate) {this.expiryDate = expiryDate;}

        @Override
        public long getExpiryDate() {return expiryDate;}

        @Override
        public void setAccessToken(String accessToken) {this.accessToken = accessToken;}

        @Override
        public String getAccessToken() {return accessToken;}

        @Override
        public void setRefreshToken(String refreshToken) {this.refreshToken = refreshToken;}

        @Override
        public String getRefreshToken() {return refreshToken;}

        @Override
        public void setDetails(Member details) {this.details = details;}

        @Override
        public Member getDetails() {return details;}

        @Override
        public Collection<? extends GrantedAuthority> getAuthorities() {return List.of(new SimpleGrantedAuthority("ROLE_USER"));}

        @Override
        public String getPassword() {return password;}

        @Override
        public String getUsername() {return username;}

        @Override
        public boolean isAccountNonExpired() {return true;}

        @Override
        public boolean isAccountNonLocked() {return true;}

        @Override
        public boolean isCredentialsNonExpired() {return true;}

        @Override
        public boolean isEnabled() {return true;}
    }
}
