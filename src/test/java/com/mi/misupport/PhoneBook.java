/*
 * Answers the app's contact-name lookups under the contacts authority from a static map that put
 * fills. query keys on the URI's last path segment, so entries must be stored under the number as
 * the app puts it in the URI. The map is static and concurrent, so entries outlive one test and
 * may be added from any thread.
 */
package com.mi.misupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The phone book the app looks contact names up in (Robolectric has no contacts provider). */
public class PhoneBook extends ContentProvider {
    private static final Map<String, String> sNames = new ConcurrentHashMap<>();

    /** Registers the provider for this test's application. */
    public static void install() {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    public static void put(String number, String name) {
        sNames.put(number, name);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Columns come from the caller's projection, and the row is filled as number then name, so
        // the projection is expected to hold two columns. An unknown number yields an empty
        // cursor, not null.
        MatrixCursor cursor = new MatrixCursor(projection);
        String name = sNames.get(uri.getLastPathSegment());
        if (name != null) {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), name});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
