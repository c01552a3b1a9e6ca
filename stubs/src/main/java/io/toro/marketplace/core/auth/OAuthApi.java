package io.toro.marketplace.core.auth;

/**
 * Stand-in for the marketplace client's sign-in API.
 */
public interface OAuthApi
{
    /**
     * Signs in, or renews the sign-in made before.
     *
     * @return the sign-in's token
     */
    OAuthToken login();

    /**
     * Ends the sign-in of the access token.
     *
     * @param accessToken the access token of the sign-in to end
     */
    void logout(String accessToken);
}
