package io.toro.marketplace.core.member;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the marketplace client's member API that forwards every call to another.
 */
public class DelegatingMemberApi implements MemberApi
{
    protected final MemberApi delegate;

    public DelegatingMemberApi(MemberApi delegate) {this.delegate = delegate;}

    @Override
    public Member me() {return delegate.me();}

    @Override
    public CompletableFuture<Member> meAsync() {return delegate.meAsync();}
}
