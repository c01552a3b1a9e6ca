/*
 * Wires a Spring Boot web application in which members sign in against an in-memory marketplace
 * built from configuration. Form login and a cookie filter both authenticate through one provider
 * manager. Its two providers build ExampleAccount objects and keep them in ExampleAccountService.
 * The session-aware API provider hands out the marketplace API for the current sign-in. Success,
 * failure and logout handlers write, remove or expire the token cookie and stored token, and /me
 * reports the signed-in member's counts through that API.
 */
package io.toro.marketplace.example;

import io.toro.marketplace.core.InMemoryMarketplace;
import io.toro.marketplace.core.member.Member;
import io.toro.marketplace.core.product.Product;
import io.toro.marketplace.security.CountAwareMarketplaceApiDecorator;
import io.toro.marketplace.security.InvalidLicenseException;
import io.toro.marketplace.security.MarketplaceAccountService;
import io.toro.marketplace.security.MarketplaceAuthenticationFailureListener;
import io.toro.marketplace.security.MarketplacePasswordAuthenticationProvider;
import io.toro.marketplace.security.MarketplacePreAuthenticatedAuthenticationProvider;
import io.toro.marketplace.security.MarketplaceProviderManager;
import io.toro.marketplace.security.RequestCookieAuthenticationFilter;
import io.toro.marketplace.security.SessionAwareMarketplaceApiFactoryProvider;
import io.toro.marketplace.security.TokenExpiringLogoutSuccessHandler;
import io.toro.marketplace.security.TokenPersistingAuthenticationSuccessHandler;
import io.toro.marketplace.security.TokenRemovingAuthenticationFailureHandler;
import io.toro.marketplace.security.Tokens;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A web application whose members sign in to the stand-in marketplace with the library's parts.
 */
@SpringBootApplication
public class ExampleApplication
{
    public static void main(String[] args)
    {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    Product product(@Value("${marketplace.members}") String[] members)
    {
        final InMemoryMarketplace marketplace = new InMemoryMarketplace();
        for (String member : members) {
            final String[] fields = member.split(":");
            marketplace.addMember(fields[0], fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]));
        }
        return new Product("example", marketplace);
    }

    @Bean
    SessionAwareMarketplaceApiFactoryProvider apiProvider(Product product)
    {
        // The supplier always answers this same product bean.
        return new SessionAwareMarketplaceApiFactoryProvider(() -> product);
    }

    @Bean
    MarketplaceAccountService accountService()
    {
        return new ExampleAccountService();
    }

    @Bean
    MarketplaceProviderManager authenticationManager(SessionAwareMarketplaceApiFactoryProvider apiProvider,
                                                     MarketplaceAccountService accounts,
                                                     ApplicationEventPublisher applicationEventPublisher)
    {
        // Both providers share the API provider and the account service, and both create accounts
        // from a Member through ExampleAccount's constructor.
        final MarketplaceProviderManager manager = new MarketplaceProviderManager(List.of(
            new MarketplacePasswordAuthenticationProvider(apiProvider, accounts, ExampleAccount::new),
            new MarketplacePreAuthenticatedAuthenticationProvider(apiProvider, accounts, ExampleAccount::new)));
        final DefaultAuthenticationEventPublisher eventPublisher = new DefaultAuthenticationEventPublisher(applicationEventPublisher);
        // Maps InvalidLicenseException to its own failure event so that listeners such as the
        // failure listener bean receive it. By default this publisher sends no event for an
        // exception it has no mapping for.
        eventPublisher.setAdditionalExceptionMappings(Map.of(InvalidLicenseException.class, InvalidLicenseException.Event.class));
        manager.setAuthenticationEventPublisher(eventPublisher);
        return manager;
    }

    @Bean
    MarketplaceAuthenticationFailureListener authenticationFailureListener()
    {
        return new MarketplaceAuthenticationFailureListener();
    }

    @Bean
    HttpSessionEventPublisher httpSessionEventPublisher()
    {
        return new HttpSessionEventPublisher();
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http, MarketplaceProviderManager manager,
                                            SessionAwareMarketplaceApiFactoryProvider apiProvider,
                                            MarketplaceAccountService accounts) throws Exception
    {
        final RequestCookieAuthenticationFilter cookieFilter = new RequestCookieAuthenticationFilter();
        cookieFilter.setAuthenticationManager(manager);
        // Requests to /login are not authenticated from the cookie; SignInTest shows such a
        // request passing on with no authentication set.
        cookieFilter.setExcludePatterns(new String[] {"/login"});

        // The cookie filter runs before the username-password filter, so a valid token cookie
        // authenticates a request before form login is tried. Every request must be authenticated,
        // except the form login pages, which are open to all.
        return http.authenticationManager(manager)
            .authorizeRequests(requests -> requests.anyRequest().authenticated())
            .formLogin(form -> form.successHandler(new TokenPersistingAuthenticationSuccessHandler())
                .failureHandler(new TokenRemovingAuthenticationFailureHandler("/login?error", accounts))
                .permitAll())
            .logout(logout -> logout.logoutSuccessHandler(new TokenExpiringLogoutSuccessHandler(apiProvider, accounts)))
            .addFilterBefore(cookieFilter, UsernamePasswordAuthenticationFilter.class)
            .build();
    }

    @RestController
    static class MemberController
    {
        private final SessionAwareMarketplaceApiFactoryProvider apiProvider;

        MemberController(SessionAwareMarketplaceApiFactoryProvider apiProvider)
        {
            this.apiProvider = apiProvider;
        }

        @GetMapping(path = "/me", produces = "text/plain")
        String me()
        {
            // Throws NoSuchElementException when Tokens holds no member for this request.
            final Member member = Tokens.getMember().orElseThrow();
            // The decorated API's me() asks the marketplace again, so the counts are current. The
            // email still comes from the signed-in member, and get() throws if the current sign-in
            // has no API factory.
            final Member counted = new CountAwareMarketplaceApiDecorator()
                .decorate(apiProvider.get().orElseThrow().getMemberApi())
                .me();
            // %n ends the plain-text body with the platform line separator.
            return String.format("%s: %d unread notifications, %d outstanding downloads%n", member.email(),
                counted.newActivitiesCount(), counted.outstandingDownloadsCount());
        }
    }
}
