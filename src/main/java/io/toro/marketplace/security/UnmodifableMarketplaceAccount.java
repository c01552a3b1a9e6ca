/*
 * Gives a live, read-only window on another account. Only the reference is stored, so changes made
 * to the wrapped account through its own setters show in the next read here.
 * MarketplaceAccountTest shows that wrapping a view again answers the same view, and that a
 * refused change leaves the wrapped account as it was.
 */
package io.toro.marketplace.security;

import com.google.common.base.Preconditions;

import io.toro.marketplace.core.member.Member;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * A read-only view of a {@link MarketplaceAccount}: every getter answers from the wrapped account
 * and every setter throws {@link UnsupportedOperationException}.
 *
 * @see MarketplaceAccount#unmodifiableAccount(MarketplaceAccount)
 */
final class UnmodifableMarketplaceAccount implements MarketplaceAccount
{
    private static final long serialVersionUID = 7760345170187256408L;
    /**
     * Not transient, so serializing the view also serializes the wrapped account, carrying
     * whatever that account itself writes.
     */
    private final MarketplaceAccount account;

    UnmodifableMarketplaceAccount(MarketplaceAccount account)
    {
        // A null account fails here with Guava's NullPointerException instead of on the first
        // read.
        this.account = Preconditions.checkNotNull(account, "null account");
    }

    /**
     * Throws even when the value equals the current one, because no comparison is made; every
     * other setter below behaves the same.
     */
    @Override
    public void setPassword(String encryptedPassword) {throw new UnsupportedOperationException();}

    @Override
    public void setExpiryDate(long expiryDate) {throw new UnsupportedOperationException();}

    @Override
    public long getExpiryDate() {return account.getExpiryDate();}

    @Override
    public void setAccessToken(String accessToken) {throw new UnsupportedOperationException();}

    @Override
    public String getAccessToken() {return account.getAccessToken();}

    @Override
    public void setRefreshToken(String refreshToken) {throw new UnsupportedOperationException();}

    @Override
    public String getRefreshToken() {return account.getRefreshToken();}

    @Override
    public void setDetails(Member details) {throw new UnsupportedOperationException();}

    @Override
    public Member getDetails() {return account.getDetails();}

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {return account.getAuthorities();}

    @Override
    public String getPassword() {return account.getPassword();}

    @Override
    public String getUsername() {return account.getUsername();}

    @Override
    public boolean isAccountNonExpired() {return account.isAccountNonExpired();}

    @Override
    public boolean isAccountNonLocked() {return account.isAccountNonLocked();}

    @Override
    public boolean isCredentialsNonExpired() {return account.isCredentialsNonExpired();}

    @Override
    public boolean isEnabled() {return account.isEnabled();}
}
