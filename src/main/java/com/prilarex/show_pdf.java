package com.prilarex;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the document (Privacy, CGU) whose address arrives in the "filename" extra.
 */
public class show_pdf extends AppCompatActivity {

    public void Back(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_pdf);
        WebView webView = (WebView) findViewById(R.id.webView);
        // The client keeps the links inside this screen instead of handing them to the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("filename"));
    }
}
