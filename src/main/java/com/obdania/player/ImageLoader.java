/*
 * Puts a remote image into an ImageView. A bitmap already decoded for the url is set at once;
 * otherwise the logo shows while a pool thread downloads and decodes the image. A main-looper
 * Handler then caches the bitmap under the url and sets it on the view. A failed fetch caches
 * nothing, so a later call for that url tries again.
 */
package com.obdania.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Fetches images off the main thread and keeps the decoded bitmaps by url
public class ImageLoader {
    // Read and written on the main thread only
    private final Map<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * Runnables posted here run on the UI thread, the only thread allowed to touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void DisplayImage(String url, ImageView imageView) {
        DisplayImage(url, imageView, 1);
    }

    // sampleSize is BitmapFactory's inSampleSize: 1 decodes at full size
    public void DisplayImage(final String url, final ImageView imageView, final int sampleSize) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(R.drawable.logo);
        executorService.submit(new Runnable() {
            public void run() {
                final Bitmap fetched = fetch(url, sampleSize);
                // Any download or decode failure arrives as null and ends the task with the
                // placeholder still showing.
                if (fetched == null)
                    return;
                handler.post(new Runnable() {
                    public void run() {
                        memoryCache.put(url, fetched);
                        imageView.setImageBitmap(fetched);
                    }
                });
            }
        });
    }

    private Bitmap fetch(String url, int sampleSize) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                // inSampleSize 2, for example, halves width and height, so it decodes a quarter of
                // the pixels.
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
