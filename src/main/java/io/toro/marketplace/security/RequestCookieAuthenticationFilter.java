package io.toro.marketplace.security;

import java.io.IOException;
import java.security.Principal;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.util.AntPathMatcher;

/**
 * Retrieves the "JSESSIONTOKEN" cookie from the request and extracts the {@code AccessToken} from the cookie header.
 *
 * <p>May be applied to endpoints that require minimal user-related information.
 * While reusing it for endpoints requiring Marketplace access tokens ("portal" API)
 * is not advised, membership and subscription information (downloads) are still
 * available since the user has previously logged in via login endpoint.
 * Authentication token of type {@code MarketplaceAuthenticationToken} is kept in the security context.
 *
 * @see AbstractPreAuthenticatedProcessingFilter
 */
public final class RequestCookieAuthenticationFilter extends AbstractPreAuthenticatedProcessingFilter {

    /**
     * The filter, the success handler and the logout and failure handlers all read or remove the
     * access token under this cookie.
     */
    static final String COOKIE_NAME = "JSESSIONTOKEN";
    /**
     * Seven days expressed in seconds: 7 × 86400 = 604800.
     */
    static final long COOKIE_MAX_AGE = TimeUnit.SECONDS.convert(7, TimeUnit.DAYS);
    static final String COOKIE_PATH = "/";

    private final AntPathMatcher pathMatcher = new AntPathMatcher();
    /**
     * Empty by default, so every request is pre-authenticated until patterns are set.
     */
    private String[] excludePatterns = new String[0];

    /**
     * Sets the URL patterns excluded from pre-authentication.
     *
     * @param excludePatterns   an array of URLs that do not require pre-authentication
     */
    public void setExcludePatterns(String[] excludePatterns) {
        this.excludePatterns = excludePatterns;
    }

    /**
     * Delegates to {@link #shouldSkip(HttpServletRequest)} to decide whether or not to apply authentication
     * logic to the given request.
     *
     * @param request     the request received
     * @param response    the response to be sent
     * @param chain       the filter chain to delegate to
     * @throws IOException        if an I/O error occurs during the processing of the request
     * @throws ServletException   if the processing fails in another way
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The cast assumes an HTTP request; any other ServletRequest throws ClassCastException.
        if (!shouldSkip(HttpServletRequest.class.cast(request))) {
            super.doFilter(request, response, chain);
        }
        else {
            // Excluded paths bypass pre-authentication entirely but still continue down the chain.
            chain.doFilter(request, response);
        }
    }

    /**
     * Returns the principal from the access token cookie in the request.
     * <p>If the request <i>already</i> has a marketplace authentication token (the Principal type is
     * MarketplaceAuthenticationToken) OR the security context already has a marketplace authentication token,
     * use its principal.
     *
     * @param request   the HTTP request
     * @return the principal if the token exists, and null otherwise
     */
    @Override
    protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
        Principal principal = request.getUserPrincipal();

        // An existing principal or context token takes priority, so the cookie is read only when
        // the request is not yet authenticated.
        if (principal instanceof MarketplaceAuthenticationToken) {
            return MarketplaceAuthenticationToken.class.cast(principal).getPrincipal();
        }

        Optional<MarketplaceAuthenticationToken> token = Tokens.getMarketplaceToken();

        if (token.isPresent()) {
            return token.get().getPrincipal();
        }

        Optional<String> accessToken = Cookies.getAccessToken(request);

        // Null tells the parent filter that no pre-authentication is possible, and the request
        // continues unauthenticated.
        return accessToken.orElse(null);
    }

    /**
     * Null implementation of method; pre-authenticated credentials are the principals.
     *
     * @param request  the HTTP request
     * @return null
     */
    @Override
    protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
        // Returning null here makes the access token principal serve as the sole proof of
        // identity.
        return null;
    }

    @Override
    protected void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, AuthenticationException failed) throws IOException, ServletException {
        // Only a rejected token clears the cookie; other failures leave it in place for a later
        // retry.
        if (failed instanceof BadCredentialsException) {
           Cookies.removeAccessToken(request, response);
        }

        super.unsuccessfulAuthentication(request, response, failed);
    }

    private boolean shouldSkip(HttpServletRequest request) {
        for (String pattern : excludePatterns) {
            // Matched against the full request URI, so patterns must include any context path.
            if (pathMatcher.match(pattern, request.getRequestURI())) {
                return true;
            }
        }

        return false;
    }

}
