/*
 * Covers the offline side of MainActivity and the two offline activities. Files are made under
 * filesDir/u1 with backdated modification times and display names go into Mydata. Each test then
 * checks what the bridge, the offline panel or the list screens do with them: which names are
 * reported, which intent is started, and which files are deleted or kept. The expiry test answers
 * the page's script callbacks by hand to drive deletion and retention.
 */
package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Offline panel, offline files, the offline screen, the player and the expiry check. */
public class OfflineTest extends AppTestBase {

    /**
     * Creates an empty file under filesDir/u1 whose lastModified lies ageDays in the past; the
     * expiry check reads that time.
     */
    private File userFile(String name, long ageDays) throws IOException {
        File file = new File(context.getFilesDir(), "u1/" + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // An ageDays of 20 sets the time 20 × 86,400,000 = 1,728,000,000 ms before now.
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ageDays));
        return file;
    }

    private void storeName(String key, String name) {
        myData().edit().putString(key, name).commit();
    }

    @Test
    public void offlinePanelRetryAndBack() {
        start();
        View panel = activity.findViewById(R.id.ll_offline);
        // A host lookup error reported to the WebViewClient swaps the page for the offline panel
        // and its message.
        page().getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://coaching.example/");
        page();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("There seems to be a problem right now, please try again later.",
                ((TextView) activity.findViewById(R.id.tv_error_message)).getText().toString());
        Button retry = activity.findViewById(R.id.button_retry);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        // Retry reloads the WebView once, and the panel stays until onPageStarted hides it.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://coaching.example/", null);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        // viewOfflineData shows the same panel even when given an empty JSON object.
        bridge.viewOfflineData("{}");
        page();
        assertEquals(View.VISIBLE, panel.getVisibility());

        shadowOf(webView).setCanGoBack(true);
        // Back goes back in the WebView history while there is any, and finishes the activity only
        // when there is none.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineFilesOfTheUser() throws IOException {
        saveUser("u1");
        File video = userFile("Library/a.mp4", 0);
        File outside = new File(context.getFilesDir(), "keep.txt");
        outside.createNewFile();
        start();
        // Only names that exist under the user's folder come back; ../keep.txt is left out even
        // though that file exists one level up.
        assertEquals("[\"Library/a.mp4\"]", bridge.checkOfflineAvailability("[\"Library/a.mp4\",\"Library/b.mp4\",\"../keep.txt\"]"));

        bridge.playOfflineFile("Library/a.mp4");
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityExoPlayerLatest.class.getName(), player.getComponent().getClassName());
        // The player receives the absolute path under filesDir/u1.
        assertEquals(video.getAbsolutePath(), player.getStringExtra("path"));
        bridge.playOfflineFile("Library/b.mp4");
        assertEquals("File does not exist.", ShadowToast.getTextOfLatestToast());
        // A missing file shows a toast and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge.deleteOfflineFile("../keep.txt");
        // A name that climbs out of the user's folder deletes nothing.
        assertTrue(outside.exists());
        bridge.deleteOfflineFile("Library/a.mp4");
        assertFalse(video.exists());
        assertEquals("Offline file deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerPlaysTheLocalFile() throws IOException {
        File video = userFile("Library/a.mp4", 0);
        ActivityController<ActivityExoPlayerLatest> controller = Robolectric.buildActivity(ActivityExoPlayerLatest.class,
                ActivityExoPlayerLatest.getStartIntent(context, video.getAbsolutePath(), "studybin")).setup();
        Player player = ((PlayerView) controller.get().findViewById(R.id.player_view)).getPlayer();
        assertEquals(Uri.fromFile(video), player.getCurrentMediaItem().playbackProperties.uri);
        // Calling play() in onCreate sets playWhenReady.
        assertTrue(player.getPlayWhenReady());
        // Destroying the activity runs onDestroy, which releases the player.
        controller.destroy();
    }

    private static ListView list(Activity screen) {
        // The ListView is the activity's whole content view, so it is the first child of
        // android.R.id.content.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private List<String> listed(Activity screen) {
        ListView list = list(screen);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add((String) list.getItemAtPosition(i));
        return names;
    }

    private Intent choose(Activity screen, String name) {
        // Clicks by the label's index, since entries and labels share positions; the returned
        // intent is the one that click started.
        list(screen).performItemClick(null, listed(screen).indexOf(name), 0);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void offlineContentScreen() throws IOException {
        saveUser("u1");
        File intro = userFile("Library/a.mp4", 0);
        userFile("Library/b.pdf", 0);
        File lesson = userFile("Course/c7/lesson.mp4", 0);
        storeName("Library/a.mp4", "Intro video");
        storeName("c7", "Algebra");
        storeName("Course/c7/lesson.mp4", "Lesson 1");

        Activity library = Robolectric.buildActivity(ActivityOfflineContent.class, new Intent(context, ActivityOfflineContent.class)
                .putExtra("feature_name", "Library").putExtra("individual_course", "false")).setup().get();
        // The lists are compared as sets because File.list gives no order, and b.pdf has no stored
        // name so it falls back to the file name.
        assertEquals(new HashSet<>(Arrays.asList("Intro video", "b.pdf")), new HashSet<>(listed(library)));
        assertEquals(intro.getAbsolutePath(), choose(library, "Intro video").getStringExtra("path"));

        Activity courses = Robolectric.buildActivity(ActivityOfflineContent.class, new Intent(context, ActivityOfflineContent.class)
                .putExtra("feature_name", "Course").putExtra("individual_course", "false")).setup().get();
        // The course list labels entry c7 with the name stored under the bare key c7.
        assertEquals(Arrays.asList("Algebra"), listed(courses));
        Intent course = choose(courses, "Algebra");
        assertEquals("true", course.getStringExtra("individual_course"));
        // The intent that the click produced is launched as it is, which opens course c7.
        Activity algebra = Robolectric.buildActivity(ActivityOfflineContent.class, course).setup().get();
        assertEquals(Arrays.asList("Lesson 1"), listed(algebra));
        Intent player = choose(algebra, "Lesson 1");
        assertEquals(ActivityExoPlayerLatest.class.getName(), player.getComponent().getClassName());
        assertEquals(lesson.getAbsolutePath(), player.getStringExtra("path"));
    }

    @Test
    public void expiredFilesGoToThePageWhichSaysWhatToKeep() throws IOException {
        File removed = userFile("Library/old1.mp4", 20);
        File retained = userFile("Library/old2.mp4", 20);
        File fresh = userFile("Library/new.mp4", 1);
        // Files aged 20, 20 and 16 days are reported and the 1-day file is not, so the cutoff lies
        // between 1 and 16 days.
        File courseFile = userFile("Course/c7/old3.mp4", 16);
        start();
        bridge.saveClientUserId("u1");
        bridge.askAndroidToCheckOfflineAvailability("[]");

        // The first posted task sends the Library list, and the regex allows the two names in
        // either order.
        shadowOf(Looper.getMainLooper()).runOneTask();
        String libraryCall = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(libraryCall, libraryCall.matches("window\\.getFilesFromBackendToRemove\\('\\[\"old[12]\\.mp4\",\"old[12]\\.mp4\"\\]', 'u1'\\);"));
        // The callback is kept now because page() runs the Course call next and that replaces the
        // last callback.
        ValueCallback<String> libraryAnswer = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        assertEquals("window.getFilesFromBackendToRemove('[\"old3.mp4\"]', 'u1');", page().getLastEvaluatedJavascript());

        // The answer names what to delete and what to keep: old1 is deleted, old2's time is reset
        // to now, and new.mp4 is untouched because it was never reported.
        libraryAnswer.onReceiveValue("{\"to_remove\":[\"old1.mp4\"],\"to_retain\":[\"old2.mp4\"]}");
        assertFalse(removed.exists());
        assertTrue(retained.lastModified() > System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1));
        assertTrue(fresh.exists());
        // The Course answer deletes old3.mp4 inside Course/c7.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"to_remove\":[\"old3.mp4\"],\"to_retain\":[]}");
        assertFalse(courseFile.exists());
    }
}
