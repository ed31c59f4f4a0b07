/*
 * Verifies the user's phone number through Firebase phone authentication and then registers it
 * with the app's server. onCreate pre-fills the phone field with "+" and the SIM country's dialing
 * prefix and sets Fase to 1. Richiedi then either asks Firebase to send an SMS (Fase 1) or
 * verifies the typed code (Fase 2, set by onCodeSent). A successful sign-in, or an instant
 * verification, stores number, verification id and code in the "auth" preferences and starts
 * RemoteDataTask. That task posts them to Validate_User.php and either opens verifica_msg or
 * resets the form to phone entry. While the activity runs, a one-second timer keeps the unread
 * badge in step with Global.UnreadMsg.
 */
package com.prilarex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class registra extends AppCompatActivity {

    // Variabili globali
    private ProgressDialog progressDialog;
    /**
     * Shows the progress text of each step: request sent, code received, registration in progress.
     */
    private TextView statusTxt;
    /**
     * Disabled while a Firebase request is pending; every verification callback and the sign-in
     * listener enable it again.
     */
    private Button btnRec;
    private TextView label1;
    private TextView label2;

    // Firebase objects
    private FirebaseAuth mAuth;
    public String TAG = "Firebase";
    /**
     * Filled by onCodeSent. getCredential needs it to build the credential, and it is both saved
     * to preferences and posted to the server.
     */
    private String mVerificationId;
    /**
     * Holds the typed code, the SMS code read during auto-verification, or "0000" when Firebase
     * verified the number without an SMS code.
     */
    private String codeReceive;
    private String phoneNumber;

    /**
     * True only when Validate_User.php answered success "1"; reset at the start of each
     * RemoteDataTask.
     */
    boolean Esito;
    boolean Offline;
    JSONParser jParser = new JSONParser();

    // Badge
    private Timer badgeRenew;

    /**
     * Starts at most one timer: the null check stops repeated calls from onCreate and onRestart
     * from stacking timers. Each tick, first at once and then every 1000 ms, hands work to
     * AsyncTask's executor and then to the UI thread, because views may only be changed there. For
     * example, UnreadMsg 3 shows "3" and makes the badge visible, while 0 sets "0" and hides it.
     */
    private void show_badge(final TextView badge) {
        // Aggiorno il badge ogni secondo
        if (badgeRenew == null) {
            // we haven't started threads yet - start them
            badgeRenew = new Timer();
            badgeRenew.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                registra.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Global.UnreadMsg == 0) {
                                            badge.setText("0");
                                            badge.setVisibility(View.INVISIBLE);
                                        } else {
                                            badge.setText(String.format("%d", Global.UnreadMsg));
                                            badge.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot take new tasks, so it is dropped here; onRestart's call to
        // show_badge then finds null and builds a fresh one.
        if (badgeRenew != null) {
            badgeRenew.cancel();
            badgeRenew = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        show_badge((TextView) findViewById(R.id.badge));
    }

    // Navigator
    public void Lista_Chat(View view) {
        // The chat list and the profile open only once Global.Registered is true. CLEAR_TOP plus
        // finish() keeps this screen out of the back stack.
        if (Global.Registered==true) {
            Intent intent = new Intent(this, lista_chat.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
           Global.getSingleton().Show_Message(this, "Effettuate la registrazione per accedere alle funzionalità complete");
        }
    }

    public void Profilo(View view) {
        if (Global.Registered==true) {
            Intent intent = new Intent(this, profilo.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            Global.getSingleton().Show_Message(this, "Effettuate la registrazione per accedere alle funzionalità complete");
        }
    }

    /**
     * The client menu opens whether or not the user is registered.
     */
    public void Main(View view) {
        Intent intent = new Intent(this, menu_cliente.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void Options(View view) {
        finish();
    }

    // Gesto freccia indietro
    @Override
    public void onBackPressed() {
        // The back gesture is routed through Back, which simply finishes the activity.
        Back(null);

    }

    public void change(View view) {
    }

    /**
     * Firebase sends the SMS with a 60-second timeout. The callbacks run on the main thread, so
     * mCallbacks can touch views directly; every outcome arrives there.
     */
    private void sendVerificationCode(String number) {
        statusTxt.setText("Invio richiesta....");
        PhoneAuthProvider.getInstance()
                .verifyPhoneNumber(
                        number,
                        60,
                        TimeUnit.SECONDS,
                        TaskExecutors.MAIN_THREAD,
                        mCallbacks);
    }

    // Verifica codice inserito manualmente 
    public void SendCodeManual(View view) {
        // Store the Code recived in manual mode
        EditText myEditText1 = (EditText) findViewById(R.id.txt_phone);
        // The code is read from txt_phone, the same field onCodeSent cleared and re-hinted for
        // code entry.
        codeReceive = myEditText1.getText().toString();

        statusTxt.setText("Codice ricevuto, verifica in corso.....");
        verifyVerificationCode(codeReceive);
    }

    private void verifyVerificationCode(String code) {
        //creating the credential
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, code);

        //signing the user
        signInWithPhoneAuthCredential(credential);
    }

    /**
     * The listener is bound to this activity. On success and on failure alike, it first puts the
     * form back into phone-number mode (hint, Fase 1), so a rejected code means requesting a new
     * SMS.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        btnRec.setEnabled(true);
                        EditText myEditText3 = (EditText) findViewById(R.id.txt_phone);
                        myEditText3.setHint("Numero di telefono");
                        Fase = 1;

                        if (task.isSuccessful()) {
                            Log.d(TAG, "Autorizato");
                            statusTxt.setText("Codice autorizzato, registrazione in corso....");

                            // store telphone number in shared preference
                            SharedPreferences pref = getSharedPreferences("auth", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("telephone", phoneNumber);
                            editor.putString("verificationId", mVerificationId);
                            editor.putString("code", codeReceive);
                            editor.commit();
                            new RemoteDataTask().execute();
                        } else {
                            //verification unsuccessful.. display an error message
                            String message = "Somthing is wrong, we will fix it soon...";
                            // A generic message is shown unless Firebase reports the credential
                            // itself as invalid, which usually means a wrong code.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                message = "Invalid code entered...";
                            }
                            Toast.makeText(registra.this, message, Toast.LENGTH_LONG).show();
                        }
                    }

                });
    }

    // Navigator
    public void Back(View view) {
        finish();
    }

    // Call back lasciare dentro la activity
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            // rendo attivo il bottone
            btnRec.setEnabled(true);
            // A null SMS code means Firebase verified the number without one. That credential is
            // not signed in here; the placeholder "0000" is saved and posted instead.
            String code = credential.getSmsCode();
            if (code != null) {
                codeReceive = code;
                statusTxt.setText("Codice ricevuto, verifica in corso.....");
                // An SMS code read automatically goes through the same getCredential and sign-in
                // path as a typed code.
                verifyVerificationCode(code);
            } else {
                codeReceive = "0000";
                Log.d(TAG, "Autorizato");
                statusTxt.setText("Numero già autorizzato, registrazione in corso....");
                // store telphone number in shared preference
                SharedPreferences pref = getSharedPreferences("auth", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("telephone", phoneNumber);
                editor.putString("verificationId", mVerificationId);
                editor.putString("code", codeReceive);
                editor.commit();
                new RemoteDataTask().execute();
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // rendo attivo il bottone
            btnRec.setEnabled(true);
            // Only Firebase's own error text is shown; Fase and the form are left as they were.
            Toast.makeText(registra.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Codice inviato, preparo il form per l'inserimento del codice
        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            // s is the verification id that getCredential later needs. Fase 2 makes the next
            // Richiedi press call SendCodeManual instead of sending a new SMS.
            super.onCodeSent(s, forceResendingToken);
            statusTxt.setText("Richiesta inviata....");

            label1.setVisibility(View.INVISIBLE);
            label2.setText("Inserisci il codice che ti abbiamo mandato tramite SMS\"");

            EditText myEditText = (EditText) findViewById(R.id.txt_phone);
            myEditText.setText("");
            myEditText.setHint("Code");
            Fase = 2;

            // rendo attivo il bottone
            btnRec.setEnabled(true);

            //storing the verification id that is sent to the user
            mVerificationId = s;
        }
    };

    // Recupero identificativo nazione della SIM per ricavare il prefisso internazionale
    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // Ricavo stringa identificativo Nazione
        CountryID = manager.getSimCountryIso().toUpperCase();

        // Recupero array con codici telefonici
        String[] rl = this.getResources().getStringArray(R.array.CountryCodes);

        // Prendo solo il prefisso e la nazione associata
        for (int i = 0; i < rl.length; i++) {
            String[] g = rl[i].split(",");

            // se esiste ritorno il prefisso
            if (g[1].trim().equals(CountryID.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }

        return CountryZipCode;
    }

    // Validazione con valori di prova
    public void check(View view) {
        // Skips Firebase entirely: it takes the typed number, sets fixed code, Uuid and
        // verification id values, and posts straight to the server.
        EditText myEditText1 = (EditText) findViewById(R.id.txt_phone);
        phoneNumber = myEditText1.getText().toString();
        codeReceive = "123456";
        Global.Uuid = "1234567890";
        mVerificationId = "123456";
        // Richiedo la validazione lato server
        new RemoteDataTask().execute();
    }

    // Controllare formato numero di telefono in ingresso
    private static boolean isValidPhoneNumber(CharSequence target) {
        // Null or empty input fails; anything else must fully match Android's Patterns.PHONE.
        return !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches();
    }

    /**
     * 1 means waiting for a phone number and 2 means waiting for the SMS code; onCreate sets 1
     * before any button can be pressed.
     */
    int Fase = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registra);

        //initializing objects
        statusTxt = (TextView) findViewById(R.id.txt_status);
        statusTxt.setText("");
        // The Firebase app is initialised before FirebaseAuth.getInstance is called.
        FirebaseApp.initializeApp(this);
        mAuth = FirebaseAuth.getInstance();

        // Recupero prefisso dalla SIM ( devo identificare la nazione )
        String zip = "+" + GetCountryZipCode();

        // Imposto
        Global.getSingleton().WriteEdit(findViewById(R.id.txt_phone), zip);
        // Puntatori label superiori
        label1 = findViewById(R.id.label1);
        label2 = findViewById(R.id.label2);
        label2.setText("Per ottenere la verifica del profilo inserisci il tuo numero di telefono");
        label1.setVisibility(View.VISIBLE);

        // Attivo il bottone
        btnRec = findViewById(R.id.btn_rec);
        Fase = 1;

        // Badge
        show_badge((TextView) findViewById(R.id.badge));

    }

    // Verifico Richiesta
    public void Richiedi(View view) {

        // Fase 1 sends a verification request for the typed number; any other phase treats the
        // field's content as the code.
        if (Fase == 1) {
            EditText myEditText3 = (EditText) findViewById(R.id.txt_phone);
            phoneNumber = myEditText3.getText().toString();

            // An invalid number only shows a message, and the button stays enabled.
            if (isValidPhoneNumber(phoneNumber)) {
                // disattivo il bottone
                btnRec.setEnabled(false);
                sendVerificationCode(phoneNumber);
            } else {
                Global.getSingleton().Show_Message(this, "Inserire un numero valido");
            }
        } else {
            SendCodeManual(view);
        }

    }

    // Simulo operazione salvando dati di prova
    public void Simula(View view) {

        // Overwrites the "auth" preferences with fixed values; no Firebase call and no server
        // request are made.
        codeReceive = "123456";
        phoneNumber = "+16505554567";
        mVerificationId = "";

        // store telphone number in shared preference
        SharedPreferences pref = getSharedPreferences("auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("telephone", phoneNumber);
        editor.putString("verificationId", mVerificationId);
        editor.putString("code", codeReceive);
        editor.commit();

    }

    // Recupero dati utente - Aggiorno DB
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * A fresh task is created for every request, so this flag never carries over between
         * attempts.
         */
        boolean invalidNumber = false;

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject json = new JSONObject();

            // Preparo parametri da inviare al server
            List<NameValuePair> params1 = new ArrayList<NameValuePair>();
            Esito = false;

            // Creo URL
            String url_select = Global.Http_Address + "Validate_User.php";

            // Preparo la stringa da passare
            params1.add(new BasicNameValuePair("campo1", phoneNumber));
            params1.add(new BasicNameValuePair("campo2", Global.Uuid));
            params1.add(new BasicNameValuePair("campo3", mVerificationId));
            params1.add(new BasicNameValuePair("campo4", codeReceive));
            params1.add(new BasicNameValuePair("campo5", String.valueOf(Global.Id_Utente)));

            // Invio richiesta HTTP
            json = jParser.makeHttpRequest(url_select, "POST", params1);

            try {
                // Controllo se il server è raggiungibile
                if (json == null) {
                    Offline = true;
                }

                // checking for success TAG
                if (json.getString("success").contentEquals("1")) {
                    Esito = true;
                } else if (json.getString("success").contentEquals("-1")) {
                    invalidNumber = true;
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
            // Per la attesa di operazioni in background
            progressDialog = ProgressDialog.show(registra.this, "", "Aggiornamento in corso...", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();

            // Verifico esito, in caso di errore ripristino form iniziale
            try {
                // On success verifica_msg opens and this screen finishes. Otherwise Fase returns
                // to 1 and the labels are restored, so the next press requests a new SMS.
                if (Esito) {
                    statusTxt.setText("");
                    Intent intent = new Intent(registra.this, verifica_msg.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Fase = 1;
                    label1.setVisibility(View.VISIBLE);
                    label2.setText("Per ottenere la verifica del profilo inserisci il tuo numero di telefono");
                    if (invalidNumber) {
                        Global.getSingleton().Show_Message(registra.this, "Numero di telefono già associato ad altro utente");
                    } else {
                        Global.getSingleton().Show_Message(registra.this, "Errore in fase di validazione utente.");
                    }
                }
            } catch (Exception ex) {
                // Stampo errore in debug
                ex.printStackTrace();
            }
        }

    }
}
