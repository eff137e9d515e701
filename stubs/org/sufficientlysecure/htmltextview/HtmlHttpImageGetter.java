/*
 * Stand-in for org.sufficientlysecure:html-textview's HtmlHttpImageGetter (not served by any
 * registry here), written from what Fragment_Detail calls. Each image starts as an empty
 * placeholder; it is loaded over HTTP(S) on a background thread and, once decoded, put in the
 * placeholder and the text view's text is set again so the layout makes room for it. A failed
 * load leaves the placeholder empty.
 */

package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HtmlHttpImageGetter implements Html.ImageGetter {
    private static final String TAG = "HtmlHttpImageGetter";

    private final TextView container;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean compressImage = false;

    public HtmlHttpImageGetter(TextView textView) {
        this.container = textView;
    }

    /**
     * With compression on, images wider than the text view (or the screen, before layout) are
     * scaled down to that width.
     */
    public void enableCompressImage(boolean compressImage) {
        this.compressImage = compressImage;
    }

    @Override
    public Drawable getDrawable(final String source) {
        final UrlDrawable urlDrawable = new UrlDrawable();
        if (source == null || !source.startsWith("http://") && !source.startsWith("https://")) {
            return urlDrawable;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(source);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BitmapDrawable drawable = new BitmapDrawable(container.getResources(), bitmap);
                        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        urlDrawable.drawable = drawable;
                        urlDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        // Setting the same text again lays it out with the new image size.
                        container.setText(container.getText());
                    }
                });
            }
        }).start();
        return urlDrawable;
    }

    private Bitmap load(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream stream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            if (bitmap != null && compressImage) {
                int maxWidth = container.getWidth() > 0 ? container.getWidth()
                        : container.getResources().getDisplayMetrics().widthPixels;
                if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
                    int height = Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth());
                    bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
                }
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Image " + address + " not loaded: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The placeholder handed to Html: it draws the loaded image once there is one.
     */
    private static class UrlDrawable extends BitmapDrawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
