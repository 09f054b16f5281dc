/* Stand-in for Android Image Cropper's CropImage (not served by any registry): starts CropImageActivity
 * and reads its result. */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_WIDTH = "crop_width";
    static final String EXTRA_HEIGHT = "crop_height";
    static final String EXTRA_URI = "crop_uri";
    static final String EXTRA_ERROR = "crop_error";

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The outcome in a result intent of CropImageActivity; null without an intent. */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data);
    }

    public static class ActivityBuilder {
        private int width, height;

        /**
         * The guidelines are ignored here, while the real builder keeps them to decide when the
         * crop window shows its grid lines.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /** Size of the cropped picture in pixels. */
        public ActivityBuilder setRequestedSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(activity, CropImageActivity.class)
                    .putExtra(EXTRA_WIDTH, width).putExtra(EXTRA_HEIGHT, height),
                    CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static class ActivityResult {
        private final Intent data;

        ActivityResult(Intent data) {
            this.data = data;
        }

        public Uri getUri() {
            return data.getParcelableExtra(EXTRA_URI);
        }

        public Exception getError() {
            return (Exception) data.getSerializableExtra(EXTRA_ERROR);
        }
    }
}
