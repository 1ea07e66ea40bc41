package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import org.junit.Test;

/** Notification topics with the real Firebase Messaging (first in its JVM: Firebase keeps its instances in statics). */
public class TopicsTest extends AppTestBase {
    @Test
    public void topicsAreQueuedForFirebase() throws Exception {
        start();
        bridge.subscribeForNotification("[\"batch-7\",\"announcements\"]");
        // Without Google Play services the library keeps the operations queued for its next sync.
        SharedPreferences topics = context.getSharedPreferences("com.google.android.gms.appid", 0);
        // The queue is written asynchronously, so wait until the last topic shows up.
        idleUntil(() -> topics.getString("topic_operation_queue", "").contains("S!announcements"));
        // Topics keep the given order, each as "S!" plus the name and a trailing comma.
        assertEquals("S!batch-7,S!announcements,", topics.getString("topic_operation_queue", null));
        bridge.unsubscribeForNotification();
        page();
    }
}
