package io.toro.marketplace.core.notification;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.util.List;
import java.util.function.Predicate;

/**
 * Stand-in for the marketplace client's notification API that forwards every call to another.
 */
public class DelegatingNotificationApi implements NotificationApi
{
    protected final NotificationApi delegate;

    public DelegatingNotificationApi(NotificationApi delegate) {this.delegate = delegate;}

    @Override
    public List<Notification> getUnreadNotifications() {return delegate.getUnreadNotifications();}

    @Override
    public Page<Notification> getUnreadNotifications(Pageable pageable) {return delegate.getUnreadNotifications(pageable);}

    @Override
    public Page<Notification> getUnreadNotifications(Predicate<Notification> predicate, Pageable pageable)
    {
        return delegate.getUnreadNotifications(predicate, pageable);
    }
}
