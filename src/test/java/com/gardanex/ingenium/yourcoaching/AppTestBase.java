package com.gardanex.ingenium.yourcoaching;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does and reaches what the page would reach. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context context;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected MainActivity.WebAppInterface bridge;

    @Before
    public void installProviders() {
        context = RuntimeEnvironment.getApplication();
        // A device creates the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.gardanex.ingenium.yourcoaching.com.squareup.picasso");
    }

    /**
     * setup() takes the activity through create, start and resume, so the WebView and bridge exist
     * when this returns.
     */
    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.activity_main_webview);
        // The page reaches this same object as window.Android. Tests call it directly instead of
        // through JavaScript.
        bridge = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        return activity;
    }

    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The app's own preferences: the session user and the names stored by downloads. */
    protected SharedPreferences myData() {
        return context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
    }

    protected void saveUser(String userId) {
        // commit() rather than apply(), so the value is written before the activity reads it.
        myData().edit().putString("client_user_id", userId).commit();
    }

    /** Runs the main looper while background work (downloads, Firebase, billing) goes on, until done. */
    protected void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 300 × 50 ms = 15 s without failing. Callers assert the outcome
        // themselves.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected ShadowWebView page() {
        // Runs the tasks already posted, so JavaScript queued by the bridge has been evaluated
        // before the shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView);
    }
}
