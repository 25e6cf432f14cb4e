/*
 * Checks how MainActivity applies the JSON served at configurl. A new homeurl is loaded and
 * stored, and a higher versioncode opens an update dialog. Its confirm button enqueues a download,
 * and with updatetype 1 its cancel button finishes the activity. An answer that is not JSON leaves
 * everything at defaults. Each test serves the config, starts the app and waits for the request
 * carrying version=1.31.
 */
package com.share.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ConfigTest extends AppTest {

    MainActivity startWithConfig(String config) throws InterruptedException {
        pages.put("/config.php", config.getBytes());
        MainActivity activity = start();
        // The query carries the running version name, so this waits until the config request has
        // reached the server.
        await(() -> requests.contains("/config.php?version=1.31"));
        // The pause lets the reply arrive and be handled off the main thread before the main
        // looper is idled once more.
        Thread.sleep(300);
        await(() -> true);
        return activity;
    }

    @Test
    public void newHomePageAndNewerVersionShowUpdateDialogThatDownloads() throws InterruptedException {
        String home = base + "/home2";
        // versioncode 2 brings up the update dialog, while versioncode 1 in a later test does not.
        MainActivity activity = startWithConfig("{\"homeurl\":\"" + home + "\",\"url\":\"" + base + "/app.apk\","
                + "\"versioncode\":\"2\",\"versionname\":\"1.32\",\"updatedesc\":\"修复问题\",\"updatetype\":0}");
        assertEquals(home, shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(home, SpUtils.getString(activity, "homeurl", ""));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("版本更新", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains("1.32") && message.contains("修复问题"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("已经开始下载，通知栏查看进度", ShadowToast.getTextOfLatestToast());
        assertEquals(base + "/app.apk", lastDownload(activity));
        // A non-forced update leaves the activity running after the download starts.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void forcedUpdateFinishesOnNo() throws InterruptedException {
        // updatetype 1 makes the update forced, so declining it finishes the activity.
        MainActivity activity = startWithConfig("{\"url\":\"" + base + "/app.apk\",\"versioncode\":\"2\","
                + "\"versionname\":\"1.32\",\"updatedesc\":\"\",\"updatetype\":1}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void olderVersionShowsNoDialogAndShareTypeDefaultsTo100() throws InterruptedException {
        // newapp is stored verbatim as fakePlatformInfo and uc becomes the user center URL; this
        // config has no share type key, yet shareType becomes 100.
        MainActivity activity = startWithConfig("{\"url\":\"" + base + "/app.apk\",\"versioncode\":\"1\","
                + "\"versionname\":\"1.31\",\"updatedesc\":\"\",\"updatetype\":0,\"newapp\":[],\"uc\":\"" + base + "/uc\"}");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(100, fragment(activity).shareType);
        assertEquals("[]", SpUtils.getString(activity, "fakePlatformInfo", ""));
        assertEquals(base + "/uc", fragment(activity).userCenterUrl);
    }

    @Test
    public void answerThatIsNotJsonChangesNothing() throws InterruptedException {
        MainActivity activity = startWithConfig("<html>error</html>");
        String home = SpUtils.getString(activity, "homeurl", "");
        // The stored home URL loads unchanged, and shareType keeps 0, its value when no config has
        // been applied.
        assertEquals(home, shadowOf(webView(activity)).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, fragment(activity).shareType);
    }
}
