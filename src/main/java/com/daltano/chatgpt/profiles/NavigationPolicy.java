package com.daltano.chatgpt.profiles;

import java.net.URI;
import java.util.Locale;

/**
 * Decides which addresses belong inside an account space. Every method returns false (or the
 * start page) for input it cannot parse.
 */
final class NavigationPolicy {
    private static final String[] SIGN_IN_HOSTS = {
            "accounts.google.com", "login.microsoftonline.com", "login.live.com", "appleid.apple.com"};

    private NavigationPolicy() {}

    private static URI parse(String url) {
        try {
            // Input that the URI class rejects, such as illegal characters, becomes null.
            return url == null ? null : new URI(url);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String host(URI uri) {
        // A URI with no host gives an empty string, which https() rejects.
        return uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
    }

    static boolean https(String url) {
        URI uri = parse(url);
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && !host(uri).isEmpty();
    }

    /**
     * The service's own origin only: https://chatgpt.com with no user info and the default port.
     */
    static boolean chat(String url) {
        if (!https(url)) return false;
        URI uri = parse(url);
        // Only the exact host counts; subdomains do not. An address with user info, or a port
        // other than 443, is refused.
        return host(uri).equals("chatgpt.com") && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Chat pages and the sign-in pages that logging in passes through stay in the tab.
     */
    static boolean internal(String url) {
        if (!https(url)) return false;
        URI uri = parse(url);
        if (uri.getRawUserInfo() != null) return false;
        String host = host(uri);
        for (String domain : new String[] {"chatgpt.com", "openai.com"})
            if (host.equals(domain) || host.endsWith("." + domain)) return true;
        for (String signIn : SIGN_IN_HOSTS) if (host.equals(signIn)) return true;
        return false;
    }

    /**
     * The form kept for a tab: the chat path without query or fragment, else the start page.
     */
    static String restorable(String url) {
        if (!chat(url)) return "https://chatgpt.com/";
        String path = parse(url).getRawPath();
        return "https://chatgpt.com" + (path == null || path.isEmpty() ? "/" : path);
    }
}
