/*
 * Scales a bitmap down for a share thumbnail, never enlarging it.
 */
package com.share.share;

import android.graphics.Bitmap;

public class BitmapUtils {
    private static final int MAX_SIZE = 150;

    /**
     * 缩小为微信分享缩略图（不超过150x150，保持比例），总是返回新的Bitmap
     */
    public static Bitmap toShareBitmap(Bitmap image) {
        // For 300x200 the scale is min(1, 150/300) = 0.5, giving 150x100; an image already within
        // 150 on both sides keeps scale 1.
        float scale = Math.min(1f, (float) MAX_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, Math.round(image.getWidth() * scale));
        int height = Math.max(1, Math.round(image.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        // createScaledBitmap can hand back the input itself when the size is unchanged, so a copy
        // is made to keep the result a separate bitmap.
        return scaled != image ? scaled : image.copy(Bitmap.Config.ARGB_8888, false);
    }
}
