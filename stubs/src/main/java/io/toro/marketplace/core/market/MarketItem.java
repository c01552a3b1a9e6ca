package io.toro.marketplace.core.market;

/**
 * Stand-in for the marketplace client's market item.
 */
public record MarketItem(String name)
{
}
