/*
 * Asks the server to send a recovery email for the address typed into the txt_user field. Recovery
 * starts RemoteDataTask only when that field is not empty. The task reads the field again on its
 * worker thread, sends the encrypted address to rec_user.php, and records the outcome in the
 * activity's Esito and Offline flags. onPostExecute then turns those two flags into one of three
 * messages on the UI thread.
 */
package com.prilarex;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class recovery extends AppCompatActivity {

    public static final int REQUEST_READ_CONTACTS = 1;
    public static final int REQUEST_READ_PHONE_STATE = 0;

    ArrayList<HashMap<String, Object>> menuList;

    // JSON Parser instance
    JSONParser jParser = new JSONParser();

    /**
     * True only when the server's reply carries success equal to "1"; reset to false at the start
     * of every request.
     */
    boolean Esito;
    LinearLayout loginView;
    Animation moveLogin;
    Dialog progressDialog;
    /**
     * Set when no JSON came back at all; onPostExecute checks it before Esito, so an unreachable
     * server always wins over any stale success flag.
     */
    boolean Offline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recovery);
    }

    // Navigator
    public void Back(View view) {
        finish();
    }

    // Chiamo servizio PHP
    public void Recovery(View view) {

        // Controllo che la email sia stata inserita
        EditText myEditText1 = (EditText) findViewById(R.id.txt_user);
        String mail = Global.getSingleton().ReadEdit(myEditText1);

        // An empty field starts no request and shows no message, so the button silently does
        // nothing.
        if (mail.length() > 0) {
            // Avvio AsyncTask
            new RemoteDataTask().execute();
        }

    }

    // Richiesta di recupero al server
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject json = new JSONObject();

            // Preparo parametri da inviare al server
            List<NameValuePair> params1 = new ArrayList<NameValuePair>();
            // Both flags are reset here, so a result left over from an earlier press cannot leak
            // into this one.
            Esito = false;
            Offline = false;

            // Recupero dati
            EditText myEditText1 = (EditText) findViewById(R.id.txt_user);
            String mail = Global.getSingleton().ReadEdit(myEditText1);

            // Creo URL
            String url_select = Global.Http_Address + "rec_user.php";
            // The address goes out under the key "mail" only after passing through Global's
            // Encrypt, never as typed.
            params1.add(new BasicNameValuePair("mail", Global.getSingleton().Encrypt(mail)));

            // Invio richiesta HTTP
            json = jParser.makeHttpRequest(url_select, "GET", params1);

            try {
                // Controllo se il server è raggiungibile
                if (json == null) {
                    Offline = true;
                    return null;
                }

                // checking for success TAG
                String success = json.getString("success");
                // Any other value, or a reply without a success key (a JSONException that is
                // caught below), leaves Esito false, and the user sees "Email errata".
                if (success.contentEquals("1")) {
                    Esito = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {

            // Verifico esito visualizzo messaggi
            if (Offline) {
                Global.getSingleton().Show_Message(recovery.this, "Server non raggiungibile");
            } else if (Esito) {
                // Only the success message passes the extra argument 1 to Show_Message; the two
                // failure messages use the two-argument form.
                Global.getSingleton().Show_Message(recovery.this, "Email inviata con successo", 1);
            } else {
                Global.getSingleton().Show_Message(recovery.this, "Email errata");
            }
        }

    }
}
