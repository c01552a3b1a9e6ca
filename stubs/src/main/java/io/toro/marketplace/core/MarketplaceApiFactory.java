package io.toro.marketplace.core;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.marketplace.core.auth.OAuthApi;
import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.member.Member;
import io.toro.marketplace.core.member.MemberApi;
import io.toro.marketplace.core.notification.Notification;
import io.toro.marketplace.core.notification.NotificationApi;
import io.toro.marketplace.core.product.Product;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stand-in for the marketplace client's API factory: the APIs of one sign-in to the
 * {@link InMemoryMarketplace} of its product. It signs in the first time it is asked to,
 * and renews that sign-in with its refresh token after.
 */
public final class MarketplaceApiFactory
{
    private static final Pageable ALL = new Pageable(0, Integer.MAX_VALUE);

    private final Product product;
    private final Supplier<OAuthToken> signIn;
    private volatile OAuthToken token;

    MarketplaceApiFactory(Product product, Supplier<OAuthToken> signIn)
    {
        this.product = product;
        this.signIn = signIn;
    }

    public OAuthApi getOAuthApi()
    {
        return new OAuthApi()
        {
            @Override
            public OAuthToken login()
            {
                final OAuthToken current = token;
                token = current == null ? signIn.get() : marketplace().refresh(product.name(), current.refreshToken());
                return token;
            }

            @Override
            public void logout(String accessToken) {marketplace().logout(accessToken);}
        };
    }

    public MemberApi getMemberApi()
    {
        return new MemberApi()
        {
            @Override
            public Member me() {return marketplace().me(accessToken());}

            @Override
            public CompletableFuture<Member> meAsync() {return CompletableFuture.supplyAsync(this::me);}
        };
    }

    public NotificationApi getNotificationApi()
    {
        return new NotificationApi()
        {
            @Override
            public List<Notification> getUnreadNotifications() {return getUnreadNotifications(ALL).getContent();}

            @Override
            public Page<Notification> getUnreadNotifications(Pageable pageable)
            {
                return getUnreadNotifications(notification -> true, pageable);
            }

            @Override
            public Page<Notification> getUnreadNotifications(Predicate<Notification> predicate, Pageable pageable)
            {
                return marketplace().unreadNotifications(accessToken(), predicate, pageable);
            }
        };
    }

    public MarketApi getMarketApi()
    {
        return new MarketApi()
        {
            @Override
            public Page<MarketItem> getOutstandingItems() {return getOutstandingItems(ALL);}

            @Override
            public Page<MarketItem> getOutstandingItems(Pageable pageable)
            {
                return marketplace().outstandingItems(accessToken(), pageable);
            }
        };
    }

    private InMemoryMarketplace marketplace() {return product.marketplace();}

    private String accessToken()
    {
        final OAuthToken current = token;
        return (current == null ? getOAuthApi().login() : current).accessToken();
    }
}
