/*
 * Shares a stored id with other apps through a read-only content provider. query answers only one
 * exact request shape and returns the id in a one-row cursor. getType, insert, delete and update
 * do nothing and return null or zero.
 */
package com.lantatra.providermanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class JudiContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Accepts only a projection of exactly {"judi"} with no selection, arguments or sort
        // order, on this package's own authority. This is the request that
        // JudiContentResolver.searchInProvider sends, and anything else gets null.
        if (selection == null && selectionArgs == null && sortOrder == null && projection != null
            && projection.length == 1 && "judi".equals(projection[0])
            && validateAuthority(uri.getAuthority())) {
            final String judi = new JudiPersistence(getContext()).getJudi();
            // With no stored id the query returns null rather than an empty cursor, which the
            // resolver treats as no answer.
            if (judi != null) {
                return new JudiCursor(judi);
            }
        }
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * For package a.b the accepted authority is a.b.judi, the same form that the resolver's
     * getAuthority builds.
     */
    private boolean validateAuthority(final String authority) {
        return authority.equals(String.format("%s.judi", getContext().getPackageName()));
    }
}
