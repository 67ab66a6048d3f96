/*
 * Serves files from a temporary folder under the test.documents authority, the way a system
 * document picker does. install() creates the folder and registers the provider; put() writes a
 * file and returns its content URI, and read() returns what the app wrote there. query() reports
 * the display name and openFile() opens the backing file.
 */
package com.daltano.chatgpt.profiles;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;

/** The system's document picker side: files the user picks or creates, behind content:// URIs. */
public class Documents extends ContentProvider {
    static final String AUTHORITY = "test.documents";
    /**
     * Static and set by install(); put, read and openFile all resolve names against it, so
     * install() must run first.
     */
    private static File folder;

    static void install() throws IOException {
        folder = Files.createTempDirectory("documents").toFile();
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
    }

    static Uri put(String name, byte[] bytes) throws IOException {
        Files.write(new File(folder, name).toPath(), bytes);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    static byte[] read(String name) throws IOException { return Files.readAllBytes(new File(folder, name).toPath()); }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        // One row whose display name is the URI's last segment, whatever projection or selection
        // is asked for.
        cursor.addRow(new Object[] {uri.getLastPathSegment()});
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens with the caller's mode, so writes through it land in the folder where read() sees
        // them.
        return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
