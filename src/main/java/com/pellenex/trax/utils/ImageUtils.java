/*
 * Starts camera capture or gallery picking for a result, sends each successful result on to a crop
 * screen, and returns the cropped image's Uri when cropping succeeds. The caller must keep the Uri
 * returned by takePhotoFromCamera and pass it back as imageUri, because the camera image is
 * cropped from that Uri rather than from the result intent.
 */
package com.pellenex.trax.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.theartofdev.edmodo.cropper.CropImage;

/**
 * Helper for image actions: camera, gallery and cropping
 */

public class ImageUtils {
    public static final int REQUEST_CAMERA = 201;
    public static final int REQUEST_GALLERY = 301;

    public static Uri takePhotoFromCamera(Activity activity){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // On one device model at API 17 or later, the secure capture action is used instead.
        if (android.os.Build.MODEL.equals("E5823") && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE_SECURE);
        }
        Uri outputFile = WTSUtils.getOutputMediaFileUri(1);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFile);
        activity.startActivityForResult(cameraIntent, REQUEST_CAMERA);
        return outputFile;
    }

    public static void takePhotoFromGallery(Activity activity){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Returns null for gallery and camera results, which only start cropping, for a failed crop
     * and for unknown request codes; a Uri comes back only for a successful crop.
     */
    @Nullable
    public static Uri handleActivityResult(Uri imageUri, Activity context, int requestCode, int resultCode, Intent data){
        switch (requestCode){
            case ImageUtils.REQUEST_GALLERY:
                if (resultCode == Activity.RESULT_OK){
                    cropImage(data.getData(), context);
                }
                break;
            case ImageUtils.REQUEST_CAMERA:
                if (resultCode == Activity.RESULT_OK){
                    cropImage(imageUri, context);
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult cropResult = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK){
                    return cropResult.getUri();
                }
                break;
        }
        return null;
    }

    private static void cropImage(Uri imageUri, Activity context){
        // Asks the crop screen for a 196 by 196 output, and its result arrives with the crop
        // request code handled above.
        CropImage.activity(imageUri)
                .setRequestedSize(196, 196)
                .start(context);
    }
}
