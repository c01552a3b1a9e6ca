package io.toro.marketplace.security;

import io.toro.marketplace.core.member.Member;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Marketplace related security tokens.
 */
public final class Tokens {

    private Tokens() {
    }

    /**
     * Retrieves any Marketplace token in the authentication.
     *
     * @return the marketplace token found in the current {@code SecurityContext}
     */
    public static Optional<MarketplaceAuthenticationToken> getMarketplaceToken() {
        SecurityContext context = SecurityContextHolder.getContext();

        // A null context is treated as unauthenticated rather than failing.
        if (context != null) {
            Authentication auth = context.getAuthentication();

            if (auth instanceof MarketplaceAuthenticationToken) {
                return Optional.of(MarketplaceAuthenticationToken.class.cast(auth));
            }
        }

        return Optional.empty();
    }

    /**
     * Retrieves the Marketplace Member profile if found.
     *
     * @return the current Marketplace member
     */
    public static Optional<Member> getMember() {
        // Empty when there is no Marketplace token; the principal's details are taken as the
        // Member.
        return Tokens.getMarketplaceToken().map(token -> token.getPrincipal().getDetails());
    }

}
