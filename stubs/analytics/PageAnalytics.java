/*
 * Stand-in for a page-analytics service, which is not rebuilt: it logs the page's start and end.
 */
package analytics;

import android.util.Log;

public class PageAnalytics {
    public static void onPageStart(String page) {
        Log.i("analytics", "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.i("analytics", "page end " + page);
    }
}
