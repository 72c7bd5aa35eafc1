/*
 * Serves the update file given by Updater.apkFile as a read-only descriptor. openFile ignores the
 * URI and mode, so every URI of this provider opens that same file. Queries, type lookups and
 * writes do nothing and give null or zero.
 */
package ru.dortaro.taxi.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/** Lets Android's installer read the downloaded update. */
public final class ApkProvider extends ContentProvider {
    public boolean onCreate() { return true; }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opening throws FileNotFoundException when no update file exists, such as after a
        // rejected download has been deleted.
        return ParcelFileDescriptor.open(Updater.apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }

    public String getType(Uri uri) { return null; }

    public Uri insert(Uri uri, ContentValues values) { return null; }

    public int delete(Uri uri, String selection, String[] args) { return 0; }

    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
