/*
 * Serves capture files from a cache subdirectory to other apps through content URIs whose
 * authority is the package name plus ".chatphotos". Every entry point goes through photo, which
 * accepts only a bare path made of a 36-character hex-and-dash name ending in .jpg or .mp4 for an
 * existing file. As a result, reads, writes, type lookups and metadata queries reach only files
 * named the way ChatImagePicker names them. insert, update and delete throw
 * UnsupportedOperationException.
 */
package cn.elteren.wangfruit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ChatPhotoProvider extends ContentProvider {
  /**
   * Shared with ChatImagePicker, which creates capture files here and prunes old ones.
   */
  public static File directory(Context context) {
    return new File(context.getCacheDir(), "chat-camera");
  }

  private File photo(Uri uri) throws FileNotFoundException {
    // The pattern allows no slash or dot inside the name, so the looked-up file always sits
    // directly in directory(); any query or fragment is also rejected.
    if (!"content".equals(uri.getScheme()) || !(getContext().getPackageName() + ".chatphotos").equals(uri.getAuthority()) ||
        uri.getQuery() != null || uri.getFragment() != null || !uri.getPath().matches("/[a-f0-9-]{36}\\.(jpg|mp4)")) throw new FileNotFoundException();
    File value = new File(directory(getContext()), uri.getLastPathSegment());
    // Directories and missing files are rejected as well.
    if (!value.isFile()) throw new FileNotFoundException();
    return value;
  }

  @Override public boolean onCreate() {
    return true;
  }

  @Override public String getType(Uri uri) {
    try {
      photo(uri);
      // The extension alone decides the type; a rejected URI gets null.
      return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
    } catch (FileNotFoundException error) {
      return null;
    }
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only these five mode strings pass; e.g. "wa" (append) throws FileNotFoundException.
    if (!"r".equals(mode) && !"w".equals(mode) && !"wt".equals(mode) && !"rw".equals(mode) && !"rwt".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(photo(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
    try {
      File value = photo(uri);
      // A null projection defaults to display name and size.
      if (columns == null) columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
      MatrixCursor result = new MatrixCursor(columns);
      Object[] row = new Object[columns.length];
      for (int index = 0; index < columns.length; index++) {
        if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) row[index] = value.getName();
        else if (OpenableColumns.SIZE.equals(columns[index])) row[index] = value.length();
      }
      result.addRow(row);
      return result;
    } catch (FileNotFoundException error) {
      // A rejected URI yields a null cursor instead of an exception.
      return null;
    }
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }
}
