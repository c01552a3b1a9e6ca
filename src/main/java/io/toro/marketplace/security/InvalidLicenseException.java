package io.toro.marketplace.security;

import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Thrown when the marketplace refuses a sign-in because access to the product was revoked.
 */
public final class InvalidLicenseException extends AuthenticationException
{
    private static final long serialVersionUID = 4123581306414380927L;

    public InvalidLicenseException(String msg)
    {
        super(msg);
    }

    /**
     * The failure event of an {@link InvalidLicenseException}, published by an
     * {@code AuthenticationEventPublisher} that maps the exception to it.
     */
    public static final class Event extends AbstractAuthenticationFailureEvent
    {
        private static final long serialVersionUID = -5386425107741466923L;

        /**
         * DefaultAuthenticationEventPublisher creates mapped events through a public constructor
         * taking (Authentication, AuthenticationException). Changing this signature stops the
         * event from being published.
         */
        public Event(Authentication authentication, AuthenticationException exception)
        {
            super(authentication, exception);
        }
    }
}
