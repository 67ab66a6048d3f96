/*
 * Drives a WebView download end to end against a local HTTPS server. Setup generates a self-signed
 * key pair with the JDK keytool and builds one TLS context. That context serves the requests and,
 * as the default socket factory, also trusts the server. The server has a start URL that redirects
 * and a file URL that answers only when the request carries the session cookie. Each download call
 * sets that cookie in the current tab's profile and fires the tab's download listener. The test
 * then covers both dialog choices: archiving into the active account's asset ledger, and saving
 * through the document picker.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends AppTest {
    /**
     * The payload mixes ASCII with multi-byte UTF-8, so the byte-for-byte comparisons catch any
     * re-encoding of the file along the way.
     */
    private static final byte[] FILE = "%PDF-1.4 季度报告".getBytes(StandardCharsets.UTF_8);
    private HttpsServer server;
    private String base;

    /** A file server on this machine's loopback, with a certificate the test trusts. */
    @Before
    public void serve() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(store)) { keys.load(input, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as trust material, because the self-signed certificate is its
        // own issuer.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), trust.getTrustManagers(), null);
        // This is a process-wide default, so any HttpsURLConnection opened during the test accepts
        // this server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system pick a free port; the real port is read back after start to build
        // base.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/start", exchange -> {
            exchange.getResponseHeaders().add("Location", "/files/report.pdf");
            // A 302 with length -1 sends no body, so the client reaches the file only by following
            // Location, and the cookie must survive that redirect.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/files/report.pdf", exchange -> {
            // String.valueOf turns a missing Cookie header into the text "null", so a request
            // without cookies reads as signed out instead of throwing.
            boolean signedIn = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).contains("session=one");
            // Length -1 means the 403 has no body; on 200 the declared length matches the bytes
            // written below.
            exchange.sendResponseHeaders(signedIn ? 200 : 403, signedIn ? FILE.length : -1);
            if (signedIn) try (OutputStream output = exchange.getResponseBody()) { output.write(FILE); }
            exchange.close();
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        Documents.install();
    }

    /**
     * stop(0) closes the server at once, without waiting for open exchanges, so each test gets a
     * fresh server and port.
     */
    @After
    public void stopServer() { server.stop(0); }

    private WebView download(MainActivity activity) {
        WebView web = currentWeb();
        // Without this cookie the file URL answers 403, so a passing download shows that the
        // request used the current tab profile's cookies.
        WebViewCompat.getProfile(web).getCookieManager().setCookie(base, "session=one");
        // The arguments are the URL, user agent, content disposition carrying the file name that
        // the dialog and picker later show, the MIME type and the length.
        shadowOf(web).getDownloadListener().onDownloadStart(base + "/start", "Test", "attachment; filename=\"report.pdf\"",
                "application/pdf", FILE.length);
        // Lets posted work run so that the download choice dialog is showing before a button is
        // pressed.
        pump();
        return web;
    }

    @Test
    public void downloadsGoToTheAccountsLibraryOrWhereTheUserSaves() throws Exception {
        MainActivity activity = launch();
        download(activity);
        // The positive button archives the download; the toast is polled because the copy finishes
        // after the click returns.
        button(AlertDialog.BUTTON_POSITIVE);
        AssetLedger ledger = new AssetLedger(activity.getFilesDir(), workspace().activeAccount);
        until("the archived download", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("文件已归档"));
        // Index 0 is this download only because the ledger of the newly launched account holds
        // nothing else.
        JSONObject saved = ledger.list().get(0);
        assertEquals("report.pdf", saved.getString("name"));
        assertEquals("download", saved.getString("source"));
        assertArrayEquals(FILE, Files.readAllBytes(ledger.verifiedFile(saved.getString("id")).toPath()));

        download(activity);
        // The neutral button asks where to save instead; the app opens ACTION_CREATE_DOCUMENT
        // titled with the download's name.
        button(AlertDialog.BUTTON_NEUTRAL);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("report.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        // Replies to the picker under request code 11 with a newly created empty document; the app
        // then writes the download's bytes into it.
        activity.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(Documents.put("saved.pdf", new byte[0])));
        until("the saved copy", () -> "文件已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(FILE, Documents.read("saved.pdf"));
    }
}
