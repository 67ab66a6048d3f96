/*
 * Checks which addresses stay inside the chat tabs. One test drives the launched activity's
 * WebView client directly, feeding it finished loads and link taps, and reads the address saved in
 * the workspace. The other calls NavigationPolicy's static checks with look-alike hosts, non-https
 * schemes and malformed input.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class NavigationTest extends AppTest {
    /**
     * Builds a main-frame GET with a user gesture and no redirect, so shouldOverrideUrlLoading
     * treats it as a plain tap on a link. Only getUrl depends on the argument.
     */
    static WebResourceRequest click(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void tabsKeepTheirChatAddressAndOtherSitesAskFirst() throws Exception {
        MainActivity activity = launch();
        WebView web = currentWeb();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The saved tab address keeps the conversation path but drops the query.
        client.onPageFinished(web, "https://chatgpt.com/c/abc?model=x");
        assertEquals("https://chatgpt.com/c/abc", workspace().current().current().url);
        // A finished load on the sign-in host saves the chat root. It keeps neither the sign-in
        // page nor the earlier conversation.
        client.onPageFinished(web, "https://auth.openai.com/log-in?state=1");
        assertEquals("https://chatgpt.com/", workspace().current().current().url);

        // A sign-in provider returns false, so the WebView loads it itself. An unknown site
        // returns true, and after pump a dialog asks whether to open it in the system browser and
        // names its host.
        assertFalse(client.shouldOverrideUrlLoading(web, click("https://accounts.google.com/o/oauth2")));
        assertTrue(client.shouldOverrideUrlLoading(web, click("https://example.org/page")));
        pump();
        assertNotNull(find(activity, "在系统浏览器中打开？"));
        assertNotNull(find(activity, "example.org"));
    }

    @Test
    public void addressRules() {
        assertTrue(NavigationPolicy.chat("https://chatgpt.com"));
        assertTrue(NavigationPolicy.chat("https://ChatGPT.com/c/abc?x=1"));
        for (String lookAlike : new String[] {"https://chatgpt.com.example.org/", "https://example.org/chatgpt.com",
                "http://chatgpt.com/", "https://user@chatgpt.com/", "https://chatgpt.com:8443/", "https://evilchatgpt.com/"})
            assertFalse(lookAlike, NavigationPolicy.chat(lookAlike));
        assertTrue(NavigationPolicy.internal("https://auth.openai.com/log-in"));
        assertTrue(NavigationPolicy.internal("https://login.live.com/"));
        for (String outside : new String[] {"https://chatgpt.com.example.org/", "https://evilopenai.com/", "http://chatgpt.com/",
                "https://accounts.google.com.example.org/"})
            assertFalse(outside, NavigationPolicy.internal(outside));
        // https rejects null, empty, unparsable, non-https schemes and plain http alike.
        for (String other : new String[] {null, "", "not a url", "blob:https://chatgpt.com/1", "intent://x#Intent;end",
                "mailto:a@b.c", "javascript:alert(1)", "http://example.org/"})
            assertFalse(String.valueOf(other), NavigationPolicy.https(other));
        assertEquals("https://chatgpt.com/", NavigationPolicy.restorable("https://chatgpt.com"));
        assertEquals("https://chatgpt.com/", NavigationPolicy.restorable("https://example.org/c/abc"));
        // restorable strips the query and fragment and falls back to the chat root for any other
        // host or scheme. Its output is unchanged when passed through it again.
        String kept = NavigationPolicy.restorable("https://chatgpt.com/c/abc?model=x#part");
        assertEquals("https://chatgpt.com/c/abc", kept);
        assertEquals(kept, NavigationPolicy.restorable(kept));
        assertTrue(NavigationPolicy.chat(NavigationPolicy.restorable("intent://x")));
    }
}
