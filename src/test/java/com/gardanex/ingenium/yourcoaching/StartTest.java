/*
 * Robolectric tests of how the activity starts, using the start(), page(), activity, bridge and
 * controller members inherited from AppTestBase. A plain launch is checked to load the app_url
 * string resource with a bridge set up, the offline panel hidden and two gradient feature
 * backgrounds. A "url" extra, at launch or in a later intent, picks the page to load, and an
 * intent without it falls back to app_url. Without the Play Store, the update check must log an
 * error and launch nothing.
 */
package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTestBase {
    @Test
    public void launcherStartLoadsAppUrlWithBridge() {
        start();
        assertEquals(activity.getString(R.string.app_url), page().getLastLoadedUrl());
        assertNotNull(bridge);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_offline).getVisibility());
        GradientDrawable course = (GradientDrawable) activity.findViewById(R.id.ll_feature_course).getBackground();
        // getColors() returns the gradient's colours in order, so the first value is the start
        // colour and the second the end colour.
        assertArrayEquals(new int[]{Color.parseColor("#deebf1"), Color.parseColor("#1e465f")}, course.getColors());
        GradientDrawable library = (GradientDrawable) activity.findViewById(R.id.ll_feature_library).getBackground();
        assertArrayEquals(new int[]{Color.parseColor("#fbf2e1"), Color.parseColor("#fac042")}, library.getColors());
    }

    @Test
    public void urlExtraAtStartAndInNewIntentOrAppUrl() {
        start(new Intent(Intent.ACTION_MAIN).putExtra("url", "https://coaching.example/course/7"));
        assertEquals("https://coaching.example/course/7", page().getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra("url", "https://coaching.example/notice"));
        assertEquals("https://coaching.example/notice", page().getLastLoadedUrl());
        // Extras that lack the "url" key send the page back to app_url rather than keeping the
        // last loaded address.
        controller.newIntent(new Intent().putExtra("other", "x"));
        assertEquals(activity.getString(R.string.app_url), page().getLastLoadedUrl());
        // An intent with no extras at all falls back to app_url in the same way.
        controller.newIntent(new Intent());
        assertEquals(activity.getString(R.string.app_url), page().getLastLoadedUrl());
    }

    @Test
    public void updateCheckWithoutPlayStoreStartsNoFlow() {
        start();
        page();
        // The test passes only if Play Core logged its update service error, which shows the check
        // ran and failed because no store is present.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("AppUpdateService : onError(-9)")));
        // No IntentSender request and no started activity mean no update flow began, and the
        // activity stays open.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
