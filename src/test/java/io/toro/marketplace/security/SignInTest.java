/*
 * Exercises sign-in over a TestMarketplace. Password sign-in goes through the provider manager,
 * and its failures are shown being thrown, published and logged. The cookie filter is checked on
 * excluded paths and against expiry dates. The tests also show how MarketplaceProviderManager
 * chooses which provider's exception to throw. The helpers build a password request and a cookie
 * filter set up as in the example application, and Failing is a provider that always throws the
 * exception it holds.
 */
package io.toro.marketplace.security;

import static io.toro.marketplace.security.TestMarketplace.EMAIL;
import static io.toro.marketplace.security.TestMarketplace.PASSWORD;
import static io.toro.marketplace.security.TestMarketplace.cookieRequest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.toro.licensing.exception.ServerCallbackFailure;

import io.toro.marketplace.core.member.Member;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;

class SignInTest
{
    private final TestMarketplace marketplace = new TestMarketplace();

    @AfterEach
    void clearContext()
    {
        // Filter and manager calls leave authentication in the thread-local context, so the
        // context is cleared after each test.
        SecurityContextHolder.clearContext();
    }

    @Test
    void passwordSignInAnswersTheAccountAndSavesTheMemberFetchedFromTheMarketplace() throws Exception
    {
        // The answer must be a MarketplaceAuthenticationToken whose principal is the saved
        // account.
        final Authentication result = marketplace.manager.authenticate(new UsernamePasswordAuthenticationToken(EMAIL, PASSWORD));

        final MarketplaceAccount account = assertInstanceOf(MarketplaceAuthenticationToken.class, result).getPrincipal();
        assertEquals(EMAIL, account.getUsername());
        // The account holds the password encoded; the delegating encoder reads the encoding id
        // prefix and must match the plain password against it.
        assertNotEquals(PASSWORD, account.getPassword());
        assertTrue(PasswordEncoderFactories.createDelegatingPasswordEncoder().matches(PASSWORD, account.getPassword()));
        // Waits up to five seconds for the save, so the test does not rely on the save finishing
        // before authenticate returns.
        final Member saved = marketplace.saved.poll(5, TimeUnit.SECONDS);
        assertNotNull(saved, "account not saved");
        assertNotEquals(-696891L, saved.id());
        // The email and the count of 2 match what the TestMarketplace constructor gave this member
        // in the marketplace.
        assertEquals(EMAIL, saved.email());
        assertEquals(2, saved.newActivitiesCount());
    }

    @Test
    void passwordSignInFailures()
    {
        assertThrows(BadCredentialsException.class, () -> signIn("wrong"));

        final ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(MarketplaceAuthenticationFailureListener.class)).addAppender(log);
        // A context holding only the failure listener receives whatever the publisher sends.
        try (var context = new AnnotationConfigApplicationContext(MarketplaceAuthenticationFailureListener.class)) {
            final DefaultAuthenticationEventPublisher publisher = new DefaultAuthenticationEventPublisher(context);
            // Uses the same mapping as the example application, so an InvalidLicenseException is
            // published as its Event.
            publisher.setAdditionalExceptionMappings(Map.of(InvalidLicenseException.class, InvalidLicenseException.Event.class));
            marketplace.manager.setAuthenticationEventPublisher(publisher);

            // Once the product is revoked, the sign-in fails as an invalid license, and the
            // listener must log an event whose throwable is a ServerCallbackFailure.
            marketplace.marketplace.revoke(marketplace.product.name());
            assertThrows(InvalidLicenseException.class, () -> signIn(PASSWORD));
            assertTrue(log.list.stream().anyMatch(event -> event.getThrowableProxy() != null
                && event.getThrowableProxy().getClassName().equals(ServerCallbackFailure.class.getName())));

            // With the marketplace stopped, the sign-in fails as a service error instead of bad
            // credentials.
            marketplace.marketplace.stop();
            assertThrows(AuthenticationServiceException.class, () -> signIn(PASSWORD));
        }
    }

    @Test
    void cookieSignInAuthenticatesTheAccountOfTheCookieOutsideExcludedPaths() throws Exception
    {
        final String accessToken = marketplace.signIn().getCredentials().accessToken();
        final RequestCookieAuthenticationFilter filter = cookieFilter();

        final MockFilterChain chain = new MockFilterChain();
        // /login is excluded, so the filter passes the request on without authenticating it.
        filter.doFilter(cookieRequest("/login", accessToken), new MockHttpServletResponse(), chain);
        // MockFilterChain records a request only if the filter passed it on.
        assertNotNull(chain.getRequest());
        assertTrue(Tokens.getMarketplaceToken().isEmpty());

        // Outside the excluded path, the cookie's token authenticates the saved account.
        filter.doFilter(cookieRequest("/me", accessToken), new MockHttpServletResponse(), new MockFilterChain());
        assertEquals(EMAIL, Tokens.getMarketplaceToken().orElseThrow().getPrincipal().getUsername());
    }

    @Test
    void cookieSignInRejectsExpiredAndFarOffExpiryDatesAndClearsTheCookie() throws Exception
    {
        final String accessToken = marketplace.signIn().getCredentials().accessToken();
        final RequestCookieAuthenticationFilter filter = cookieFilter();
        final long now = System.currentTimeMillis();

        // An expiry already passed and one three days ahead must both be refused.
        for (long expiryDate : new long[] {now - 1000, now + TimeUnit.DAYS.toMillis(3)}) {
            // Changes the stored account itself, which is the object loaded by token when the
            // filter authenticates.
            marketplace.accounts.get(accessToken).setExpiryDate(expiryDate);
            final MockHttpServletResponse response = new MockHttpServletResponse();

            filter.doFilter(cookieRequest("/me", accessToken), response, new MockFilterChain());

            // Only a BadCredentialsException clears the cookie
            assertEquals(0, response.getCookie("JSESSIONTOKEN").getMaxAge());
            assertTrue(Tokens.getMarketplaceToken().isEmpty());
        }
    }

    @Test
    void providerManagerPropagatesTheChosenExceptionAndStopsAtAccountStatus()
    {
        final BadCredentialsException first = new BadCredentialsException("first");
        final AuthenticationServiceException last = new AuthenticationServiceException("last");
        final LockedException locked = new LockedException("locked");
        final Authentication request = new UsernamePasswordAuthenticationToken(EMAIL, PASSWORD);
        // Both providers throw, so the manager must pick which exception to report.
        final MarketplaceProviderManager manager = new MarketplaceProviderManager(List.of(new Failing(first), new Failing(last)));

        // With the default propagator, the last provider's exception is thrown.
        assertSame(last, assertThrows(AuthenticationException.class, () -> manager.authenticate(request)));
        manager.setExceptionPropagator(AuthenticationExceptionPropagator.first());
        assertSame(first, assertThrows(AuthenticationException.class, () -> manager.authenticate(request)));

        final MarketplaceProviderManager stopping = new MarketplaceProviderManager(List.of(new Failing(locked), new Failing(last)));
        // A LockedException from the first provider is thrown as it is, without the second
        // provider's exception replacing it.
        assertSame(locked, assertThrows(AuthenticationException.class, () -> stopping.authenticate(request)));
    }

    private void signIn(String password)
    {
        marketplace.manager.authenticate(new UsernamePasswordAuthenticationToken(EMAIL, password));
    }

    private RequestCookieAuthenticationFilter cookieFilter()
    {
        final RequestCookieAuthenticationFilter filter = new RequestCookieAuthenticationFilter();
        filter.setAuthenticationManager(marketplace.manager);
        filter.setExcludePatterns(new String[] {"/login"});
        // afterPropertiesSet is called by hand, as a Spring container would call it for a bean,
        // before the filter is used.
        filter.afterPropertiesSet();
        return filter;
    }

    private record Failing(AuthenticationException exception) implements AuthenticationProvider
    {
        @Override
        public Authentication authenticate(Authentication authentication) {throw exception;}

        @Override
        public boolean supports(Class<?> authentication) {return true;}
    }
}
