package io.toro.common.data;

import java.util.List;

/**
 * Stand-in for the marketplace client's page: one page of content and the total count of
 * elements across all pages.
 */
public final class Page<T>
{
    private final List<T> content;
    private final long totalElements;

    public Page(List<T> content, long totalElements)
    {
        this.content = List.copyOf(content);
        this.totalElements = totalElements;
    }

    public List<T> getContent() {return content;}

    public long getTotalElements() {return totalElements;}
}
