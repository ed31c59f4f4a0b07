// Stand-in for the Android image cropper library com.theartofdev.edmodo.cropper (not served by any
// registry here). Only what old_profilo and profilo_2 call: activity(uri) builds the Intent of
// CropImageActivity, which centre-crops the picture to the asked aspect ratio into a JPEG in the cache
// dir; getActivityResult(data).getUri() gives that file back in onActivityResult.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 300;
    static final String EXTRA_SOURCE = "crop_source", EXTRA_RESULT = "crop_result",
            EXTRA_RATIO_X = "crop_ratio_x", EXTRA_RATIO_Y = "crop_ratio_y",
            EXTRA_MIN_W = "crop_min_w", EXTRA_MIN_H = "crop_min_h";

    private CropImage() { }

    public static ActivityBuilder activity(Uri uri) { return new ActivityBuilder(uri); }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data.getParcelableExtra(EXTRA_RESULT));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private int ratioX, ratioY, minWidth, minHeight;

        ActivityBuilder(Uri source) { this.source = source; }

        public ActivityBuilder setAspectRatio(int x, int y) { ratioX = x; ratioY = y; return this; }

        public ActivityBuilder setMinCropResultSize(int width, int height) { minWidth = width; minHeight = height; return this; }

        public Intent getIntent(Context context) {
            return new Intent(context, CropImageActivity.class).putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_RATIO_X, ratioX).putExtra(EXTRA_RATIO_Y, ratioY)
                    .putExtra(EXTRA_MIN_W, minWidth).putExtra(EXTRA_MIN_H, minHeight);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) { this.uri = uri; }

        public Uri getUri() { return uri; }
    }
}
