/*
 * Wraps the member, notification and market APIs so that a member from me() or meAsync() reports
 * unread and outstanding counts from two counters shared by all three wrappers. Fetching the
 * member seeds both counters, and listing unread notifications or outstanding items later
 * overwrites the matching one. The returned member is a CGLIB subclass proxy that reads the
 * counters on every call, so it reflects whichever of these calls ran last. AtomicLong keeps the
 * updates visible across threads.
 */
package io.toro.marketplace.security;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.marketplace.core.MarketplaceApiDecorator;
import io.toro.marketplace.core.market.DelegatingMarketApi;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.member.DelegatingMemberApi;
import io.toro.marketplace.core.member.Member;
import io.toro.marketplace.core.member.MemberApi;
import io.toro.marketplace.core.notification.DelegatingNotificationApi;
import io.toro.marketplace.core.notification.Notification;
import io.toro.marketplace.core.notification.NotificationApi;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

public final class CountAwareMarketplaceApiDecorator implements MarketplaceApiDecorator
{
    /**
     * Counts of unread notifications and outstanding downloads, cached from the latest
     * member, notification and market calls so that the member returned by the decorated
     * api reports them without another remote call.
     */
    private final AtomicLong unreadCount;
    private final AtomicLong outstandingCount;

    public CountAwareMarketplaceApiDecorator()
    {
        // Both counters report zero until a decorated call sets them.
        unreadCount = new AtomicLong(0);
        outstandingCount = new AtomicLong(0);
    }

    @Override
    public MemberApi decorate(MemberApi api) {return new MemberCountAwareApi(api);}

    @Override
    public NotificationApi decorate(NotificationApi api) {return new NotificationCountingApi(api);}

    @Override
    public MarketApi decorate(MarketApi api) {return new MarketCountingApi(api);}

    private class MemberCountAwareApi extends DelegatingMemberApi
    {
        private MemberCountAwareApi(MemberApi delegate) {super(delegate);}

        @Override
        public Member me()
        {
            // The counts are taken from the freshly fetched member before it is wrapped, so the
            // proxy first reports the same values as the original.
            final Member m = super.me();
            unreadCount.set(m.newActivitiesCount());
            outstandingCount.set(m.outstandingDownloadsCount());
            return (Member) Enhancer.create(Member.class, new CountInterceptor(m));
        }

        @Override
        public CompletableFuture<Member> meAsync()
        {
            // Same as me(), applied when the future completes; if the fetch fails, thenApply skips
            // this and the counters stay unchanged.
            return super.meAsync().thenApply(m -> {
                unreadCount.set(m.newActivitiesCount());
                outstandingCount.set(m.outstandingDownloadsCount());
                return (Member) Enhancer.create(Member.class, new CountInterceptor(m));
            });
        }

        /**
         * Answers the count methods from the cached counts and delegates everything else
         * to the wrapped member.
         */
        private class CountInterceptor implements MethodInterceptor
        {
            private final Member delegate;

            private CountInterceptor(Member delegate) {this.delegate = delegate;}

            @Override
            public Object intercept(Object o, Method method, Object[] arguments, MethodProxy proxy) throws Throwable
            {
                // Only the no-argument, long-returning count methods are answered from the
                // counters; every other call, including other overloads of these names, goes to
                // the wrapped member.
                if (method.getName().equals("newActivitiesCount")
                    && arguments.length == 0
                    && method.getReturnType().equals(long.class))
                {
                    return unreadCount.get();
                }

                if (method.getName().equals("outstandingDownloadsCount")
                    && arguments.length == 0
                    && method.getReturnType().equals(long.class))
                {
                    return outstandingCount.get();
                }
                // proxy.invoke runs the original method on the delegate rather than on the proxy,
                // so the call doesn't re-enter this interceptor.
                return proxy.invoke(delegate, arguments);
            }
        }
    }

    private class NotificationCountingApi extends DelegatingNotificationApi
    {
        private NotificationCountingApi(NotificationApi delegate) {super(delegate);}

        @Override
        public List<Notification> getUnreadNotifications()
        {
            final List<Notification> unread = super.getUnreadNotifications();
            // A full list sets the counter to its size, while the paged overloads below use the
            // total over all pages, not the length of the returned page.
            unreadCount.set(unread.size());
            return unread;
        }

        @Override
        public Page<Notification> getUnreadNotifications(Predicate<Notification> predicate, Pageable pageable)
        {
            final Page<Notification> unread = super.getUnreadNotifications(predicate, pageable);
            unreadCount.set(unread.getTotalElements());
            return unread;
        }

        @Override
        public Page<Notification> getUnreadNotifications(Pageable pageable)
        {
            final Page<Notification> unread = delegate.getUnreadNotifications(pageable);
            unreadCount.set(unread.getTotalElements());
            return unread;
        }
    }

    private class MarketCountingApi extends DelegatingMarketApi
    {
        private MarketCountingApi(MarketApi delegate) {super(delegate);}

        @Override
        public Page<MarketItem> getOutstandingItems(Pageable pageable)
        {
            final Page<MarketItem> outstanding = super.getOutstandingItems(pageable);
            // As with notifications, the total over all pages becomes the outstanding count, so a
            // page of 10 out of 42 items sets 42.
            outstandingCount.set(outstanding.getTotalElements());
            return outstanding;
        }

        @Override
        public Page<MarketItem> getOutstandingItems()
        {
            final Page<MarketItem> outstanding = super.getOutstandingItems();
            outstandingCount.set(outstanding.getTotalElements());
            return outstanding;
        }
    }
}
