/*
 * Serves files by absolute path for a file picker. uri turns a File into a content URI, query
 * reports the path's last segment as the display name, and openFile opens that same path
 * read-only, while the write methods change nothing.
 */
package com.calvano.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * The document provider a picker hands files from: content://picked/ABSOLUTE/PATH gives that file,
 * with its own name as the display name.
 */
public class PickedFiles extends ContentProvider {
    static Uri uri(File f) { return Uri.parse("content://picked" + f.getAbsolutePath()); }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        // The projection is ignored and there is one row, e.g. a.txt for /tmp/a.txt.
        c.addRow(new Object[]{uri.getLastPathSegment()});
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // The mode is ignored, and a missing file throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
