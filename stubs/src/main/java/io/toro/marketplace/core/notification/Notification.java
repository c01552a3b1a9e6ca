package io.toro.marketplace.core.notification;

/**
 * Stand-in for the marketplace client's notification.
 */
public record Notification(String message)
{
}
