// Stand-in for the image cropper com.theartofdev.edmodo:android-image-cropper (not served):
// starts CropImageActivity for result and reads the cropped image's file: Uri back.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the crop request and reads its outcome; unlike the library, which returns a parcelled
 * ActivityResult extra, getActivityResult here wraps the returned Intent's data Uri, and null data
 * gives null.
 */
public final class CropImage
{
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_WIDTH = "CROP_IMAGE_EXTRA_WIDTH";
    static final String EXTRA_HEIGHT = "CROP_IMAGE_EXTRA_HEIGHT";

    public static ActivityBuilder activity(Uri uri)
    {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data)
    {
        return data != null ? new ActivityResult(data.getData()) : null;
    }

    public static final class ActivityBuilder
    {
        private final Uri m_source;
        private int m_width;
        private int m_height;

        private ActivityBuilder(Uri source)
        {
            m_source = source;
        }

        public ActivityBuilder setRequestedSize(int width, int height)
        {
            m_width = width;
            m_height = height;
            return this;
        }

        public void start(Activity activity)
        {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, m_source);
            intent.putExtra(EXTRA_WIDTH, m_width);
            intent.putExtra(EXTRA_HEIGHT, m_height);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult
    {
        private final Uri m_uri;

        ActivityResult(Uri uri)
        {
            m_uri = uri;
        }

        public Uri getUri()
        {
            return m_uri;
        }
    }
}
