package io.toro.marketplace.core;

/**
 * Stand-in for the marketplace client's exception for a sign-in that the marketplace refused.
 */
public class ApiAuthenticationException extends RuntimeException
{
    public ApiAuthenticationException(String message) {super(message);}
}
