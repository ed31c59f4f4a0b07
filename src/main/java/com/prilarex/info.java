/*
 * Fills txt_versione with the installed package's versionName as "Versione %s". A failed lookup is
 * only logged and leaves the label as the layout sets it. Back closes the screen.
 */
package com.prilarex;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Information screen: the app's name and version.
 */
public class info extends AppCompatActivity {

    public void Back(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Global.getSingleton().Show(findViewById(R.id.txt_versione), String.format("Versione %s", pInfo.versionName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
