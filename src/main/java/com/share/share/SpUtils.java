/*
 * Reads and writes strings and longs in one private SharedPreferences file named "share". Every
 * call fetches the file from the given Context.
 */
package com.share.share;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置，保存在一个SharedPreferences文件中
 */
public class SpUtils {
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("share", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background, but the next get already sees the new value.
        sp(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        // A key that was never stored reads as 0.
        return sp(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }
}
