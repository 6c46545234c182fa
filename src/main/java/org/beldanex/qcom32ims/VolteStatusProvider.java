/*
 * Exposes the status bundle built by Qcom32VolteImsService to other apps through
 * ContentProvider.call with the method "get_status". A fresh bundle is built on every call.
 * Queries and getType return nothing, and every write method throws.
 */
package org.beldanex.qcom32ims;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Read-only VoLTE status bridge; write operations are rejected.
 */
public final class VolteStatusProvider extends ContentProvider {

    public static final String AUTHORITY = "org.beldanex.qcom32ims.status";
    public static final String METHOD_GET_STATUS = "get_status";

    @Override
    public boolean onCreate() {
        // Nothing to set up, because each call builds its bundle on demand.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Unknown methods yield null. arg and extras are ignored.
        if (!METHOD_GET_STATUS.equals(method)) return null;
        return Qcom32VolteImsService.buildSanitizedStatusBundle(getContext());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // There is no cursor view of the data; callers must use call instead.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("VolteStatusProvider is strictly read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("VolteStatusProvider is strictly read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("VolteStatusProvider is strictly read-only");
    }
}
