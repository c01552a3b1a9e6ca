package io.toro.marketplace.security;

import com.google.common.base.Preconditions;

import io.toro.marketplace.core.MarketplaceApiFactory;
import io.toro.marketplace.core.auth.OAuthToken;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

/**
 * Disables an existing access token upon logout and removes the access token cookie.
 *
 * @see SimpleUrlLogoutSuccessHandler
 */
public final class TokenExpiringLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler {

    private final SessionAwareMarketplaceApiFactoryProvider apiFactoryProvider;
    private final MarketplaceAccountService accountService;

    /**
     * Creates an instance of the {@code TokenExpiringLogoutSuccessHandler}.
     *
     * @param apiFactoryProvider  the API factory provider
     * @param accountService      the Marketplace account service
     */
    public TokenExpiringLogoutSuccessHandler(SessionAwareMarketplaceApiFactoryProvider apiFactoryProvider,
                                             MarketplaceAccountService accountService) {
        this.apiFactoryProvider = Preconditions.checkNotNull(apiFactoryProvider, "null MarketplaceApiFactoryProvider");
        this.accountService = Preconditions.checkNotNull(accountService, "null MarketplaceAccountService");
    }

    /**
     * Logout hook for expiring active access tokens.
     *
     * @param request          the HTTP request
     * @param response         the HTTP response
     * @param authentication   the authentication UserDetails
     * @throws IOException        if an I/O error occurs during the processing of the request
     * @throws ServletException   if the processing fails in another way
     */
    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // The cookie is cleared first, so it is removed even if the remote logout below throws.
        Cookies.removeAccessToken(request, response);

        if (authentication instanceof MarketplaceAuthenticationToken) {
            MarketplaceAuthenticationToken mat = MarketplaceAuthenticationToken.class.cast(authentication);
            OAuthToken credentials = mat.getCredentials();
            MarketplaceApiFactory factory = apiFactoryProvider.get(credentials.refreshToken());
            // The remote session is ended before the stored token is deleted; if logout throws,
            // the stored token remains.
            factory.getOAuthApi().logout(credentials.accessToken());
            accountService.deleteAccessToken(credentials.accessToken());
        }

        // The redirect happens last, after the cookie and the token have been handled.
        super.onLogoutSuccess(request, response, authentication);
    }

}
