/*
 * Static helpers for photos, colours, images and map distances: a timestamped camera file
 * location, shrinking and masking bitmaps, colour tweaks, a blocking image download and a distance
 * wrapper. The only shared state is one OkHttpClient that every download reuses. downloadImage
 * runs the request synchronously, so it blocks the calling thread until the response arrives or
 * fails.
 */
package com.pellenex.trax.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.foundation.util.BitmapCoder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

/**
 * Static helpers for images, colours and distances.
 */
public final class WTSUtils
{
    // Longest side of a picked photo before upload (the size the cropper is asked for).
    private static final int MaxPhotoSize = 196;

    /**
     * One client serves all downloads, so its connection pool is reused between calls.
     */
    private static final OkHttpClient sm_httpClient = new OkHttpClient();

    /**
     * A new, unique JPEG file in the app's external pictures directory, for the camera's
     * EXTRA_OUTPUT (type 1 = image, the only type used). Null when there is no external storage.
     */
    public static Uri getOutputMediaFileUri(int type)
    {
        File dir = WTSApplication.getGlobalApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null)
        {
            return null;
        }
        // Milliseconds in the name keep two captures within the same second from getting the same
        // file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return Uri.fromFile(new File(dir, "IMG_" + timeStamp + ".jpg"));
    }

    public static Bitmap scaleBitmap(Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // A bitmap that is small enough is returned as the same object, not copied.
        if (longest <= MaxPhotoSize)
        {
            return bitmap;
        }
        // Example: 392×294 gives a scale of 0.5 and a 196×147 result.
        float scale = (float) MaxPhotoSize / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Centre-crops the image to the mask's size, keeps only the mask's opaque area and shows the
     * result in the target.
     */
    public static void setImageInMask(ImageView target, Bitmap mask, Bitmap image)
    {
        int width = mask.getWidth();
        int height = mask.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // The larger of the two ratios makes the image cover the mask in both directions. Example:
        // a 100×100 mask over a 400×200 image gives scale 0.5, so a 200×200 source square is cut
        // starting at x 100, y 0.
        float scale = Math.max((float) width / image.getWidth(), (float) height / image.getHeight());
        int srcWidth = Math.round(width / scale);
        int srcHeight = Math.round(height / scale);
        int left = (image.getWidth() - srcWidth) / 2;
        int top = (image.getHeight() - srcHeight) / 2;
        canvas.drawBitmap(image, new Rect(left, top, left + srcWidth, top + srcHeight), new Rect(0, 0, width, height), paint);

        // DST_IN keeps the drawn image only where the mask has alpha, weighted by that alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, 0, 0, paint);
        target.setImageBitmap(result);
    }

    public static int darkenColor(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Brightness drops to 80% while hue, saturation and the original alpha stay the same.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static String intColorToHexString(int color)
    {
        // The mask drops alpha, so 0x80FF0000 becomes #FF0000.
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static Bitmap createImageBitmap(byte[] data, int width, int height)
    {
        return BitmapCoder.createBitmap(data, width, height);
    }

    /**
     * HTTP(S) GET of the url; null on any failure.
     */
    public static byte[] downloadImage(String url)
    {
        try
        {
            Response response = sm_httpClient.newCall(new Request.Builder().url(url).build()).execute();
            try
            {
                // The finally block closes the response and releases the connection whether or not
                // the body was read.
                return response.isSuccessful() ? response.body().bytes() : null;
            }
            finally
            {
                response.close();
            }
        }
        catch (Exception e)
        {
            Timber.w(e, "Image download failed: %s", url);
            return null;
        }
    }

    /**
     * Passes the latitude and longitude of each point to MapUtils in that order.
     */
    public static float getDistanceBetweenTwoPoints(LatLng a, LatLng b)
    {
        return MapUtils.calculateDistance(a.latitude, a.longitude, b.latitude, b.longitude);
    }
}
