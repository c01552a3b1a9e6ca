/*
 * Base for providers that log in against the marketplace: a subclass gets an OAuth token, turns it
 * into a MarketplaceAccount with saveMarketplaceAccount, and wraps that with
 * createSuccessAuthentication. The account's member details are a CGLIB proxy that answers the
 * email at once and fetches the rest from the member API only when needed. Persisting the account
 * runs on a background pool, so login waits for neither step. checkExpiry lets subclasses refuse
 * accounts whose stored token has lapsed or has an implausible expiry.
 */
package io.toro.marketplace.security;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.member.Member;
import io.toro.marketplace.core.member.MemberApi;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public abstract class MarketplaceAuthenticationProvider implements AuthenticationProvider, MessageSourceAware
{
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final SessionAwareMarketplaceApiFactoryProvider apiProvider;
    protected final MarketplaceAccountService userDetailsService;
    protected final Function<Member, MarketplaceAccount> marketplaceUserFunction;
    protected MessageSource messageSource;
    private final ExecutorService executorService;

    protected MarketplaceAuthenticationProvider(SessionAwareMarketplaceApiFactoryProvider apiProvider,
                                                MarketplaceAccountService userDetailsService,
                                                Function<Member, MarketplaceAccount> marketplaceUserFunction)
    {
        this.apiProvider = Preconditions.checkNotNull(apiProvider, "null MarketplaceApiFactoryProvider");
        this.userDetailsService = Preconditions.checkNotNull(userDetailsService, "null MarketplaceAccountService");
        this.marketplaceUserFunction = Preconditions.checkNotNull(marketplaceUserFunction, "null MarketplaceUserFunction");
        // Cached pool of daemon threads, so pending background saves never keep the JVM from
        // exiting; threads are named auth-provider-exec-N.
        this.executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("auth-provider-exec-%d")
            .setDaemon(true)
            .build());
    }

    /**
     * Throws once the current time passes the expiry, and also when the expiry is 12 hours or more
     * ahead. A one-hour token passes, but expiresIn of 43200 seconds fails if checked right after
     * login, since 43,200,000 ms reaches the limit.
     */
    protected void checkExpiry(MarketplaceAccount account) throws AuthenticationException
    {
        final long now = System.currentTimeMillis();
        final long expiryDate = account.getExpiryDate();

        if (now > expiryDate) {throw new BadCredentialsException("Access token is no longer valid");}

        // Rejects expiry dates set unreasonably far in the future
        final long max = TimeUnit.MILLISECONDS.convert(12, TimeUnit.HOURS);
        if (expiryDate - now >= max) {
            throw new BadCredentialsException("Invalid access token expiry set");
        }
    }

    protected MarketplaceAccount saveMarketplaceAccount(MemberApi api, OAuthToken token, String username)
    {
        return saveMarketplaceAccount(api, token, username, null);
    }

    protected MarketplaceAccount saveMarketplaceAccount(MemberApi api, OAuthToken token, String username,
                                                        String encodedPassword)
    {
        // Defer fetching the member details to an interceptor that answers the email address
        // itself and falls back to a member holding only the email address when the details
        // can't be fetched
        final Member me = (Member) Enhancer.create(Member.class,
            new PartialPropertyInterceptor(api, username));
        // The function maps the proxy to an account, and the token then sets access, refresh and
        // expiry. A password is stored only when a non-empty encoded one is given.
        final MarketplaceAccount user = marketplaceUserFunction.apply(me);
        user.setOAuthToken(token);

        if (!Strings.isNullOrEmpty(encodedPassword)) {
            user.setPassword(encodedPassword);
        }

        /* Save in the background so that authentication doesn't wait for the
         * member details to be retrieved from the service */
        executorService.submit(() -> {

            // Building a plain member from the details returned by getDetails reads its properties
            // on this worker thread rather than on the login thread.
            final Member original = user.getDetails();
            final Member member = Member.builder(original).build();
            // When the copy's id equals this fixed value, the account is not persisted and only a
            // debug message is logged.
            if (member.id() == -696891L) {
                logger.debug("Won't save user, for we're unable to fetch actual details from marketplace");
                return;
            }

            // The plain copy is swapped in only for the save, and the original is put back
            // afterwards, even when a save failure is logged.
            user.setDetails(member);
            try {
                userDetailsService.saveUser(user);
            }
            catch (RuntimeException e) {
                logger.error("Unable to save user " + username, e);
            }
            finally {
                // Restore the original proxied details
                user.setDetails(original);
            }
        });

        return user;
    }

    protected MarketplaceAuthenticationToken createSuccessAuthentication(Authentication authRequest,
                                                                         MarketplaceAccount account,
                                                                         OAuthToken token)
    {

        // The result is already authenticated with the account's authorities and carries the OAuth
        // token as credentials; the request's details are copied over.
        final MarketplaceAuthenticationToken authResult = new MarketplaceAuthenticationToken(account, token,
            account.getAuthorities());
        authResult.setDetails(authRequest.getDetails());
        return authResult;
    }

    @Override
    public void setMessageSource(MessageSource messageSource)
    {
        this.messageSource = messageSource;
    }

    @VisibleForTesting
    static class PartialPropertyInterceptor implements MethodInterceptor
    {
        private static final long FETCH_TIMEOUT = 30L;

        private final String email;
        private final Supplier<Member> supplier;
        private long lastRemoteFetch = 0;

        PartialPropertyInterceptor(MemberApi delegate, final String email)
        {
            // Guava's memoize caches only a successful result, so after one success every call
            // returns that member, while a thrown exception lets the next call try again.
            // lastRemoteFetch is stamped before the remote call, so after a failed fetch at time
            // t, calls until t+30s are refused at once.
            final Supplier<Member> memoized = Suppliers.memoize(() -> {
                try {

                    // Fetch the remote details at most every 30 seconds
                    final long elapsed = TimeUnit.SECONDS.convert(System.nanoTime() - lastRemoteFetch,
                        TimeUnit.NANOSECONDS);

                    if (elapsed <= FETCH_TIMEOUT) {
                        throw new TimeoutException(String.format("Elapsed (%ss) haven't exceeded %ss yet",
                            elapsed, FETCH_TIMEOUT));
                    }
                    lastRemoteFetch = System.nanoTime();
                    // Waits at most 5 seconds for the asynchronous lookup; checked exceptions,
                    // including the gate's TimeoutException, are wrapped so the outer supplier can
                    // catch them.
                    return delegate.meAsync().get(5, TimeUnit.SECONDS);
                }
                catch (InterruptedException | ExecutionException | TimeoutException e) {
                    throw new RuntimeException(e);
                }
            });

            supplier = () -> {
                try {
                    return memoized.get();
                }
                // Just in case
                catch (Exception ex) {
                    // Any failure yields a new member holding only the email, built fresh on each
                    // failed call.
                    return Member.builder().email(email).build();
                }
            };
            this.email = email;
        }

        @Override
        public Object intercept(Object o, Method method, Object[] arguments, MethodProxy proxy) throws Throwable
        {
            // The email comes from the constructor argument and never triggers a fetch; every
            // other method is invoked on the fetched member or the email-only fallback.
            if (method.getName().equals("email")
                && arguments.length == 0
                && method.getReturnType().equals(String.class))
            {
                return email;
            }

            return proxy.invoke(supplier.get(), arguments);
        }
    }
}
