package com.prilarex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Picks a picture from the device's gallery or takes one with the camera, scales it, keeps it as
 * JPEG in getFilesDir()/cache and returns RESULT_OK with the file's path in "image" and the
 * caller's "TAG" echoed back, so the caller knows which picker the photo is for.
 */
public class get_photo extends AppCompatActivity {
    private static final int RESULT_LOAD_IMG = 1;
    private static final int RESULT_CAMERA_IMG = 2;
    int Tag;
    File Cartella;

    public void Back(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_photo);
        Tag = getIntent().getIntExtra("TAG", 0);
        Cartella = new File(getFilesDir(), "cache");
        Cartella.mkdirs();
    }

    public void loadImagefromGallery(View view) {
        try {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
        } catch (Exception ex) {
            Global.getSingleton().Show_Message(this, "Galleria non disponibile");
        }
    }

    public void loadImagefromCamera(View view) {
        try {
            // The camera writes the picture into the app's own folder, shared through the
            // FileProvider.
            Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(Cartella, "temp.jpg"));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, RESULT_CAMERA_IMG);
        } catch (Exception ex) {
            Global.getSingleton().Show_Message(this, "Attenzione controllare le autorizzazioni della fotocamera");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves this screen open, so another picture can be chosen.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            Bitmap bitmap = null;
            if (requestCode == RESULT_LOAD_IMG) {
                InputStream in = getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
            if (requestCode == RESULT_CAMERA_IMG) {
                bitmap = BitmapFactory.decodeFile(new File(Cartella, "temp.jpg").getPath());
            }
            if (bitmap == null) {
                Global.getSingleton().Show_Message(this, "Errore in fase di lettura file");
                return;
            }
            // Scaled with 640 and kept at JPEG quality 80, as the uploads of the callers do.
            Bitmap resized = Global.getSingleton().Resize(bitmap, 640);
            File file = new File(Cartella, "foto.jpg");
            FileOutputStream out = new FileOutputStream(file);
            resized.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            Intent result = new Intent();
            result.putExtra("image", file.getAbsolutePath());
            result.putExtra("TAG", Tag);
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception ex) {
            Global.getSingleton().Show_Message(this, "Errore in fase di lettura file");
        }
    }
}
