/*
 * Two helpers. sameOrigin treats two URLs as the same origin only when both use https, the second
 * has no user info, the hosts match ignoring case, and the ports match with 443 as the default.
 * key turns an owner string into lowercase hex of its SHA-256 digest.
 */
package ru.obsaro.veyro;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class Identity {
    static boolean sameOrigin(String base, String url) {
        try {
            URI expected = URI.create(base), actual = URI.create(url);
            if (!"https".equalsIgnoreCase(expected.getScheme()) ||
                    !"https".equalsIgnoreCase(actual.getScheme()) ||
                    actual.getUserInfo() != null) return false;
            // An uppercase host with no port matches the same lowercase host with port 443. A
            // missing host or a parse error lands in the catch and returns false.
            return expected.getHost().equalsIgnoreCase(actual.getHost()) &&
                    port(expected) == port(actual);
        } catch (Exception e) { return false; }
    }

    private static int port(URI uri) { return uri.getPort() == -1 ? 443 : uri.getPort(); }

    static String key(String owner) {
        try {
            StringBuilder hex = new StringBuilder();
            // 32 digest bytes become 64 hex characters; masking with 0xff keeps negative bytes to
            // two digits.
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest(owner.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
