/*
 * Shrinks a drawable while decoding it: a bounds-only pass reads its size, then the pixels are
 * decoded at the largest power-of-two sample size that keeps both sides at or above the requested
 * ones.
 */
package com.talvodor.worldofsex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes a drawable resource scaled down by a power of two to at least reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(Context context, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);

        int inSampleSize = 1;
        // For a 1000x800 resource with 200x200 requested, sample sizes 2 and 4 pass (4 gives
        // 250x200), while 8 would give 125x100, so 4 is used.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }
}
