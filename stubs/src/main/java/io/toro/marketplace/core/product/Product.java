package io.toro.marketplace.core.product;

import io.toro.marketplace.core.InMemoryMarketplace;

/**
 * Stand-in for the marketplace client's product: its name and the stand-in marketplace it signs in to.
 */
public record Product(String name, InMemoryMarketplace marketplace)
{
}
