package io.toro.marketplace.core.member;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the marketplace client's API of the signed-in member.
 */
public interface MemberApi
{
    Member me();

    CompletableFuture<Member> meAsync();
}
