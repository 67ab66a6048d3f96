/*
 * Serves handoff upload files read-only through a content provider, and answers only callers
 * running under this app's own uid. Each operation first goes through resolve(), which checks the
 * caller and maps the URI to a file and its metadata via HandoffUploads. getType and query answer
 * from that metadata, openFile opens the file read-only, and insert, update and delete always
 * throw.
 */
package com.daltano.chatgpt.profiles;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

public final class HandoffFileProvider extends ContentProvider {
  private HandoffUploads.FileInfo resolve(Uri uri) throws FileNotFoundException {
    // A call from any other uid is reported as a missing file.
    if (Binder.getCallingUid() != Process.myUid()) {
      throw new FileNotFoundException("附件仅供本应用任务使用");
    }
    try {
      return HandoffUploads.resolve(getContext(), uri);
    } catch (Exception cause) {
      // Every resolution failure becomes FileNotFoundException, so callers see one kind of error.
      throw new FileNotFoundException("附件不可用或授权已撤销");
    }
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    try {
      return resolve(uri).metadata.getString("uploadMime");
    } catch (Exception cause) {
      return null;
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    try {
      HandoffUploads.FileInfo info = resolve(uri);
      // A null projection defaults to display name and size.
      if (projection == null) projection = new String[]{
          OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
      };
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        // Unrecognized columns get null; a projection of display name and mime type yields
        // uploadName and null.
        row[i] = projection[i].equals(OpenableColumns.DISPLAY_NAME) ?
            info.metadata.getString("uploadName") :
            projection[i].equals(OpenableColumns.SIZE) ?
                info.metadata.getLong("size") : null;
      }
      cursor.addRow(row);
      return cursor;
    } catch (Exception cause) {
      return null;
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Only mode "r" is accepted; "w" or "rw" is rejected before the URI is resolved.
    if (!"r".equals(mode)) throw new FileNotFoundException("附件只读");
    return ParcelFileDescriptor.open(resolve(uri).file,
        ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("只读附件");
  }

  @Override
  public int update(Uri uri, ContentValues values, String where,
                    String[] selectionArgs) {
    throw new UnsupportedOperationException("只读附件");
  }

  @Override
  public int delete(Uri uri, String where, String[] selectionArgs) {
    throw new UnsupportedOperationException("只读附件");
  }
}
