package io.toro.marketplace.security;

import io.toro.marketplace.core.auth.OAuthToken;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

/**
 * Saves the access token (the information used by the Spring Security layer to
 * identify the authenticated principal) to a cookie.
 *
 *  @see SavedRequestAwareAuthenticationSuccessHandler
 */
public class TokenPersistingAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    /**
     * Adds the access token cookie to the response.
     *
     * @param request          the HTTP request
     * @param response         the HTTP response
     * @param authentication   the Authentication object
     * @throws ServletException   if the processing fails in another way
     * @throws IOException        if an I/O error occurs during the processing of the request
     */
    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws ServletException, IOException {
        // Non-Marketplace authentications return without calling super, so no cookie is written
        // and no redirect is sent.
        if (!(authentication instanceof MarketplaceAuthenticationToken)) {
            return;
        }

        MarketplaceAuthenticationToken mat = MarketplaceAuthenticationToken.class.cast(authentication);
        OAuthToken token = mat.getCredentials();

        // The cookie is added before super redirects, because the response may be committed once
        // the redirect is sent.
        Cookies.addAccessToken(token.accessToken(), request, response);

        super.onAuthenticationSuccess(request, response, authentication);
    }

}
