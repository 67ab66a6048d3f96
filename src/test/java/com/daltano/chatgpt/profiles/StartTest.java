/*
 * Checks the first launch: the first account and its first tab are shown and the chat root is
 * loaded. Each account's WebView uses its own named WebView profile, so a cookie set in one is not
 * visible in another.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherShowsTheFirstAccountInItsOwnProfile() throws Exception {
        MainActivity activity = launch();
        assertNotNull(find(activity, "个人账号"));
        assertNotNull(find(activity, "标签 1"));
        WebView first = currentWeb();
        assertEquals("https://chatgpt.com/", shadowOf(first).getLastLoadedUrl());
        WorkspaceState state = workspace();
        // The profile name is derived from the account's storage id by WorkspaceState.profile.
        assertEquals(WorkspaceState.profile(state.current().storageId), WebViewCompat.getProfile(first).getName());

        addAccount(activity, "个人账号", "工作");
        WebView second = currentWeb();
        assertNotSame(first, second);
        WebViewCompat.getProfile(first).getCookieManager().setCookie("https://chatgpt.com", "session=one");
        assertNull(WebViewCompat.getProfile(second).getCookieManager().getCookie("https://chatgpt.com"));
        assertEquals(WorkspaceState.profile(workspace().current().storageId), WebViewCompat.getProfile(second).getName());
    }
}
