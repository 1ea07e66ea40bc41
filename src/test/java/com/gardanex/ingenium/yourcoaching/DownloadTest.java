/*
 * Exercises the bridge's downloadFile flow against objects written to a local temp directory
 * served through S3StandIn. The page's JSON brings up a confirmation dialog, its positive button
 * starts the transfer, and the progress dialog's status text signals completion. In-app downloads
 * land under the user's folder with their display name saved, and external ones land in Downloads;
 * a missing user or a name containing ../ writes nothing. The CSV export is checked for its
 * quoting, its permission retry and a path that climbs out of Downloads.
 */
package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import s3.S3StandIn;

/** Downloads from S3 (the stand-in in stubs/) and the CSV export. */
public class DownloadTest extends AppTestBase {
    /**
     * The field is static so the directory and S3StandIn are created once per JVM, while each test
     * rewrites the object.
     */
    private static File objects;
    private static final byte[] CONTENT = "week one notes".getBytes(StandardCharsets.UTF_8);

    @Before
    public void s3WithOneObject() throws Exception {
        if (objects == null) {
            objects = Files.createTempDirectory("s3-objects").toFile();
            new S3StandIn(objects);
        }
        // The object is stored with a space while the request path says week+1.pdf, so a completed
        // download shows the plus reaching the object as a space.
        File object = new File(objects, "coaching/uploads/week 1.pdf");
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), CONTENT);
    }

    private Dialog download(String fileName, String downloadType) {
        bridge.downloadFile("{\"isCourse\":\"false\",\"fileName\":\"" + fileName + "\",\"originalFileName\":\"Week 1.pdf\","
                + "\"downloadType\":\"" + downloadType + "\",\"awsCredentials\":{\"bucket\":\"coaching\",\"path\":\"uploads/week+1.pdf\","
                + "\"key\":\"AKIDEXAMPLE\",\"secret\":\"secret\",\"region\":\"ap-south-1\",\"max_error_retry\":\"0\","
                + "\"connection_timeout\":\"5000\",\"socket_timeout\":\"5000\"}}");
        // page() lets the confirmation dialog show; its positive button then brings up the
        // progress dialog that this method returns.
        page();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page();
        return ShadowDialog.getLatestDialog();
    }

    private void awaitCompleted(Dialog progress) throws InterruptedException {
        TextView status = progress.findViewById(R.id.tvUpload);
        // idleUntil polls up to 300 times at 50 ms intervals, about 15 seconds in all.
        idleUntil(() -> "Download Completed".contentEquals(status.getText()));
        assertEquals("Download Completed", status.getText().toString());
    }

    @Test
    public void inAppDownloadLandsInTheUsersFolder() throws Exception {
        saveUser("u1");
        start();
        awaitCompleted(download("Library/week1.pdf", "inapp"));
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(context.getFilesDir(), "u1/Library/week1.pdf").toPath()));
        // The key is the fileName and the value is the originalFileName, which
        // ActivityOfflineContent shows as the label.
        assertEquals("Week 1.pdf", myData().getString("Library/week1.pdf", null));
    }

    @Test
    public void externalDownloadLandsInDownloads() throws Exception {
        start();
        awaitCompleted(download("week1.pdf", "external"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(downloads, "week1.pdf").toPath()));
    }

    @Test
    public void noUserOrEscapingNameDownloadsNothing() {
        start();
        download("Library/week1.pdf", "inapp");
        assertEquals("Your session has expired, please login again to download offline.", ShadowToast.getTextOfLatestToast());
        // With no saved user the id reads as "null"; the session toast appears and no
        // filesDir/null folder is made.
        assertFalse(new File(context.getFilesDir(), "null").exists());

        saveUser("u1");
        download("../week1.pdf", "inapp");
        page();
        assertEquals("Invalid file name.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(context.getFilesDir(), "week1.pdf").exists());
    }

    @Test
    public void csvExportWritesTheRowsIntoDownloads() throws Exception {
        start();
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.csv");
        bridge.createCSVAndDownload("{\"fileName\":\"report.csv\",\"array\":[[\"a\",\"b\"],[\"1\",\"2\"]]}");
        // Every cell is quoted, cells are joined by commas, and each row ends with a newline.
        assertEquals("\"a\",\"b\"\n\"1\",\"2\"\n", new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));

        csv.delete();
        activity.onRequestPermissionsResult(11, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission denied", ShadowToast.getTextOfLatestToast());
        // With request code 11, a denial shows a toast and a grant repeats the last export,
        // recreating the file deleted above.
        activity.onRequestPermissionsResult(11, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(csv.exists());

        bridge.createCSVAndDownload("{\"fileName\":\"../report2.csv\",\"array\":[[\"a\"]]}");
        assertEquals("Error downloading file.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(csv.getParentFile().getParentFile(), "report2.csv").exists());
    }
}
