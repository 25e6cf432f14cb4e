/*
 * Replacement for an APK update library's service: its builder hands the download on to Android's
 * DownloadManager, which shows the progress in a notification.
 */
package me.shenfan.updateapp;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class UpdateService {

    public static class a_2 {
        final String url;
        /** icons of the notification, -1 for the default */
        public int a;
        public int b;

        a_2(String url) {
            this.url = url;
        }

        public static a_2 a(String url) {
            return new a_2(url);
        }

        /** starts the download */
        public void a(Context context) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, System.currentTimeMillis() + ".apk");
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        }
    }
}
