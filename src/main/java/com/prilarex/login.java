/*
 * Runs the login screen: on creation it reads the stored credentials from the "auth" preferences
 * and the cached coordinates from "settings", and when both a username and a password are stored
 * it fills the fields and starts a login at once. The Login button starts the same RemoteDataTask,
 * which reads the fields, posts them to get_login.php in the background and copies the returned
 * user record into Global and this activity's fields. onPostExecute then reports an unreachable
 * server or a rejected login, or clears the form and opens menu_cliente. onStart keeps any
 * incoming "text" extra in preferences as a pending message.
 */
package com.prilarex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class login extends AppCompatActivity {
    /**
     * Shared by every RemoteDataTask this activity starts.
     */
    JSONParser jParser = new JSONParser();

    Animation moveLogin;
    Dialog progressDialog;
    ArrayList<HashMap<String, Object>> menuList;
    int Permission;
    /**
     * Written by RemoteDataTask from the server reply; CittaUser is used after a successful login
     * to look up a position when none is cached.
     */
    String CittaUser,NazioneUser;
    /**
     * Outcome flags written in doInBackground and read in onPostExecute; each run resets both
     * before sending.
     */
    boolean Esito,Offline;

    public static final int REQUEST_READ_PHONE_STATE = 0;
    public static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 2;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 3;
    public static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 4;


    LinearLayout loginView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Permission=0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        SharedPreferences settings = this.getSharedPreferences("auth", Context.MODE_PRIVATE);
        String user = settings.getString("username", "");
        // The stored password goes through Decrypt here because RemoteDataTask saves it through
        // Encrypt; with nothing stored the default is an empty string.
        String pass  = Global.getSingleton().Decrypt(settings.getString("password", ""));

        settings = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Both coordinates default to 0, and onPostExecute treats 0,0 as no cached position.
        Global.Lat=settings.getFloat("Latitudine", 0);
        Global.Lon=settings.getFloat("Longitudine", 0);

        // Auto-login needs both values; if either is empty the form stays blank for manual entry.
        if (user.length() > 0 && pass.length() > 0)
        {
            Global.getSingleton().WriteEdit(findViewById(R.id.txt_user), user);
            Global.getSingleton().WriteEdit(findViewById(R.id.txt_pass), pass);

            // The task reads the two fields it was just filled with, so they must be written
            // before execute.
            RemoteDataTask task = new login.RemoteDataTask();
            task.execute();

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent=getIntent();
        if (intent!=null)
        {
            //Memorizzo il msg in pending
            String Messaggio= intent.getStringExtra("text");
            // Removing the extras stops a later onStart on the same intent from storing the
            // message a second time.
            getIntent().removeExtra("text");
            getIntent().removeExtra("type");
            if (Messaggio!=null)
            {
                SharedPreferences settings = this.getSharedPreferences("auth", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("message", Messaggio);
                // commit writes synchronously, so the message is stored before onStart returns.
                editor.commit();
            }
        }


    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }


    /**
     * Does not call super, so the back button leaves this screen open.
     */
    @Override
    public void onBackPressed() {


    }

    public void Registra(View view) {
        Intent i = new Intent(getApplicationContext(), new_registra.class);
        startActivity(i);
    }


    public void Recovery(View view) {
        Intent i = new Intent(getApplicationContext(), recovery.class);
        // Opens the recovery screen with no transition animation.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }





    /**
     * Sends the login request off the main thread and turns the reply into the Esito and Offline
     * flags for onPostExecute.
     */
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {
        String Password, Username;

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
            Esito = false;
            Offline = false;

            SharedPreferences settings = login.this.getSharedPreferences("auth", Context.MODE_PRIVATE);
            // Sent unencoded; an empty string when no value is stored.
            String tel = settings.getString("telephone", "");

            Username = Global.getSingleton().ReadEdit(findViewById(R.id.txt_user));
            Password = Global.getSingleton().ReadEdit(findViewById(R.id.txt_pass));
            String urlString = Global.Http_Address + "get_login.php";
            try
            {
                // Any exception while encoding is caught below and ignored, so the request goes
                // out with whatever entries were added before it.
                param.add(new BasicNameValuePair("user", Global.getSingleton().Encrypt(Username)));
                param.add(new BasicNameValuePair("pass", Global.getSingleton().Encrypt(Password)));
                param.add(new BasicNameValuePair("tel", tel));

            }
            catch(Exception e)
            {

            }
            JSONObject json = jParser.makeHttpRequest(urlString, "POST", param);
            try {
                // After Offline is set, the getString below throws on the null reply and the
                // generic catch takes it, so the run ends with Offline true and Esito false.
                if (json==null)
                {
                    Offline = true;
                }
                // Only the text "1" counts as success; any other value leaves Esito false and
                // shows the wrong-credentials message.
                String res = json.getString("success").toString();
                if (res.contentEquals("1")) {
                    JSONArray all_items = json.getJSONArray("items");
                    // Each item overwrites the same Global fields and saves the credentials again,
                    // so the last item's values remain.
                    for (int i = 0; i < all_items.length(); i++) {
                        JSONObject utente = all_items.getJSONObject(i);

                        // A non-numeric value throws NumberFormatException, caught below, so Esito
                        // stays false.
                        Global.Stato_Utente = Integer.parseInt(utente.getString("stato"));
                        Global.Id_Utente = Integer.parseInt(utente.getString("id"));
                        Global.Id_Utente_Rif = Integer.parseInt(utente.getString("id_rif"));
                        Global.Giorni = Integer.valueOf(utente.getString("giorni"));
                        Global.Registered = true;
                        Global.Email = Global.getSingleton().Decrypt(utente.getString("email"));
                        Global.Nome = Global.getSingleton().Decrypt(utente.getString("nome"));
                        Global.Sesso = utente.getString("sesso");
                        CittaUser = utente.getString("citta");
                        NazioneUser = utente.getString("nazione");
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("username", Username);
                        // Saved through Encrypt to match the Decrypt in onCreate.
                        editor.putString("password", Global.getSingleton().Encrypt(Password));
                        editor.commit();                    }
                    // Set even when the items array is empty, as long as success was "1".
                    Esito=true;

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
            // Offline is tested first because Esito is also false in that case.
            if (Offline) {
                Global.getSingleton().Show_Message(login.this,"Server non raggiungibile");
            } else if (!Esito) {
                Global.getSingleton().Show_Message(login.this,"Username o Password errati");

            } else {
                Global.getSingleton().WriteEdit(findViewById(R.id.txt_user), "");
                Global.getSingleton().WriteEdit(findViewById(R.id.txt_pass), "");

                // 0,0 is the default from onCreate, so the city from the reply is used to resolve
                // a position.
                if (Global.Lat==0 && Global.Lon==0)
                {
                    Global.getSingleton().getLocationFromAddress(CittaUser);
                }
                Global.getSingleton().getMsg();
                Intent i = new Intent(getApplicationContext(), menu_cliente.class);
                i.putExtra("Type","1");
                startActivity(i);
            }


        }
    }



    public void Login(View view) {
        // A new task is made for each press because an AsyncTask instance can be executed only
        // once.
        RemoteDataTask task = new login.RemoteDataTask();
        task.execute();

    }

    public void Privacy(View view) {
        Intent i = new Intent(this,show_pdf.class);
        // Hands the privacy PDF address to show_pdf through the "filename" extra.
        i.putExtra("filename","http://www.privacy-docs.example/app/Folder/Privacy.pdf");
        startActivity(i);
    }

}
