/*
 * Checks how MainActivity's WebChromeClient answers page requests. A pop-up window opens as a
 * second tab that back returns from, and a file chooser request becomes a document picker whose
 * results are filtered. Accept strings become MIME types, and media capture is refused for a
 * foreign origin but asked of the user, and then of the system, for the app's own site.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;

public class BrowsingTest extends AppTest {
    /**
     * Records which answer the client gave; answer stays empty until one arrives, and the request
     * always asks for audio capture.
     */
    private static final class Media extends PermissionRequest {
        final String origin;
        String answer = "";

        Media(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    @Test
    public void popUpsBecomeTabsPickersAndMediaAskFirst() throws Exception {
        MainActivity activity = launch();
        WebView opener = currentWeb();
        WebChromeClient chrome = shadowOf(opener).getWebChromeClient();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        // onCreateWindow hands the new WebView back through the transport in message.obj;
        // returning true means a window was made.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        message.obj = transport;
        assertTrue(chrome.onCreateWindow(opener, false, true, message));
        pump();
        assertNotNull(find(activity, "标签 2"));
        assertEquals(currentWeb(), transport.getWebView());
        // Back on the second tab returns to the first.
        activity.getOnBackPressedDispatcher().onBackPressed();
        pump();
        assertNotNull(find(activity, "标签 1"));

        Uri[][] chosen = new Uri[1][];
        chrome.onShowFileChooser(opener, uris -> chosen[0] = uris, multipleFiles("image/*"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {"image/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri picked = Uri.parse("content://test.documents/photo.png");
        ClipData clip = ClipData.newRawUri("", picked);
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/secret.txt")));
        Intent result = new Intent();
        result.setClipData(clip);
        activity.onActivityResult(10, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] {picked}, chosen[0]);
        // Extensions and comma-joined types become MIME types; an unknown extension allows any file.
        chrome.onShowFileChooser(opener, uris -> { }, multipleFiles(".pdf,image/png", ".TXT"));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {"application/pdf", "image/png", "text/plain"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        chrome.onShowFileChooser(opener, uris -> { }, multipleFiles(".pdf", ".nosuchtype"));
        // One unmapped extension drops the MIME filter for the whole request, even though .pdf
        // maps.
        assertFalse(shadowOf(activity).getNextStartedActivityForResult().intent.hasExtra(Intent.EXTRA_MIME_TYPES));

        Media foreign = new Media("https://example.org/");
        // A request from this origin is denied before any prompt is shown.
        chrome.onPermissionRequest(foreign);
        pump();
        assertEquals("denied", foreign.answer);
        Media chat = new Media("https://chatgpt.com/");
        chrome.onPermissionRequest(chat);
        pump();
        assertTrue(shows(activity, "允许网页使用麦克风 / 摄像头？"));
        // Accepting the prompt asks the system for RECORD_AUDIO; only the permission result under
        // request code 20 grants the page's request.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(20, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", chat.answer);
    }
}
