/*
 * Stores the marketplace access token as Base64 text in an HTTP-only cookie, reads it back, and
 * clears it. Both writing and clearing go through createTokenCookie, which fixes the cookie's
 * name, path, flags and domain. That way a removal cookie matches the one that was set, differing
 * only in its null value and zero max age.
 */
package io.toro.marketplace.security;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.google.common.net.InetAddresses;

import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.WebUtils;

public final class Cookies
{
    private static final BaseEncoding BASE_64 = BaseEncoding.base64();

    private Cookies() {}

    /**
     * Returns empty when the request has no token cookie, when its value is null or empty, or when
     * the value isn't valid Base64; otherwise it returns the decoded text.
     */
    public static Optional<String> getAccessToken(HttpServletRequest request)
    {
        Preconditions.checkArgument(request != null, "null request");
        final Cookie cookie = WebUtils.getCookie(request, RequestCookieAuthenticationFilter.COOKIE_NAME);
        if (cookie == null) {return Optional.empty();}

        final String value = cookie.getValue();
        if (!Strings.isNullOrEmpty(value)) {
            // BaseEncoding.decode throws IllegalArgumentException on malformed input; that case
            // falls through to the empty result instead of failing the request.
            try {
                final byte[] bytes = BASE_64.decode(value);
                return Optional.of(new String(bytes));
            }
            catch (IllegalArgumentException ignored) {}
        }
        return Optional.empty();
    }

    /**
     * Rejects a null or empty token, encodes it to Base64 and adds a cookie lasting COOKIE_MAX_AGE
     * seconds; the return value is always true.
     */
    public static boolean addAccessToken(String accessToken, HttpServletRequest request, HttpServletResponse response)
        {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(accessToken), "null access token");
            Preconditions.checkArgument(request != null, "null request");
            Preconditions.checkArgument(response != null, "null response");

            final String value = BASE_64.encode(accessToken.getBytes());
            final Cookie cookie = createTokenCookie(value, (int) RequestCookieAuthenticationFilter.COOKIE_MAX_AGE, request);

            response.addCookie(cookie);
            return true;
        }

    public static boolean removeAccessToken(HttpServletRequest request, HttpServletResponse response)
        {
            Preconditions.checkArgument(request != null, "null request");
            Preconditions.checkArgument(response != null, "null response");
            // A null value with max age zero tells the browser to delete the cookie, and the
            // shared path and domain rules let it match the stored cookie.
            final Cookie cookie = createTokenCookie(null, 0, request);
            response.addCookie(cookie);
            return true;
        }

    private static Cookie createTokenCookie(String value, int age, HttpServletRequest request)
        {
            // HttpOnly keeps scripts from reading the token, and the Secure flag follows whether
            // the current request arrived over HTTPS.
            final Cookie cookie = builder(RequestCookieAuthenticationFilter.COOKIE_NAME, value)
                .setHttpOnly(true)
                .setMaxAge(age)
                .setPath(RequestCookieAuthenticationFilter.COOKIE_PATH)
                .setVersion(0)
                .setSecure(request.isSecure())
                .build();

            // When the client's address differs from the host name and the host name has a dot,
            // the cookie is scoped to the root domain so sibling subdomains share it; otherwise
            // any host but localhost gets its exact name, and localhost gets no domain.
            if (!request.getRemoteAddr().equals(request.getServerName()) && request.getServerName().contains(".")) {
                cookie.setDomain(getRootDomain(request.getServerName()));
            } else if (!Objects.equals("localhost", request.getServerName())) {
                cookie.setDomain(request.getServerName());
            }
            return cookie;
        }

    /**
     * IP literals come back unchanged; for names the second-to-last dot is found by searching
     * backwards from just before the last one, so app.shop.test gives .shop.test, and shop.test,
     * where the inner search returns -1, also gives .shop.test.
     */
    private static String getRootDomain(String domain)
        {
            return InetAddresses.isInetAddress(domain) ? domain :
                "." + domain.substring(domain.lastIndexOf('.', domain.lastIndexOf('.') - 1) + 1);
        }

    static Builder builder(String name, String value)
        {
            return new Builder(name, value);
        }

    static class Builder
        {
            private final String name;
            private final String value;
            private String path;
            private String domain;
            /**
             * Minus one leaves the cookie without an expiry, so browsers keep it only for the
             * session.
             */
            private int maxAge = -1;
            private String comment;
            private int version;
            private boolean httpOnly;
            private boolean secure;

            private Builder(String name, String value)
            {
                this.name = name;
                this.value = value;
            }

            public Builder setPath(String uri)
            {
                this.path = uri;
                return this;
            }

            public Builder setDomain(String domain)
            {
                this.domain = domain;
                return this;
            }

            public Builder setMaxAge(int maxAge)
            {
                this.maxAge = maxAge;
                return this;
            }

            public Builder setComment(String comment)
            {
                this.comment = comment;
                return this;
            }

            public Builder setVersion(int version)
            {
                this.version = version;
                return this;
            }

            public Builder setHttpOnly(boolean httpOnly)
            {
                this.httpOnly = httpOnly;
                return this;
            }

            public Builder setSecure(boolean flag)
            {
                this.secure = flag;
                return this;
            }

            public Cookie build()
            {
                final Cookie cookie = new Cookie(name, value);
                if (domain != null) {cookie.setDomain(domain);}
                cookie.setComment(comment);
                cookie.setHttpOnly(httpOnly);
                cookie.setMaxAge(maxAge);
                cookie.setPath(path);
                cookie.setSecure(secure);
                cookie.setValue(value);
                cookie.setVersion(version);
                return cookie;
            }
        }
}
