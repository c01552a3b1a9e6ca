package io.toro.marketplace.core;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.member.Member;
import io.toro.marketplace.core.notification.Notification;

import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stand-in for the marketplace server, which is a sign-in service and is not rebuilt: it keeps
 * its members and their sign-ins in memory and the client stand-ins call it in-process. Only a
 * test's or the example's own call adds members, revokes a product or stops it.
 */
public final class InMemoryMarketplace
{
    private static final long EXPIRES_IN = 3600;

    private final Map<String, Account> members = new HashMap<>();
    private final Map<String, SignIn> byAccessToken = new HashMap<>();
    private final Map<String, SignIn> byRefreshToken = new HashMap<>();
    private final Set<String> revokedProducts = new HashSet<>();
    private boolean stopped;

    public synchronized void addMember(String email, String password, int unreadNotifications, int outstandingItems)
    {
        final Account account = new Account(members.size() + 1L, email, password, new ArrayList<>(), new ArrayList<>());
        for (int i = 1; i <= unreadNotifications; i++) {
            account.notifications().add(new Notification("Notification " + i));
        }
        for (int i = 1; i <= outstandingItems; i++) {
            account.items().add(new MarketItem("Item " + i));
        }
        members.put(email, account);
    }

    /**
     * Every sign-in for the product throws {@link ApiAuthenticationException} after this.
     */
    public synchronized void revoke(String product) {revokedProducts.add(product);}

    /**
     * Every call fails after this as it would with the server down.
     */
    public synchronized void stop() {stopped = true;}

    public synchronized OAuthToken login(String product, String email, String password)
    {
        checkSignInAllowed(product);
        final Account account = members.get(email);
        if (account == null || !account.password().equals(password)) {
            throw new ApiAuthenticationException("Bad credentials");
        }
        final SignIn signIn = new SignIn(account, UUID.randomUUID().toString());
        byRefreshToken.put(signIn.refreshToken, signIn);
        return renew(signIn);
    }

    /**
     * Answers the sign-in's access token while it is valid, and a new one after it expires.
     */
    public synchronized OAuthToken refresh(String product, String refreshToken)
    {
        checkSignInAllowed(product);
        final SignIn signIn = byRefreshToken.get(refreshToken);
        if (signIn == null) {throw new ApiAuthenticationException("Unknown refresh token");}

        final long left = signIn.expiresAt - System.currentTimeMillis();
        if (left <= 0) {
            byAccessToken.remove(signIn.accessToken);
            return renew(signIn);
        }
        return new OAuthToken(signIn.accessToken, refreshToken, left / 1000);
    }

    public synchronized void logout(String accessToken)
    {
        checkRunning();
        final SignIn signIn = byAccessToken.remove(accessToken);
        if (signIn != null) {byRefreshToken.remove(signIn.refreshToken);}
    }

    public synchronized Member me(String accessToken)
    {
        final Account account = signedIn(accessToken);
        return Member.builder()
            .id(account.id())
            .email(account.email())
            .newActivitiesCount(account.notifications().size())
            .outstandingDownloadsCount(account.items().size())
            .build();
    }

    public synchronized Page<Notification> unreadNotifications(String accessToken, Predicate<Notification> predicate,
                                                               Pageable pageable)
    {
        return page(signedIn(accessToken).notifications().stream().filter(predicate).toList(), pageable);
    }

    public synchronized Page<MarketItem> outstandingItems(String accessToken, Pageable pageable)
    {
        return page(signedIn(accessToken).items(), pageable);
    }

    private OAuthToken renew(SignIn signIn)
    {
        signIn.accessToken = UUID.randomUUID().toString();
        signIn.expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000;
        byAccessToken.put(signIn.accessToken, signIn);
        return new OAuthToken(signIn.accessToken, signIn.refreshToken, EXPIRES_IN);
    }

    private Account signedIn(String accessToken)
    {
        checkRunning();
        final SignIn signIn = byAccessToken.get(accessToken);
        if (signIn == null || signIn.expiresAt <= System.currentTimeMillis()) {
            throw new ApiAuthenticationException("Invalid access token");
        }
        return signIn.account;
    }

    private void checkSignInAllowed(String product)
    {
        checkRunning();
        if (revokedProducts.contains(product)) {
            throw new ApiAuthenticationException("Access to " + product + " was revoked");
        }
    }

    private void checkRunning()
    {
        if (stopped) {throw new UncheckedIOException(new ConnectException("Connection refused: marketplace is down"));}
    }

    private static <T> Page<T> page(List<T> all, Pageable pageable)
    {
        final long from = Math.min((long) pageable.pageNumber() * pageable.pageSize(), all.size());
        final long to = Math.min(from + pageable.pageSize(), all.size());
        return new Page<>(all.subList((int) from, (int) to), all.size());
    }

    private record Account(long id, String email, String password, List<Notification> notifications,
                           List<MarketItem> items)
    {
    }

    private static final class SignIn
    {
        private final Account account;
        private final String refreshToken;
        private String accessToken;
        private long expiresAt;

        private SignIn(Account account, String refreshToken)
        {
            this.account = account;
            this.refreshToken = refreshToken;
        }
    }
}
