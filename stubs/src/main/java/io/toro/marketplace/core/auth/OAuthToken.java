package io.toro.marketplace.core.auth;

import java.io.Serializable;

/**
 * Stand-in for the marketplace client's sign-in token; {@code expiresIn} is in seconds.
 */
public record OAuthToken(String accessToken, String refreshToken, long expiresIn) implements Serializable
{
}
