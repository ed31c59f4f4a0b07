// Stand-in for the Android image cropper library com.theartofdev.edmodo.cropper (not served by any
// registry here): a screen without a view that reads the picture, takes its largest centred area of
// the asked aspect ratio, writes it as JPEG into the cache dir and finishes with RESULT_OK and the
// file's Uri (RESULT_CANCELED when the picture cannot be read). Pictures are read subsampled, never
// below the asked minimum size.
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

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        try {
            Uri source = in.getParcelableExtra(CropImage.EXTRA_SOURCE);
            int rx = in.getIntExtra(CropImage.EXTRA_RATIO_X, 0), ry = in.getIntExtra(CropImage.EXTRA_RATIO_Y, 0);
            int floor = Math.max(1024, Math.max(in.getIntExtra(CropImage.EXTRA_MIN_W, 0), in.getIntExtra(CropImage.EXTRA_MIN_H, 0)));
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inSampleSize = 1;
            decode(source, o);
            o.inJustDecodeBounds = false;
            while (o.outWidth / (o.inSampleSize * 2) >= floor && o.outHeight / (o.inSampleSize * 2) >= floor) o.inSampleSize *= 2;
            Bitmap src = decode(source, o);
            if (src == null) throw new IOException("picture not readable: " + source);
            int w = src.getWidth(), h = src.getHeight(), cw = w, ch = h;
            if (rx > 0 && ry > 0) {
                if ((long) w * ry > (long) h * rx) cw = Math.max(1, h * rx / ry); else ch = Math.max(1, w * ry / rx);
            }
            Bitmap out = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream os = new FileOutputStream(file);
            out.compress(Bitmap.CompressFormat.JPEG, 90, os);
            os.close();
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options o) throws IOException {
        InputStream is = getContentResolver().openInputStream(uri);
        try { return BitmapFactory.decodeStream(is, null, o); } finally { is.close(); }
    }
}
