/*
 * Serves the test's phone rows through a ContentProvider registered under the contacts authority
 * and runs AsyncTask work inline. It then follows the bridge from the permission request through
 * onRequestPermissionsResult to the scripts evaluated in the page: first the sync loader, then the
 * contacts as a JSON array. Without the permission nothing reaches the page.
 */
package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The device's contacts reach the page. */
public class ContactsTest extends AppTestBase {
    static final List<String[]> DEVICE_CONTACTS = new ArrayList<>();
    private static final String[] READ_CONTACTS = {Manifest.permission.READ_CONTACTS};

    /** The device's contacts provider, answering the phone entries the test puts in. */
    public static class DeviceContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, uri);
            // Rows must follow the caller's projection order, name then number; the sort argument
            // is ignored, so insertion order is what the page receives.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : DEVICE_CONTACTS) cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void deviceContacts() {
        DEVICE_CONTACTS.clear();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Runnable::run makes the contact read run on the calling thread, so no waiting is needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void permissionThenContactsToPage() {
        DEVICE_CONTACTS.add(new String[]{"Asha", "+91 90000 00001"});
        DEVICE_CONTACTS.add(new String[]{"Ravi", "+91 90000 00002"});
        start();
        assertEquals("false", bridge.checkContactPermission());
        bridge.askContactPermissionAndFetch();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(READ_CONTACTS);
        assertEquals("true", bridge.checkContactPermission());
        activity.onRequestPermissionsResult(101, READ_CONTACTS, new int[]{PackageManager.PERMISSION_GRANTED});
        // The first posted task evaluates openSyncLoader; page() then idles the rest, which leaves
        // updateContact as the last script.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("window.openSyncLoader(); ", shadowOf(webView).getLastEvaluatedJavascript());
        // The JSON keys name and phone match SelectUserModel's field names, and the array is
        // passed inside single quotes.
        assertEquals("window.updateContact('[{\"name\":\"Asha\",\"phone\":\"+91 90000 00001\"},"
                + "{\"name\":\"Ravi\",\"phone\":\"+91 90000 00002\"}]'); ", page().getLastEvaluatedJavascript());
    }

    @Test
    public void noContactsOrDeniedSendNothing() {
        start();
        // Fetching without the permission evaluates nothing.
        bridge.fetchContact();
        assertNull(page().getLastEvaluatedJavascript());
        // A denied result for code 101 only shows the access_denied string.
        activity.onRequestPermissionsResult(101, READ_CONTACTS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
        assertNull(page().getLastEvaluatedJavascript());
    }
}
