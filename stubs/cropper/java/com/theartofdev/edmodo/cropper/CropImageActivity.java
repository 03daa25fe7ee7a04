// Stand-in for the image cropper's CropImageActivity (com.theartofdev.edmodo:android-image-cropper,
// not served): without any UI, centre-crops the source image to a square, scales it to the
// requested size, writes it as a JPEG into the cache dir and returns its file: Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        setResult(RESULT_CANCELED);
        try
        {
            InputStream in = getContentResolver().openInputStream(source);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap != null)
            {
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
                int width = intent.getIntExtra(CropImage.EXTRA_WIDTH, 0);
                int height = intent.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
                if (width > 0 && height > 0)
                {
                    square = Bitmap.createScaledBitmap(square, width, height, true);
                }
                File file = File.createTempFile("cropped", ".jpg", getCacheDir());
                FileOutputStream out = new FileOutputStream(file);
                square.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finish();
    }
}
