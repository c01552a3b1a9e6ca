package io.toro.marketplace.core.market;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

/**
 * Stand-in for the marketplace client's API of the signed-in member's market items.
 */
public interface MarketApi
{
    Page<MarketItem> getOutstandingItems();

    Page<MarketItem> getOutstandingItems(Pageable pageable);
}
