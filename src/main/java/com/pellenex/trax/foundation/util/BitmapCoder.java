package com.pellenex.trax.foundation.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Static helpers for converting between Bitmap, JPEG bytes and image files.
 */
public final class BitmapCoder {

    public static final byte[] encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 95, so any alpha channel is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
        byte[] photo = bos.toByteArray();

        // The bytes have already been copied out, so a failure on close is ignored.
        try {
            bos.close();
        } catch (IOException e) {
            // continue
        }

        return photo;
    }

    public static final Bitmap createBitmap(byte[] photo) {
        // Returns null when the bytes cannot be decoded as an image.
        return BitmapFactory.decodeByteArray(photo, 0, photo.length);
    }

    public static final Bitmap createBitmap(byte[] photo, int width, int height) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
        // memory is allocated.
        BitmapFactory.decodeByteArray(photo, 0, photo.length, options);

        // Calculate inSampleSize
        int inSampleSize = 1;

        if (options.outHeight > height ||
            options.outWidth > width) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) options.outHeight / (float) height);
            // Example: a 4000x3000 source with width=1000 and height=1000 gives ratios 4 and 3,
            // and the smaller one, 3, is used.
            final int widthRatio = Math.round((float) options.outWidth / (float) width);
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // Decode bitmap with inSampleSize set
        options = new BitmapFactory.Options();
        // A fresh Options object is used so no bounds-only state carries into the real decode.
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        return BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
    }

    public static final Bitmap createBitmap(String filePath, int width, int height) throws IOException {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        float rotation = getRawImageRotation(filePath);
        boolean swapSides = rotation == 90f || rotation == 270f;
        int srcWidth = swapSides ? options.outHeight : options.outWidth;
        int srcHeight = swapSides ? options.outWidth : options.outHeight;

        // Calculate inSampleSize
        int inSampleSize = 1;

        if (srcHeight > height ||
            srcWidth > width) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) srcHeight / (float) height);
            final int widthRatio = Math.round((float) srcWidth / (float) width);
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // Decode bitmap with inSampleSize set
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // decodeFile does not apply the EXIF orientation, so the bitmap is turned upright here
        // instead.

        // A null bitmap from an unreadable file is returned as is, but the EXIF read above may
        // still throw IOException.
        if (bitmap != null && rotation != 0f) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap oldBitmap = bitmap;
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The rotated copy is a separate bitmap, so the unrotated one is recycled to free its
            // pixels right away.
            oldBitmap.recycle();
        }

        return bitmap;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. For mirrored orientations only the
     * rotation part is returned, and the flip is not applied. A missing tag (-1) gives 0.
     */
    public static final float getRawImageRotation(String rawImageFilePath) throws IOException {
        float rotation;
        ExifInterface exif = new ExifInterface(rawImageFilePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotation = 180f;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270f;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90f;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            default:
                rotation = 0f;
                break;
        }

        return rotation;
    }

}
