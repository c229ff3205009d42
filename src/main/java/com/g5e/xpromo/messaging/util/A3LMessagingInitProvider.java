/*
 * A content provider used only for its onCreate hook, which Android runs on the main thread before
 * Application.onCreate, so messaging starts without any app code calling it. Every data method is
 * a no-op that returns null or zero.
 */
package com.g5e.xpromo.messaging.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.g5e.xpromo.messaging.A3LMessaging;

/**
 * Starts messaging (platform choice and device registration) when the app process starts. With no
 * callback, an ADM token goes out as the REGISTRATION broadcast; an FCM token arrives through
 * A3LMessagingFCMPlatformListener.onNewToken. It serves no data.
 */
public class A3LMessagingInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // getContext() is set by the time onCreate runs, so the application context is available
        // here.
        A3LMessaging.init(getContext(), null);
        // true tells the system the provider loaded; nothing else is set up.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // No data is kept, so every query, insert, update or delete reaches nothing.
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
