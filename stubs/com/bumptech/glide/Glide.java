// Stand-in for Glide (served only as an AAR, which Maven can't put on a class path); see README.
// It loads an image URL through App.httpClient off the main thread and sets the bitmap, showing
// the placeholder, if one is given, until then and when nothing loads.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import ixnolix.app.common.App;

public class Glide {

    private String url;
    private int placeholder;

    public static Glide with(Context context) {
        return new Glide();
    }

    public Glide load(String url) {
        this.url = url;
        return this;
    }

    public Glide placeholder(int placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public void into(final ImageView view) {
        final String url = this.url;
        // A recycled row may be given another URL before this one loads: only the last one shows.
        view.setTag(url);
        view.setImageDrawable(placeholder != 0 ? view.getContext().getDrawable(placeholder) : null);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (Response response = App.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
                    bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                } catch (IOException | IllegalArgumentException e) {
                    // Nothing loads: the placeholder stays.
                }
                final Bitmap loaded = bitmap;
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null && url.equals(view.getTag())) {
                            view.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }
}
