/*
 * Robolectric tests that take the WebViewClient and WebChromeClient installed on the page's
 * WebView and call their callbacks directly with hand-built requests. Each test checks what the
 * app does in reply: intents it starts, results it hands back through the page's ValueCallback,
 * permissions it asks for, and views it attaches or removes. Activity results are fed back with
 * shadowOf(activity).receiveResult, which routes them into the activity's result handling and from
 * there to the pending callback. chooserParams builds the FileChooserParams those calls need, with
 * only the accept types filled in.
 */
package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** What the WebView hands to the app's WebViewClient and WebChromeClient. */
public class WebClientsTest extends AppTestBase {

    @Test
    public void externalLinksOpenTheBrowserUnlessTurnedOff() {
        start();
        WebViewClient client = page().getWebViewClient();
        // WebResourceRequest is an interface, so a dynamic Proxy stands in whose handler returns
        // the same Uri for any method called, which makes getUrl() yield the external address.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://other.example/x"));
        // With the bridge flag "true" the client opens the link in an ACTION_VIEW intent and
        // returns true, telling the WebView not to load it.
        bridge.setIsRedirectExternal("true");
        assertTrue(client.shouldOverrideUrlLoading(webView, request));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/x", view.getDataString());
        // With the flag "false" the client returns false, so the WebView would load the link
        // itself and no activity is started.
        bridge.setIsRedirectExternal("false");
        assertFalse(client.shouldOverrideUrlLoading(webView, request));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fileChooserHandsPickedFilesOrNothingToThePage() {
        start();
        WebChromeClient chrome = page().getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        // True means the app has taken the request and will answer later; each answer is appended
        // to received.
        assertTrue(chrome.onShowFileChooser(webView, received::add, chooserParams("image/*")));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // A RESULT_OK result whose data is the picked Uri reaches the page as a one-element array
        // holding that Uri.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));

        chrome.onShowFileChooser(webView, received::add, chooserParams("image/*"));
        // A cancelled result with no data reaches the page as a null array, recorded as
        // received.get(1).
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test
    public void cameraPhotoReachesThePageAndCameraPermissionIsAsked() throws Exception {
        start();
        // A fake camera activity with a DEFAULT-category filter is registered for both photo and
        // video capture, so intent resolution finds a handler for each action.
        for (String capture : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ComponentName camera = new ComponentName("camera.example", capture);
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
            IntentFilter filter = new IntentFilter(capture);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        }
        WebChromeClient chrome = page().getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(webView, received::add, chooserParams("*/*")));
        // While neither permission is granted, opening the chooser requests WRITE_EXTERNAL_STORAGE
        // and CAMERA, in that order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The first initial intent of the chooser is the photo capture, whose EXTRA_OUTPUT is a
        // content Uri where the photo should be written.
        Intent photoCapture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = photoCapture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        // the camera app saves the photo it took
        Files.write(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment()).toPath(), new byte[]{1, 2, 3});
        // The result carries no data, so the page must be given the output Uri; the 3-byte length
        // proves it points at the written file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(3, new File(received.get(0)[0].getPath()).length());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Once both permissions are granted, opening the chooser still succeeds.
        assertTrue(chrome.onShowFileChooser(webView, received::add, chooserParams("image/*")));
    }

    @Test
    public void fullScreenVideoAndPagePermissions() {
        start();
        WebChromeClient chrome = page().getWebChromeClient();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View video = new View(activity);
        boolean[] hidden = {false};
        // The full-screen view is attached to the window's decor view, and hiding it detaches it
        // and runs the callback, setting hidden[0].
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(decor, video.getParent());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);

        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        List<String[]> granted = new ArrayList<>();
        // One request comes from the coaching origin and one from another site; grant appends the
        // resources and deny appends null, so granted keeps them in the same order.
        for (String origin : new String[]{"https://coaching.example", "https://other.example"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return asked; }
                @Override public void grant(String[] resources) { granted.add(resources); }
                @Override public void deny() { granted.add(null); }
            });
        }
        // The coaching origin is given exactly the resources it asked for, while the other origin
        // is denied.
        assertArrayEquals(asked, granted.get(0));
        assertNull(granted.get(1));
    }

    /**
     * Builds single-file MODE_OPEN params with the given accept types and no title, filename hint,
     * capture flag or intent.
     */
    private static WebChromeClient.FileChooserParams chooserParams(String... acceptTypes) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return acceptTypes; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
