/*
 * One shared instance queues every load through submit. Submit either runs the load on the
 * ThreadUtils IO pool or, while paused, parks it in waiting until resumeRequests hands the parked
 * loads to the pool. into() shows the placeholder and tags the view with its URL before
 * submitting. The view is only updated if its tag still matches when the bitmap arrives.
 */
package com.dorlatra.jimsdk.imageloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.blankj.utilcode.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Loads images from their URL into ImageViews: the placeholder shows at once, the downloaded
 * image replaces it. While requests are paused (a list is scrolling) new loads wait for resume.
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Loads parked while paused; this list and paused are guarded by the instance lock.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean paused;

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public ImageRequest load(String url) {
        return new ImageRequest(url);
    }

    /**
     * Only sets the flag: loads already on the pool keep running.
     */
    public synchronized void pauseRequests(Activity activity) {
        paused = true;
    }

    public synchronized void resumeRequests(Activity activity) {
        paused = false;
        // Parked loads are handed to the pool in the order they were queued, then the list is
        // emptied.
        for (Runnable load : waiting) {
            ThreadUtils.getIoPool().execute(load);
        }
        waiting.clear();
    }

    private synchronized void submit(Runnable load) {
        if (paused) {
            waiting.add(load);
        } else {
            ThreadUtils.getIoPool().execute(load);
        }
    }

    public class ImageRequest {
        private final String url;
        private int placeholder;

        ImageRequest(String url) {
            this.url = url;
        }

        public ImageRequest placeholder(int resId) {
            placeholder = resId;
            return this;
        }

        public void into(ImageView view) {
            if (placeholder != 0) {
                view.setImageResource(placeholder);
            }
            // A later into() with another URL on the same (recycled) view retags it, so the older
            // download's bitmap is then dropped.
            view.setTag(url);
            // A null, empty or non-http URL leaves only the placeholder; "https" URLs pass, since
            // they start with "http".
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                return;
            }
            submit(() -> {
                try (Response response = client.newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
                    // A failed status, a missing body or undecodable bytes give null, and the
                    // placeholder stays.
                    Bitmap bitmap = response.isSuccessful() && response.body() != null ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                    if (bitmap != null) {
                        ThreadUtils.runOnUiThread(() -> {
                            if (url.equals(view.getTag())) {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception ignored) {
                    // the placeholder stays
                }
            });
        }
    }
}
