package io.toro.marketplace.security;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

/**
 * Disables an existing access token upon authentication failure and removes the access token cookie.
 *
 * @see SimpleUrlAuthenticationFailureHandler
 */
public final class TokenRemovingAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    private final MarketplaceAccountService accountService;

    /**
     * Creates an instance of the {@code TokenRemovingAuthenticationFailureHandler}.
     *
     * @param accountService     the account service
     */
    public TokenRemovingAuthenticationFailureHandler(MarketplaceAccountService accountService) {
        this.accountService = Preconditions.checkNotNull(accountService, "null MarketplaceAccountService");
    }

    /**
     * Creates an instance of the {@code TokenRemovingAuthenticationFailureHandler}.
     *
     * @param defaultFailureUrl   the default forwarding URL
     * @param accountService      the account service
     */
    public TokenRemovingAuthenticationFailureHandler(String defaultFailureUrl, MarketplaceAccountService accountService) {
        super(defaultFailureUrl);
        this.accountService = Preconditions.checkNotNull(accountService, "null MarketplaceAccountService");
    }

    /**
     * Removes the access token cookie from the response and deletes the stored access token.
     *
     * @param request     the HTTP request
     * @param response    the HTTP response
     * @param exception   the AuthenticationException
     *
     * @throws IOException if an I/O error occurs during the processing of the request
     * @throws ServletException if the processing fails in another way
     */
    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {
        // The token is read before the cookie is removed, because removal would leave nothing to
        // delete.
        Optional<String> accessToken = Cookies.getAccessToken(request);

        Cookies.removeAccessToken(request, response);
        accessToken.ifPresent(accountService::deleteAccessToken);
        super.onAuthenticationFailure(request, response, exception);
    }

}
