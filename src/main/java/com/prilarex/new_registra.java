/*
 * Drives the registration form: on creation it asks for several runtime permissions, and once
 * phone-state access is granted it builds a device identifier into Global.Uuid. The gender buttons
 * and the date picker fill Sesso and gg, mm, aa; PreparaDati checks these and the text fields,
 * builds the param list and starts RemoteSendDataTask, which appends the referral id, posts
 * everything to New_Insert_User.php and stores the returned ids in Global. On success the
 * credentials are saved to the "auth" preferences and, two seconds later, ricerca opens and this
 * activity finishes.
 */
package com.prilarex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bruce.pickerview.popwindow.DatePickerPopWin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class new_registra extends AppCompatActivity {
    public static final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 100;
    JSONParser jParser = new JSONParser();
    String Sesso;
    /**
     * Day, month and year from the date picker; all three at 0 mean no date has been picked yet.
     */
    int gg,mm,aa;
    private ArrayAdapter<String> spinnerAdapterGG,spinnerAdapterMM,spinnerAdapterAA;
    Spinner spinner1,spinner2,spinner3;
    /**
     * Rebuilt by each PreparaDati call and read by RemoteSendDataTask, which appends one more
     * entry to it.
     */
    ArrayList<NameValuePair> param;
    private Dialog progressDialog;
    Button btn_maschio,btn_femmina;

    /**
     * The answer arrives in onRequestPermissionsResult under ASK_MULTIPLE_PERMISSION_REQUEST_CODE.
     */
    void Check_Permissions() {
        ActivityCompat.requestPermissions(new_registra.this,
                new String[]{Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA
        },ASK_MULTIPLE_PERMISSION_REQUEST_CODE);

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks only the phone-state permission, whatever the request code or result array, so
        // any callback after that permission is granted rebuilds the identifier.
        if (ActivityCompat.checkSelfPermission(new_registra.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {


            Get_UUID();

        }
    }
    /**
     * Builds the identifier as the device id, a dash and the Android ID; if anything in the outer
     * block throws, the Android ID alone is used. A null device id becomes the text "null" in the
     * concatenation.
     */
    private void Get_UUID() {
        try   {
            TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE));
            @SuppressLint("MissingPermission")
            String tmDevice = telephonyManager.getDeviceId();
            tmDevice+="-";
            try
            {
                // If this lookup fails the identifier keeps only the device id followed by the
                // dash.
                String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                tmDevice+=androidId;

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            Global.Uuid = tmDevice;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            Global.Uuid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_registra);
        btn_maschio = findViewById(R.id.btn_maschio);
        btn_femmina = findViewById(R.id.btn_femmina);
        // Sesso starts empty so PreparaDati rejects the form until a gender button is pressed.
        gg=0;mm=0;aa=0;Sesso="";
        Check_Permissions();
    }


    @Override
    protected void onStart() {
        super.onStart();
        findViewById(R.id.btn_femmina).requestFocus();

    }

    /**
     * Sets Sesso to "M" and swaps the two buttons' styles; only "M" or "F" pass the check in
     * PreparaDati.
     */
    public void Maschio(View view) {
        Sesso="M";
        btn_femmina.setBackgroundResource(R.drawable.circle_button_borded);
        btn_femmina.setTextColor(Color.parseColor("#FFBCBCBC"));
        btn_maschio.setBackgroundResource(R.drawable.circle_button);
        btn_maschio.setTextColor(Color.parseColor("#ffffffff"));
    }

    public void Femmina(View view) {
        Sesso="F";
        btn_maschio.setBackgroundResource(R.drawable.circle_button_borded);
        btn_maschio.setTextColor(Color.parseColor("#FFBCBCBC"));
        btn_femmina.setBackgroundResource(R.drawable.circle_button);
        btn_femmina.setTextColor(Color.parseColor("#ffffffff"));
    }




    /**
     * Has its own Esito and Offline flags, written in doInBackground and read in onPostExecute.
     */
    private class RemoteSendDataTask extends AsyncTask<Void, Void, Void> {
        boolean Esito,Offline;
        String ResultCode;

        @Override
        protected Void doInBackground(Void... params) {
            Esito = false;
            ResultCode = "";
            String urlString = Global.Http_Address + "New_Insert_User.php";
            // Relies on PreparaDati having just built param; the referral id is added last.
            param.add(new BasicNameValuePair("id_rif", String.valueOf(Global.Id_Utente_Rif)));

            JSONObject json = jParser.makeHttpRequest(urlString, "POST", param);
            try {
                // After Offline is set, the getString below throws on the null reply and the catch
                // takes it, leaving ResultCode empty.
                if (json==null)
                {
                    Offline = true;
                }
                // "1" means success; onPostExecute maps "-1" and "-2" to their own messages and
                // anything else to a generic failure.
                ResultCode = json.getString("success").toString();
                if (ResultCode.contentEquals("1")) {
                    Esito=true;
                    Global.Id_Utente = json.getInt("id");
                    Global.Id_Utente_Rif = json.getInt("id_rif");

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
            // Kept in the activity's field so onPostExecute can dismiss it.
            progressDialog = ProgressDialog.show(new_registra.this, "", "Registrazione in corso...", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(Void result) {
            try
            {
                // Dismissed before any branch so every outcome closes the dialog.
                progressDialog.dismiss();
                if (!Esito) {
                    // Offline is tested inside the failure branch because Esito is always false
                    // when the server cannot be reached.
                    if (Offline)
                    {
                        Global.getSingleton().Show_Message(new_registra.this,"Server non raggiungibile");
                    }
                    else
                    if (ResultCode.contentEquals("-1"))
                    {
                        Global.getSingleton().Show_Message(new_registra.this,"Email già presente");

                    }
                    else
                    if (ResultCode.contentEquals("-2"))
                    {
                        Global.getSingleton().Show_Message(new_registra.this,"Username e password già presenti");
                    }
                    else
                    {
                        Global.getSingleton().Show_Message(new_registra.this,"Registrazione fallita");
                    }

                }
                else
                {
                        Global.Sesso=Sesso;

                        // The credentials are read again from the fields, and the password goes
                        // through Encrypt so login.onCreate can decrypt it.
                        SharedPreferences settings = new_registra.this.getSharedPreferences("auth", Context.MODE_PRIVATE);SharedPreferences.Editor editor = settings.edit();
                        editor.putString("username", Global.getSingleton().Read(new_registra.this.findViewById(R.id.txt_user)));
                        editor.putString("password", Global.getSingleton().Encrypt(Global.getSingleton().Read(new_registra.this.findViewById(R.id.txt_pass))));
                        editor.commit();

                        Global.getSingleton().Show_Message(new_registra.this,"Aggiornamento profilo completato");
                        // Navigation waits 2000 ms, leaving the confirmation on screen meanwhile;
                        // CLEAR_TOP and finish keep this form off the back stack.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Intent i = new Intent(new_registra.this, ricerca.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                            }
                        }, 2000);


                }
            }
            catch (Exception ex)
            {ex.printStackTrace();}


        }
    }


    /**
     * Expects a zero-based month, as Calendar does. The year gap drops by one when this year's
     * birthday has not come yet: today month 5 day 10 against birth month 5 day 15 with a gap of
     * 24 gives 23.
     */
    private int getAge(int year, int month, int day){
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        dob.set(year, month, day);

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))){
            age--;
        }

        return age;
    }

    /**
     * False for null or empty input; otherwise the text must match the platform's e-mail pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Runs the checks in order and stops at the first failure with its message; only a form that
     * passes all of them starts the upload.
     */
    public void PreparaDati(View view) {
        // A new list on each press, so entries from an earlier attempt do not pile up.
        param = new ArrayList<NameValuePair>();
        // Controllo i dati se sono corretti
        boolean Valido=true;
        if (!Sesso.equals("F") && !Sesso.equals("M"))
        {
            Valido=false;
            Global.getSingleton().Show_Message(new_registra.this,"Selezionare il sesso");
            return;
        }
        // Counts the email, username, password and a picked year; all four are needed, so an empty
        // email also ends in the missing-fields message.
        int contatore = 0;
        if (Global.getSingleton().Read(findViewById(R.id.txt_mail)).length() > 0)
        {
            if (!isValidEmail(Global.getSingleton().Read(findViewById(R.id.txt_mail)))) {
                Valido=false;
                Global.getSingleton().Show_Message(new_registra.this,"Campo email non valido");
                return;
            }
            contatore++;
        }
        // Four-digit year then two-digit month and day, so mm 3 becomes "03" in the result.
        String dataSelezionata = String.format("%04d%02d%02d", aa, mm, gg);
        // The code treats mm as one-based, so it subtracts one for getAge. With no date picked the
        // year is 0 and the computed age is very large, so this passes and the aa check below
        // rejects the form.
        if (getAge( aa, mm - 1, gg) < 18) {
            Valido=false;
            Global.getSingleton().Show_Message(new_registra.this,"Attenzione!! Per usufruire del servizio devi essere maggiorenne");
            return;
        }
        if (Global.getSingleton().Read(findViewById(R.id.txt_user)).length() > 0)
        {
            contatore++;
        }
        if (Global.getSingleton().Read(findViewById(R.id.txt_pass)).length() > 0)
        {
            contatore++;
        }
        if (aa > 0)
        {
            contatore++;
        }
        if (contatore!=4) {
            Valido=false;
            Global.getSingleton().Show_Message(new_registra.this,"Completare tutti i campi obbligatori");
            return;
        }

        if (Valido) {
            param.add(new BasicNameValuePair("uuid",Global.Uuid));
            try {
                param.add(new BasicNameValuePair("user", Global.getSingleton().Encrypt(Global.getSingleton().Read(findViewById(R.id.txt_user)))));
                param.add(new BasicNameValuePair("pass", Global.getSingleton().Encrypt(Global.getSingleton().Read(findViewById(R.id.txt_pass)))));
                param.add(new BasicNameValuePair("email", Global.getSingleton().Encrypt(Global.getSingleton().Read(findViewById(R.id.txt_mail)))));
                // The "nome" entry carries the username field value.
                param.add(new BasicNameValuePair("nome",  Global.getSingleton().Encrypt(Global.getSingleton().Read(findViewById(R.id.txt_user)))));
                param.add(new BasicNameValuePair("nascita",dataSelezionata));
                param.add(new BasicNameValuePair("sesso",Sesso));
                // Sends whatever Global.Id_Utente holds at this moment.
                param.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente)));

                RemoteSendDataTask task = new RemoteSendDataTask();
                task.execute();
            } catch (Exception exx) {
                Valido = false;
                Global.getSingleton().Show_Message(new_registra.this, "Si è verificato un errore durante la compilazione dei dati");

            }
        }
    }

    /**
     * Opens the date picker preset to today when nothing has been picked, otherwise to the
     * previous pick.
     */
    public void GetData(View view) {

        String dataSelezionata;
        if (gg == 0 && mm == 0 && aa == 0) {
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
            Date date = new Date();
            dataSelezionata = sdf.format(date);
        }
        else{
            dataSelezionata = String.format("%04d-%02d-%02d", aa, mm, gg);
        }


        final DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(this, new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc) {


                ((Button)findViewById(R.id.btn_gg)).setText(String.format("%02d", day));
                ((Button)findViewById(R.id.btn_mm)).setText(String.format("%02d", month));
                ((Button)findViewById(R.id.btn_aa)).setText(String.format("%04d", year));
                // Stored for PreparaDati; the three buttons show the same values zero-padded.
                gg=day;mm=month;aa=year;
            }
        }).textConfirm("Fatto") //text of confirm button
                .textCancel("") //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(36) // pick view text size
                .colorCancel(Color.parseColor("#999999")) //color of cancel button
                .colorConfirm(Color.parseColor("#009900"))//color of confirm button
                .dateChose(dataSelezionata) // date chose when init popwindow
                .showDayMonthYear(true) // 显示日期|月|年
                .build();

        // The popup is shown 500 ms later rather than at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pickerPopWin.showPopWin(new_registra.this);
            }
        }, 500);
    }
}
