/*
 * Checks the session-aware API provider and the count-aware decorator over a TestMarketplace. The
 * first test shows the provider answering nothing while no one is authenticated. It then answers
 * the factory kept for a sign-in's refresh token while that sign-in is current. Once an
 * application event reports the session holding that sign-in destroyed, it answers a different
 * factory. The second test shows that a member fetched through a decorated member API changes its
 * counts as later decorated notification and market calls return results.
 */
package io.toro.marketplace.security;

import static io.toro.marketplace.security.TestMarketplace.EMAIL;
import static io.toro.marketplace.security.TestMarketplace.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.common.data.Pageable;
import io.toro.marketplace.core.MarketplaceApiFactory;
import io.toro.marketplace.core.member.Member;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.session.HttpSessionDestroyedEvent;

class MarketplaceApiTest
{
    private final TestMarketplace marketplace = new TestMarketplace();

    @AfterEach
    void clearContext()
    {
        // Tests put their authentication in the thread-local security context, so the context is
        // cleared after each test to keep tests apart.
        SecurityContextHolder.clearContext();
    }

    @Test
    void sessionAwareProviderAnswersTheFactoryOfTheCurrentSignInUntilItsSessionEnds() throws Exception
    {
        assertTrue(marketplace.apiProvider.get().isEmpty());
        final MarketplaceAuthenticationToken signedIn = marketplace.signIn();
        // The lookup by refresh token answers the factory stored at sign-in, which the lookup for
        // the current authentication must then match.
        final MarketplaceApiFactory kept = marketplace.apiProvider.get(signedIn.getCredentials().refreshToken());

        SecurityContextHolder.getContext().setAuthentication(signedIn);
        assertSame(kept, marketplace.apiProvider.get().orElseThrow());

        final MockHttpSession session = new MockHttpSession();
        // The session holds the security context under Spring's own key, which is how the
        // destroyed-session event leads back to this sign-in.
        session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, new SecurityContextImpl(signedIn));
        try (var context = new AnnotationConfigApplicationContext()) {
            // The provider must be a bean in a refreshed context to receive the published event.
            context.registerBean(SessionAwareMarketplaceApiFactoryProvider.class, () -> marketplace.apiProvider);
            context.refresh();
            context.publishEvent(new HttpSessionDestroyedEvent(session));
            // For the same authentication, a new factory is now answered instead of the one kept
            // before the session ended.
            assertNotSame(kept, marketplace.apiProvider.get().orElseThrow());
        }
    }

    @Test
    void decoratedMemberCountsFollowTheLatestDecoratedNotificationAndMarketCalls()
    {
        // A second member with counts 0 and 5, so that the market call below moves the outstanding
        // count from 3 to 5.
        marketplace.marketplace.addMember("bob@example.com", PASSWORD, 0, 5);
        final MarketplaceApiFactory factory = marketplace.apiProvider.get(EMAIL, PASSWORD);
        final CountAwareMarketplaceApiDecorator decorator = new CountAwareMarketplaceApiDecorator();

        final Member member = decorator.decorate(factory.getMemberApi()).me();
        assertEquals(EMAIL, member.email());
        assertEquals(2, member.newActivitiesCount());
        assertEquals(3, member.outstandingDownloadsCount());

        decorator.decorate(factory.getNotificationApi())
            .getUnreadNotifications(notification -> notification.message().endsWith("1"), new Pageable(0, 10));
        assertEquals(1, member.newActivitiesCount());

        // Bob's factory, decorated by the same decorator, still updates the member fetched for
        // EMAIL, so the counts follow the latest decorated call whoever made it.
        decorator.decorate(marketplace.apiProvider.get("bob@example.com", PASSWORD).getMarketApi()).getOutstandingItems();
        assertEquals(5, member.outstandingDownloadsCount());
    }
}
