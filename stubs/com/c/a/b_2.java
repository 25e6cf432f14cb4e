/*
 * Stand-in for a page-analytics service, which is not rebuilt: it logs the page's start and end.
 */
package com.c.a;

import android.util.Log;

public class b_2 {
    /** page start */
    public static void a(String page) {
        Log.i("analytics", "page start " + page);
    }

    /** page end */
    public static void b(String page) {
        Log.i("analytics", "page end " + page);
    }
}
