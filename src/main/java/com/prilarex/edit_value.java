package com.prilarex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Edits one field: shows the "label" extra and lets the "value" extra be changed. Conferma
 * returns RESULT_OK with the same "label" and the new "value"; Back returns nothing.
 */
public class edit_value extends AppCompatActivity {
    String Label;

    public void Back(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_value);
        Label = getIntent().getStringExtra("label");
        Global.getSingleton().Show(findViewById(R.id.txt_label), Label);
        Global.getSingleton().WriteEdit((EditText) findViewById(R.id.edt_valore), getIntent().getStringExtra("value"));
    }

    public void Conferma(View view) {
        Intent result = new Intent();
        result.putExtra("label", Label);
        result.putExtra("value", Global.getSingleton().ReadEdit((EditText) findViewById(R.id.edt_valore)));
        setResult(RESULT_OK, result);
        finish();
    }
}
