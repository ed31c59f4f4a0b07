package com.prilarex;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class profilo extends AppCompatActivity {
    JSONParser jParser = new JSONParser();
    private Dialog progressDialog;
    private Timer badgeRenew;


    @Override
    protected void onStop() {
        super.onStop();
        if (badgeRenew!=null){
            badgeRenew.cancel();
            badgeRenew=null;
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        show_badge((TextView) findViewById(R.id.badge));
    }

    /**
     * Same one-second badge polling as the gallery screen. It stops in onStop.
     */
    private void show_badge(final TextView badge){
        if (badgeRenew==null) {
            badgeRenew = new Timer();
            badgeRenew.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                profilo.this.runOnUiThread( new Runnable()
                                {
                                    public void run()
                                    {
                                        if (Global.UnreadMsg==0)
                                        {
                                            badge.setText("0");
                                            badge.setVisibility(View.INVISIBLE);
                                        } else {
                                            badge.setText(String.format("%d",Global.UnreadMsg));
                                            badge.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } );


                            } catch (Exception e) {

                            }
                        }
                    });


                }

            }, 0, 1000); // updates every second
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profilo);
        TextView  badge = (TextView) findViewById(R.id.badge);

        show_badge(badge);
        // Fields start blank until RemoteInfoTask fills them.
        Global.getSingleton().Show(findViewById(R.id.txt_nome), "");
        Global.getSingleton().Show(findViewById(R.id.txt_professione), "");
        Global.getSingleton().Show(findViewById(R.id.txt_giorni), "");
        new RemoteInfoTask().execute();


    }
    public void Lista_Chat(View view) {
        if (Global.Registered) {
            Intent intent = new Intent(this, lista_chat.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else
            Global.getSingleton().Show_Message(profilo.this, "Effettuate la registrazione per accedere alle funzionalit\u00e0 complete");
    }
    public void Main(View view) {
        Intent intent = new Intent(this, menu_cliente.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    public void Options(View view) {
        Intent intent = new Intent(this, options.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    public void MioProfilo(View view) {
        Intent i = new Intent(getApplicationContext(), user_profile.class);
        // The user's own id is passed as a string extra.
        i.putExtra("id", String.valueOf(Global.Id_Utente_Rif));
        startActivity(i);
    }
    public void Gallery(View view){
        Intent i = new Intent(getApplicationContext(), photo_gallery.class);
        startActivity(i);
    }
    public void Abbonamenti(View view){
        Intent i = new Intent(getApplicationContext(), lista_abbonamenti.class);
        startActivity(i);
    }
    public void Update_Profilo(View view){
        Intent i = new Intent(getApplicationContext(), gallery.class);
        startActivity(i);
    }
    /**
     * This screen is already the profile, so its own button does nothing.
     */
    public void Profilo(View view) {


    }

    private class RemoteInfoTask extends AsyncTask<Void, Void, Void> {
        HashMap<String, Object> linea;
        boolean EmptyList;

        @Override
        protected Void doInBackground(Void... params) {

            EmptyList = true;
            JSONObject json = new JSONObject();
            List<NameValuePair> params2 = new ArrayList<NameValuePair>();

            String url = "";

            url = Global.Http_Address + "get_user.php";


            // The current user is requested by id_rif, taken from Global.Id_Utente_Rif.
            params2.add(new BasicNameValuePair("id_rif", String.valueOf(Global.Id_Utente_Rif)));
            json = jParser.makeHttpRequest(url, "POST", params2);
            try {
                if (json.getString("success").toString().contentEquals("1")) {
                    EmptyList = false;
                    JSONArray jArray = json.getJSONArray("items");
                    // With several items, linea and the Global fields end up holding the last one.
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        linea = new HashMap<String, Object>();
                        linea.put("ID", json_data.getString("id"));
                        linea.put("FOTO", json_data.getString("foto"));
                        linea.put("NOME", json_data.getString("nome"));
                        linea.put("PROFESSIONE", json_data.getString("professione"));
                        linea.put("ETA", json_data.getString("age"));
                        linea.put("NOTIFICA", json_data.getString("notifica"));
                        linea.put("CITTA", json_data.getString("citta"));
                        linea.put("EMAIL", json_data.getString("email"));
                        linea.put("NAZIONE", json_data.getString("nazione"));
                        String nascita = json_data.getString("nascita");
                        try {
                            // yyyyMMdd -> dd/MM/yyyy
                            int anno = Integer.valueOf(nascita.substring(0, 4));
                            int mese = Integer.valueOf(nascita.substring(4, 6));
                            int giorno = Integer.valueOf(nascita.substring(6, 8));
                            nascita = String.format("%02d/%02d/%04d", giorno, mese, anno);
                        } catch (Exception ex) {

                        }


                        linea.put("NASCITA", nascita);
                        linea.put("SESSO", json_data.getString("sesso"));


                        // A non-numeric stato, id or giorni throws and jumps to the catch. Fields
                        // already assigned keep their new values.
                        Global.Stato_Utente = Integer.parseInt(json_data.getString("stato"));
                        Global.Id_Utente = Integer.parseInt(json_data.getString("id"));
                        Global.Sesso = json_data.getString("sesso");
                        Global.Giorni = Integer.valueOf(json_data.getString("giorni"));
                        Global.Foto = json_data.getString("foto");



                    }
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

            try {
                // If the request failed, linea is still null and the exception is swallowed, so
                // the fields keep the blanks set in onCreate.
                String nome = Global.getSingleton().Decrypt(linea.get("NOME").toString());
                String eta = linea.get("ETA").toString();

                // e.g. nome "X" with eta "30" shows "X, 30".
                String nome_eta = String.format("%s, %s", nome, eta);
                Global.getSingleton().Show(findViewById(R.id.txt_nome), nome_eta);


                String prof = Global.getSingleton().Decrypt(linea.get("PROFESSIONE").toString());
                Global.getSingleton().Show(findViewById(R.id.txt_professione), prof);

                String Giorni = String.format("%d",Global.Giorni);
                Global.getSingleton().Show(findViewById(R.id.txt_giorni), Giorni);
                final ImageView imgSfondo = (ImageView) findViewById(R.id.imgView);


                // The photo is fetched off the UI thread, and post() hands the bitmap back to the
                // view's thread.
                new Thread(new Runnable() {
                    public void run() {
                        final Bitmap bitmap = Global.getSingleton().LoadFromUrl(linea.get("FOTO").toString());
                        imgSfondo.post(new Runnable() {
                            public void run() {
                                imgSfondo.setImageBitmap(bitmap);
                            }
                        });


                    }
                }).start();

                Global.Foto = linea.get("FOTO").toString();

            } catch (Exception ex) {

            }
        };
    }
}
