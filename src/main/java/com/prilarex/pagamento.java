package com.prilarex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import billing.BillingService;

import java.util.HashMap;

/**
 * Payment of one package: shows "Descrizione", "Costo" and "Giorni" and pays "productId" through
 * the billing service. The answer goes back as RESULT_OK with a "feedback" map: "status" ("Ko"
 * or "succeeded"), "pay", "client_secret", "source", "created".
 */
public class pagamento extends AppCompatActivity {
    String Descrizione, Costo, Giorni, ProductId;

    public void Back(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagamento);
        Descrizione = getIntent().getStringExtra("Descrizione");
        Costo = getIntent().getStringExtra("Costo");
        Giorni = getIntent().getStringExtra("Giorni");
        ProductId = getIntent().getStringExtra("productId");
        // The description may carry the list's <font> markup.
        ((TextView) findViewById(R.id.txt_descrizione)).setText(Html.fromHtml(Descrizione == null ? "" : Descrizione));
        Global.getSingleton().Show(findViewById(R.id.txt_giorni), Giorni == null ? "" : String.format("%s Giorni", Giorni));
        Global.getSingleton().Show(findViewById(R.id.txt_prezzo), Costo == null ? "" : String.format("€ %s", Costo));
    }

    public void Paga(View view) {
        BillingService.Esito esito = BillingService.paga(ProductId, Costo);
        HashMap<String, String> feedback = new HashMap<String, String>();
        feedback.put("status", esito.pagato ? "succeeded" : "Ko");
        feedback.put("pay", "stripe");
        feedback.put("client_secret", esito.clientSecret);
        feedback.put("source", esito.source);
        feedback.put("created", esito.created);
        if (esito.pagato) {
            Global.customerId = esito.customerId;
        }
        Intent result = new Intent();
        result.putExtra("feedback", feedback);
        setResult(RESULT_OK, result);
        finish();
    }
}
