package io.toro.common.data;

/**
 * Stand-in for the marketplace client's page request: a zero-based page number and a page size.
 */
public record Pageable(int pageNumber, int pageSize)
{
}
