/*
 * Drives the three token handlers directly with mock servlet objects. A TestMarketplace serves
 * both as the marketplace and as the account store. The failure and logout tests first sign in to
 * get a real stored access token. They then check that the cookie is expired, the stored token
 * removed and the redirect made, and on logout that the marketplace sign-in has ended.
 * cookieDomain writes a cookie for a given server name to check how the domain is chosen.
 */
package io.toro.marketplace.security;

import static io.toro.marketplace.security.TestMarketplace.cookieRequest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.marketplace.core.ApiAuthenticationException;
import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.member.Member;

import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.BadCredentialsException;

class HandlersTest
{
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh marketplace and
     * response.
     */
    private final TestMarketplace marketplace = new TestMarketplace();
    private final MockHttpServletResponse response = new MockHttpServletResponse();

    @Test
    void successHandlerWritesTheAccessTokenCookieAndRedirects() throws Exception
    {
        final MarketplaceAccount account = new TestMarketplace.Account(Member.builder().email(TestMarketplace.EMAIL).build());
        // The account itself carries no token here, so the cookie value can only come from this
        // OAuthToken, which is passed as the credentials.
        final OAuthToken token = new OAuthToken("access", "refresh", 3600);

        new TokenPersistingAuthenticationSuccessHandler().onAuthenticationSuccess(new MockHttpServletRequest(), response,
            new MarketplaceAuthenticationToken(account, token, List.of()));

        final Cookie cookie = response.getCookie("JSESSIONTOKEN");
        assertEquals("YWNjZXNz", cookie.getValue());
        // Max age is in seconds; with the mock request's default server name, no domain is set.
        assertEquals(604800, cookie.getMaxAge());
        assertTrue(cookie.isHttpOnly());
        assertNull(cookie.getDomain());
        assertEquals("/", response.getRedirectedUrl());
    }

    @Test
    void cookieDomainFollowsTheServerName()
    {
        // A host name yields its parent domain with a leading dot, so the cookie is sent to every
        // example.com host. An IP address is kept as it stands.
        assertEquals(".example.com", cookieDomain("app.example.com"));
        assertEquals("127.0.0.1", cookieDomain("127.0.0.1"));
    }

    @Test
    void failureHandlerRemovesTheCookieAndTheStoredTokenAndRedirects() throws Exception
    {
        // signIn waits until the account is saved, so the token is already in marketplace.accounts
        // when the handler runs, and the assertFalse below shows it was removed.
        final String accessToken = marketplace.signIn().getCredentials().accessToken();

        new TokenRemovingAuthenticationFailureHandler("/login?error", marketplace)
            .onAuthenticationFailure(cookieRequest("/login", accessToken), response, new BadCredentialsException("bad"));

        // A max age of zero tells the browser to delete the cookie at once.
        assertEquals(0, response.getCookie("JSESSIONTOKEN").getMaxAge());
        assertFalse(marketplace.accounts.containsKey(accessToken));
        assertEquals("/login?error", response.getRedirectedUrl());
    }

    @Test
    void logoutHandlerEndsTheMarketplaceSignIn() throws Exception
    {
        final MarketplaceAuthenticationToken signedIn = marketplace.signIn();
        final String accessToken = signedIn.getCredentials().accessToken();

        new TokenExpiringLogoutSuccessHandler(marketplace.apiProvider, marketplace)
            .onLogoutSuccess(cookieRequest("/logout", accessToken), response, signedIn);

        assertEquals(0, response.getCookie("JSESSIONTOKEN").getMaxAge());
        // The in-memory marketplace now refuses the token, so logout ended the sign-in at the
        // marketplace as well as locally.
        assertThrows(ApiAuthenticationException.class, () -> marketplace.marketplace.me(accessToken));
        assertFalse(marketplace.accounts.containsKey(accessToken));
        assertEquals("/", response.getRedirectedUrl());
    }

    private static String cookieDomain(String serverName)
    {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServerName(serverName);
        request.setRemoteAddr("127.0.0.2");
        final MockHttpServletResponse response = new MockHttpServletResponse();
        // Calls the cookie writer directly so that only its domain rule is exercised.
        Cookies.addAccessToken("access", request, response);
        return response.getCookie("JSESSIONTOKEN").getDomain();
    }
}
