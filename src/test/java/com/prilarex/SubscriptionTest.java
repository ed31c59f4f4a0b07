package com.prilarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import backend.BackEnd;
import billing.BillingService;

/** Subscriptions (lista_abbonamenti) bought through pagamento, unpaid and paid. */
public class SubscriptionTest extends AppTest {

    @Test
    public void unpaidPaymentSaysSoAndRecordsNothing() throws Exception {
        newUser();
        assertEquals("Pagamento non effettuato", buy(0));
        assertEquals("0", user().getString("giorni"));
        assertEquals("", Global.customerId);
    }

    @Test
    public void paidPaymentIsRecordedWithItsDaysAndCustomerId() throws Exception {
        newUser();
        BillingService.Pagato = true;
        try {
            assertEquals("Pagamento effettuato con successo", buy(1));
        } finally {
            BillingService.Pagato = false;
        }
        int giorni = Integer.parseInt(catalogue().getJSONObject(1).getString("giorni"));
        assertEquals(String.valueOf(giorni), user().getString("giorni"));
        waitFor(() -> Global.Giorni == giorni);
        assertNotEquals("", Global.customerId);
        waitFor(() -> Global.customerId.equals(stored("stripeId")));
    }

    /** Opens the list, checks the grid against get_abbonamenti, taps package i, pays in pagamento
     *  and hands pagamento's result back to the list; answers the message shown. */
    private static String buy(int i) throws Exception {
        lista_abbonamenti lista = open(lista_abbonamenti.class, null);
        GridView grid = lista.findViewById(R.id.simpleGridView);
        JSONArray items = catalogue();
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == items.length());
        ListAdapter adapter = grid.getAdapter();
        for (int k = 0; k < items.length(); k++) {
            TextView cell = adapter.getView(k, null, grid).findViewById(R.id.txt_testo);
            JSONObject a = items.getJSONObject(k);
            assertEquals(a.getString("giorni") + " Giorni a € " + a.getString("prezzo"), cell.getText().toString());
        }
        JSONObject a = items.getJSONObject(i);
        grid.performItemClick(adapter.getView(i, null, grid), i, adapter.getItemId(i));
        Intent toPay = nextScreen(lista);
        assertEquals(pagamento.class.getName(), toPay.getComponent().getClassName());
        assertEquals(a.getString("prezzo"), toPay.getStringExtra("Costo"));
        assertEquals(a.getString("giorni"), toPay.getStringExtra("Giorni"));
        assertEquals(a.getString("product_id"), toPay.getStringExtra("productId"));

        pagamento pay = open(pagamento.class, toPay);
        assertEquals(a.getString("testo"), text(pay, R.id.txt_descrizione));
        assertTrue(text(pay, R.id.txt_giorni).contains(a.getString("giorni")));
        assertTrue(text(pay, R.id.txt_prezzo).contains(a.getString("prezzo")));
        pay.findViewById(R.id.btn_paga).performClick();
        assertTrue(pay.isFinishing());
        shadowOf(lista).receiveResult(toPay, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        return nextMessage();
    }

    private static int utenti;

    /** A registered user, created as new_registra does. */
    private static void newUser() throws Exception {
        String nome = "abbonato" + System.nanoTime() + "_" + (++utenti);
        JSONObject r = post("New_Insert_User", "uuid", nome, "user", Global.getSingleton().Encrypt(nome),
                "pass", Global.getSingleton().Encrypt("segreta"), "email", Global.getSingleton().Encrypt(nome + "@posta.example"),
                "nome", Global.getSingleton().Encrypt(nome), "nascita", "19900101", "sesso", "M", "id", "0", "id_rif", "0");
        Global.Id_Utente = r.getInt("id");
        Global.Id_Utente_Rif = r.getInt("id_rif");
        Global.Registered = true;
        Global.Giorni = 0;
        Global.customerId = "";
    }

    private static JSONObject user() {
        return post("get_user", "id_rif", String.valueOf(Global.Id_Utente_Rif)).optJSONArray("items").optJSONObject(0);
    }

    private static JSONArray catalogue() {
        return post("get_abbonamenti", "tipo", "ANDROID").optJSONArray("items");
    }

    /** A field update_user2 stored on my account (no app call reads it back, so it is read in place). */
    @SuppressWarnings("unchecked")
    private static String stored(String campo) throws Exception {
        Field f = BackEnd.class.getDeclaredField("utenti");
        f.setAccessible(true);
        return ((Map<String, Map<String, String>>) f.get(backEnd)).get(String.valueOf(Global.Id_Utente)).get(campo);
    }
}
