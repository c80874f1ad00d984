/*
 * Decodes a drawable into an ImageView twice: first bounds only to learn its size, then pixels at
 * a power-of-two sample size chosen against the display.
 */
package com.obritra.Adan.beautiful;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Sets a screen's background image, decoded no larger than the display needs.
 */
final class ImageLoader {
    private ImageLoader() {
    }

    static void loadImage(ImageView view, Resources resources, int drawableRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableRes, options);
        DisplayMetrics display = resources.getDisplayMetrics();
        // Halves the size while the halved image still covers the display.
        options.inSampleSize = 1;
        // Example: a 2000x3000 image on a 480x800 display still covers it when halved once
        // (1000x1500) but not when halved twice (750 < 800), so inSampleSize ends at 2 and the
        // bitmap is 1000x1500.
        while (options.outWidth / (2 * options.inSampleSize) >= display.widthPixels
                && options.outHeight / (2 * options.inSampleSize) >= display.heightPixels) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        view.setImageBitmap(BitmapFactory.decodeResource(resources, drawableRes, options));
    }
}
