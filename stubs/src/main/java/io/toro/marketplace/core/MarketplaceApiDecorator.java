package io.toro.marketplace.core;

import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.member.MemberApi;
import io.toro.marketplace.core.notification.NotificationApi;

/**
 * Stand-in for the marketplace client's decorator of its APIs.
 */
public interface MarketplaceApiDecorator
{
    MemberApi decorate(MemberApi api);

    NotificationApi decorate(NotificationApi api);

    MarketApi decorate(MarketApi api);
}
