package io.toro.marketplace.core.market;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

/**
 * Stand-in for the marketplace client's market API that forwards every call to another.
 */
public class DelegatingMarketApi implements MarketApi
{
    protected final MarketApi delegate;

    public DelegatingMarketApi(MarketApi delegate) {this.delegate = delegate;}

    @Override
    public Page<MarketItem> getOutstandingItems() {return delegate.getOutstandingItems();}

    @Override
    public Page<MarketItem> getOutstandingItems(Pageable pageable) {return delegate.getOutstandingItems(pageable);}
}
