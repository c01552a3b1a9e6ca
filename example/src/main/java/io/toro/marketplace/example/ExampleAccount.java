/*
 * Holds the sign-in state of one marketplace member as a Spring Security user. The username is
 * fixed from the member's email when the account is built. The encrypted password, expiry date,
 * access and refresh tokens and details are filled in later through the setters. Every account
 * gets the single ROLE_MEMBER authority and reports itself enabled, unlocked and unexpired, so
 * Spring's status checks never turn it away.
 */
package io.toro.marketplace.example;

import io.toro.marketplace.core.member.Member;
import io.toro.marketplace.security.MarketplaceAccount;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The account of a marketplace member, named by the member's email.
 */
final class ExampleAccount implements MarketplaceAccount
{
    private static final long serialVersionUID = 1L;
    private final String username;
    private String password;
    /**
     * Zero until setExpiryDate is called.
     */
    private long expiryDate;
    private String accessToken;
    private String refreshToken;
    /**
     * Transient, so it is not written when the account is serialized; an account read back from a
     * stream has null details until setDetails is called again.
     */
    private transient Member details;

    ExampleAccount(Member member)
    {
        this.username = member.email();
        this.details = member;
    }

    @Override
    public void setPassword(String encryptedPassword) {this.password = encryptedPassword;}

    @Override
    public void setExpiryDate(long expiryDate) {this.expiryDate = expiryDate;}

    @Override
    public long getExpiryDate() {return expiryDate;}

    @Override
    public void setAccessToken(String accessToken) {this.accessToken = accessToken;}

    @Override
    public String getAccessToken() {return accessToken;}

    @Override
    public void setRefreshToken(String refreshToken) {this.refreshToken = refreshToken;}

    @Override
    public String getRefreshToken() {return refreshToken;}

    @Override
    public void setDetails(Member details) {this.details = details;}

    @Override
    public Member getDetails() {return details;}

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {return List.of(new SimpleGrantedAuthority("ROLE_MEMBER"));}

    @Override
    public String getPassword() {return password;}

    @Override
    public String getUsername() {return username;}

    @Override
    public boolean isAccountNonExpired() {return true;}

    @Override
    public boolean isAccountNonLocked() {return true;}

    @Override
    public boolean isCredentialsNonExpired() {return true;}

    @Override
    public boolean isEnabled() {return true;}
}
