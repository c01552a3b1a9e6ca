package io.toro.marketplace.core.notification;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.util.List;
import java.util.function.Predicate;

/**
 * Stand-in for the marketplace client's API of the signed-in member's notifications.
 */
public interface NotificationApi
{
    List<Notification> getUnreadNotifications();

    Page<Notification> getUnreadNotifications(Pageable pageable);

    Page<Notification> getUnreadNotifications(Predicate<Notification> predicate, Pageable pageable);
}
