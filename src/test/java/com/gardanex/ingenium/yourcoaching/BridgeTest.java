/*
 * Calls the JavaScript bridge object directly, as the page would, and checks the visible effect.
 * That effect is a toast, a permission request code, the script evaluated back into the WebView, a
 * window flag, a preference, the clipboard or a started chooser. Permission flows are completed by
 * calling onRequestPermissionsResult by hand with GRANTED or DENIED.
 */
package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The page's calls to the `Android` bridge. */
public class BridgeTest extends AppTestBase {
    /**
     * These are one-element result arrays, matching the single permission each request asks for.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    @Test
    public void showToast() {
        start();
        bridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationPermission() {
        start();
        // The checks return the strings "true" and "false", not booleans.
        assertEquals("false", bridge.checkNotificationAllowed());
        bridge.getNotificationPermission();
        // Request code 34 routes the result back to the notification handling, and the camera uses
        // 43.
        assertEquals(34, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(34, new String[]{Manifest.permission.POST_NOTIFICATIONS}, DENIED);
        assertEquals("Notification permission denied", ShadowToast.getTextOfLatestToast());
        // A denial only shows a toast; page() first idles the main looper, so a posted script call
        // would have shown up here.
        assertNull(page().getLastEvaluatedJavascript());
        activity.onRequestPermissionsResult(34, new String[]{Manifest.permission.POST_NOTIFICATIONS}, GRANTED);
        assertEquals("window.setNotificationAllowed(); ", page().getLastEvaluatedJavascript());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The check reads the real permission state, so it turns true only once the app holds the
        // permission, not when the result callback reports GRANTED.
        assertEquals("true", bridge.checkNotificationAllowed());
    }

    @Test
    public void scannerPermission() {
        start();
        bridge.getScannerPermission();
        assertEquals(43, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(43, new String[]{Manifest.permission.CAMERA}, DENIED);
        assertEquals(activity.getString(R.string.access_denied_camera), ShadowToast.getTextOfLatestToast());
        assertNull(page().getLastEvaluatedJavascript());
        activity.onRequestPermissionsResult(43, new String[]{Manifest.permission.CAMERA}, GRANTED);
        assertEquals("window.showScanner(); ", page().getLastEvaluatedJavascript());

        // A fresh activity with the camera already granted skips the request and opens the scanner
        // at once.
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge.getScannerPermission();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("window.showScanner(); ", page().getLastEvaluatedJavascript());
    }

    @Test
    public void screenOrientation() {
        start();
        bridge.setScreenOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        bridge.setScreenOrientation("landscape");
        // "landscape" maps to UNSPECIFIED, which leaves rotation free, not to a fixed landscape
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void sessionUser() {
        start();
        bridge.saveClientUserId("u42");
        assertEquals("u42", myData().getString("client_user_id", null));
        bridge.removeClientUserId();
        // Logout stores the string "null" rather than removing the key, and ActivityOfflineContent
        // reads that same default when nobody is saved.
        assertEquals("null", myData().getString("client_user_id", null));
    }

    @Test
    public void shareOpensChooser() {
        start();
        bridge.share("Course", "Look at this");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The ACTION_SEND intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Course", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyToClipboard() {
        start();
        bridge.copyToClipboard("CODE-1");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void screenshotFlag() {
        start();
        bridge.disableScreenshot();
        // The flag change lands only after the main looper runs, which page() does before the
        // check.
        page();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        bridge.enableScreenshot();
        page();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
