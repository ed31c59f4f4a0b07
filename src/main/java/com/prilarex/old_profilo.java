/*
 * Screen where a user registers or edits an account: it collects username, password, name, city,
 * email, birth date, sex, profession, country and a photo, validates them and posts them to a
 * server script. When the "Profilo" extra is "true" it first loads the stored record into the
 * fields and later updates it; otherwise it inserts a new user. A photo comes from the gallery or
 * the camera and always passes through a crop activity before it lands in imgView. PreparaDati
 * fills the shared param list and starts RemoteSendDataTask. On success that task chains
 * RemoteUpdateLocalDataTask, which refreshes Global fields and ends in Show_Message.
 */
package com.prilarex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class old_profilo extends AppCompatActivity {

    /**
     * One parser instance, shared by all three background tasks.
     */
    JSONParser jParser = new JSONParser();
    /**
     * Shared by the tasks: each onPreExecute assigns a new dialog and the matching onPostExecute
     * dismisses it. RemoteSendDataTask dismisses its own dialog before starting
     * RemoteUpdateLocalDataTask, which then assigns the next one.
     */
    ProgressDialog progressDialog;
    /**
     * Rebuilt from scratch on every PreparaDati call and read by RemoteSendDataTask. In Profilo
     * mode that task appends "id_rif", so the entry is added once per submit.
     */
    List<NameValuePair> param;
    /**
     * Request codes for onActivityResult. RESULT_LOCATION is matched there but does nothing.
     */
    private static final int RESULT_LOAD_IMG = 1;
    private static final int RESULT_CAMERA_IMG = 2;
    private static final int RESULT_LOCATION = 3;
    Spinner spinner = null;
    Spinner spinner2 = null;
    /**
     * Stays "" until Maschio or Femmina runs. PreparaDati counts it as a required field only once
     * it is non-empty.
     */
    String Sesso;
    /**
     * Set by the spinner listeners to the array entry at the selected position. The spinner
     * reports its initial position too, so these normally hold entry 0 before any user choice.
     */
    String Nazione;
    String Professione;
    Button btn_maschio;
    Button btn_femmina;
    /**
     * True only when the launching intent carries "Profilo" equal to "true". It picks the server
     * script, whether existing data is loaded, the back control's visibility and where
     * Show_Message leads.
     */
    boolean Profilo;

    public void Privacy(View v) {

        // Hands show_pdf the document location through the "filename" extra.
        Intent intent=new Intent(this,show_pdf.class);
        intent.putExtra("filename","http://www.demo-app.example/app/Folder/Privacy.pdf");
        startActivity(intent);
    }

    /**
     * Shows InputText in a full-screen, transparent dialog built from custom_2 that fades in. A
     * tap on its root layout fades it out. In Profilo mode it then dismisses and finishes this
     * activity at once; otherwise, after 500 ms, it opens login and dismisses.
     */
    private void Show_Message(final Context c, final String InputText) {

        final Animation ani_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        final Animation ani_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        final Dialog dialog = new Dialog(c, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        dialog.setContentView(inflater.inflate(R.layout.custom_2, null), params);

        dialog.setTitle("Demo-App");
        Window window = dialog.getWindow();
        // Applied after setContentView so the dialog window covers the whole screen instead of
        // wrapping its content.
        window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // No dimming and a transparent window background, so only the inflated layout is visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView Title = dialog.findViewById(R.id.text);
        Title.setText(InputText);

        final RelativeLayout layout = dialog.findViewById(R.id.Layout);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The decor view's first child holds the dialog content; animating it fades the
                // whole message.
                ViewGroup parent = (ViewGroup) dialog.getWindow().getDecorView();
                View child = parent.getChildAt(0);
                child.startAnimation(ani_out);
                if (Profilo) {
                    dialog.dismiss();
                    finish();
                }
                else new Handler().postDelayed(new Runnable() {
                    public void run() {

                        Intent intent = new Intent(old_profilo.this, login.class);
                        // CLEAR_TOP: if login already sits in the back stack, the activities above
                        // it, this one included, are removed.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        dialog.dismiss();

                    }
                }, 500L);

            }
        });

        dialog.show();

        // Started after show() so the animation runs on the content now attached to the window.
        ViewGroup parent = (ViewGroup) dialog.getWindow().getDecorView();
        View child = parent.getChildAt(0);
        child.startAnimation(ani_in);

    }

    public void Back(View v) {

        // Hardware back is swallowed by onBackPressed, so this is how the user leaves. Its
        // container is hidden outside Profilo mode.
        finish();

    }

    public void loadImagefromGallery(View view) {

        // Starts the picker only when read permission is already granted. Otherwise, on API 23 and
        // up, it requests the permission and starts nothing in this call.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){

            Intent galleryIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, RESULT_LOAD_IMG);

        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

    }

    /**
     * Captures into temp.jpg at the external storage root, exposed through FileProvider with the
     * authority package name + ".provider". onActivityResult rebuilds the same file and URI, so
     * both places must stay in sync.
     */
    public void loadImagefromCamera(View view) {

        final Context c=view.getContext();
        try {

            if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                Uri photoURI = FileProvider.getUriForFile(c,
                        c.getApplicationContext().getPackageName() + ".provider",f);
                // With EXTRA_OUTPUT the camera writes to this URI. The result intent may carry no
                // data, which is why the result handler rebuilds the URI instead of reading it.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,photoURI);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, RESULT_CAMERA_IMG); //Value: 2

            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }


        } catch (Exception ex2) {


            Global.getSingleton().Show_Message(this, "Attenzione controllare le autorizzazioni di scrittura");

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results at any stage are ignored, leaving the current image
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {

            try {
                switch (requestCode) {
                    case RESULT_LOCATION:
                        break;
                    case RESULT_LOAD_IMG:
                        try {
                            try {
                                Context context = getApplicationContext();

                                // The crop enforces a 78:100 aspect and at least 1050x1334. For
                                // example, a 1050-wide crop at 78:100 is about 1346 tall, just
                                // above the 1334 minimum.
                                startActivityForResult(CropImage.activity(data.getData())
                                    .setMinCropResultSize(1050,1334)
                                    .setAspectRatio(78,100)
                                    .getIntent(context), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {

                        }

                        break;

                    case RESULT_CAMERA_IMG:
                        try {
                            Context context = getApplicationContext();

                            // Must match the file loadImagefromCamera passed to the camera.
                            File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");

                            Uri photoURI = FileProvider.getUriForFile(context,
                                    context.getApplicationContext().getPackageName() + ".provider",f);

                            startActivityForResult(CropImage.activity(photoURI)
                                    .setMinCropResultSize(1050,1334)
                                    .setAspectRatio(78,100)
                                    .getIntent(context), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);

                        } catch (Exception e) {

                        }

                        break;

                }

            } catch (Exception s) {

            }

            // The crop code is not a case of the switch above, so only this branch reacts to it.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
            {
                try
                {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    ImageView imgView = (ImageView) findViewById(R.id.imgView);
                    // The cropped image shown here is what PreparaDati later reads back from
                    // imgView and uploads.
                    Uri uri = result.getUri();
                    // loading profile image from local cache
                    imgView.setImageURI(uri);
                } catch (Exception e)
                {

                }

            }
        }


    }
    /////// end onActivityResult ///////////

    public void Get_Photo(View view) {

        startActivity(new Intent(getApplicationContext(),get_photo.class));

    }

    public void Gallery (View view) {

        startActivity(new Intent(getApplicationContext(),gallery.class));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra makes getStringExtra return null; the equals call then throws, and the
        // catch falls back to non-Profilo mode.
        Intent intent=getIntent();

        try {

            String result = intent.getStringExtra("Profilo");
            if (result.equals("true")) Profilo = true; else Profilo=false;

        }
        catch (Exception ex) {

            Profilo=false;

        }

        // Set only after the mode is known, because the next lines adjust views by mode.
        setContentView(R.layout.oldprofilo);

        LinearLayout back = (LinearLayout) findViewById(R.id.back);
        if (!Profilo) back.setVisibility(View.INVISIBLE);
        // Only an existing profile is fetched; new registrations start with empty fields.
        if (Profilo) new RemoteGetData().execute((Void[])null);

        Sesso="";

        final EditText txt_nascita=(EditText) findViewById(R.id.txt_nascita);
        // A null key listener blocks typing. The field is filled only by the date picker, which
        // opens when the field gains focus.
        txt_nascita.setKeyListener(null);
        txt_nascita.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) GetData(v);
                }
        });

        spinner = (Spinner) findViewById(R.id.spinner1);
        // The position is used as an index into this array, so the spinner entries must be in the
        // same order as prof_arrays.
        final String[] prof_array = getResources().getStringArray((R.array.prof_arrays));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {

                Professione=prof_array[position];
                // The cast assumes each selected item view is a TextView. Position 0 keeps a grey
                // text colour, any real choice turns black.
                if (position>0) ((TextView) view).setTextColor(Color.BLACK);
                else ((TextView) view).setTextColor(Color.parseColor("#ff5F5F5F"));

            }

            public void onNothingSelected(AdapterView<?> parent) {}

        });

        spinner2 = (Spinner) findViewById(R.id.spinner2);
        // Same index rule as above, against naz_arrays.
        final String[] naz_array = getResources().getStringArray((R.array.naz_arrays));
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {

                Nazione=naz_array[position];
                if (position>0) ((TextView) view).setTextColor(Color.BLACK);
                else ((TextView) view).setTextColor(Color.parseColor("#ff5F5F5F"));

            }

            public void onNothingSelected(AdapterView<?> parent) {}

        });

        btn_maschio=(Button) findViewById(R.id.btn_maschio);
        btn_femmina=(Button) findViewById(R.id.btn_femmina);

        // fine set spinner
    }

    /////////////////////////////////////////////
    public void Maschio(View view) {

        // RemoteGetData calls this with a null view, so it must not use its parameter. It swaps
        // the two buttons' background and text colours so only the chosen one looks selected.
        Sesso="M";

        btn_femmina.setBackgroundResource(R.drawable.edittext_background);
        btn_femmina.setTextColor(Color.parseColor("#ff000000"));

        btn_maschio.setBackgroundResource(R.drawable.edittext_selected);
        btn_maschio.setTextColor(Color.parseColor("#ffffffff"));

    }

    public void Femmina(View view) {

        // Mirror of Maschio. RemoteGetData also takes this branch for any stored sex other than
        // "M".
        Sesso="F";

        btn_maschio.setBackgroundResource(R.drawable.edittext_background);
        btn_maschio.setTextColor(Color.parseColor("#ff000000"));

        btn_femmina.setBackgroundResource(R.drawable.edittext_selected);
        btn_femmina.setTextColor(Color.parseColor("#ffffffff"));

    }
    /////////////////////////

    public void GetData(View view) {

        // The view must be an EditText; the picked date is written into it.
        final EditText _view = (EditText) view;
        final Handler handler = new Handler();

        // The picker offers years from 60 up to 16 before the current one. The 18-or-older rule is
        // enforced later, in PreparaDati.
        int year =Calendar.getInstance().get(Calendar.YEAR)-16;
        int minyear =Calendar.getInstance().get(Calendar.YEAR)-60;
        DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(old_profilo.this, new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc) {

                // Writes dd/MM/yyyy with zero padding, e.g. day 5 and month 3 give "05/03/" plus
                // the four-digit year. PreparaDati cuts this text at fixed offsets and treats the
                // month as 1-based.
                final String selectedDate = String.format("%02d/%02d/%d", day, month, year);
                _view.setText(selectedDate);

            }
        }).textConfirm("CONFERMA") //text of confirm button
                .textCancel("CANCELLA") //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(36) // pick view text size
                .colorCancel(Color.parseColor("#999999")) //color of cancel button
                .colorConfirm(Color.parseColor("#009900"))//color of confirm button
                .minYear(minyear) //min year in loop
                .maxYear(year) // max year in loop
                .showDayMonthYear(true) // shows like dd mm yyyy
                .build();

        // The popup is shown 500 ms after the focus change rather than at once.
        handler.postDelayed(new Runnable() {
            public void run() {

                pickerPopWin.showPopWin(old_profilo.this);

            }
        }, 500L);

    }

    /**
     * Empty on purpose: the hardware back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    } // End onBackPressed

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the pattern is tried. The whole string must match
        // Patterns.EMAIL_ADDRESS.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Takes a 0-based month, as Calendar does. Age is the year difference, minus one if this
     * year's birthday has not come yet. For example, born 18 years back in month index 6, with
     * today in month index 5, gives 18 - 1 = 17.
     */
    private int getAge(int year, int month, int day) {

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
     * Counts five required fields: username, password, birth date, email and sex. Checks then run
     * in order: email validity, age of at least 18, then completeness. So an empty email reports
     * "Campo email non valido" rather than the missing-fields message. Name, city, profession and
     * country are sent but not counted.
     */
    public void PreparaDati(View view) {

        param = new ArrayList<>();
        String encodedImage="";

        int TotCmp=0;

        if (Global.getSingleton().ReadEdit(findViewById(R.id.txt_user)).length()>0) TotCmp++;
        if (Global.getSingleton().ReadEdit(findViewById(R.id.txt_pass)).length()>0) TotCmp++;

        ////////// data di nascita ////////////////
        int nascita_anno=0;
        int nascita_mese=0;
        int nascita_giorno=0;

        if (Global.getSingleton().ReadEdit(findViewById(R.id.txt_nascita)).length() > 0) {

            TotCmp++;

            // Fixed offsets over dd/MM/yyyy: characters 0-2 are the day, 3-5 the month and 6-10
            // the year.
            nascita_anno=Integer.valueOf(Global.getSingleton().ReadEdit(findViewById(R.id.txt_nascita)).substring(6,10));
            nascita_mese=Integer.valueOf(Global.getSingleton().ReadEdit(findViewById(R.id.txt_nascita)).substring(3,5));
            nascita_giorno=Integer.valueOf(Global.getSingleton().ReadEdit(findViewById(R.id.txt_nascita)).substring(0,2));

        }

        if (Global.getSingleton().ReadEdit(findViewById(R.id.txt_email)).length()>0)TotCmp++;
        if (Sesso.length()>0) TotCmp++;

        boolean ValidEmail=isValidEmail(Global.getSingleton().ReadEdit(findViewById(R.id.txt_email)));

        if (!ValidEmail) {

                Global.getSingleton().Show_Message(this, "Campo email non valido");
                return;

        }

        // The month is shifted to 0-based for getAge. With no date entered all three parts stay 0,
        // which does not yield an age under 18, so the completeness check reports the gap instead.
        int eta=getAge(nascita_anno,nascita_mese - 1,nascita_giorno);

        if (eta<18) {

                Global.getSingleton().Show_Message(this, "Attenzione!! Per usufruire del servizio devi essere maggiorenne");
                return;

        }

        if (TotCmp==5) { // sono presenti tutti i dati

            // the picture shown (the chosen one, else the logo the layout starts with)
            Drawable foto = ((ImageView) findViewById(R.id.imgView)).getDrawable();
            Bitmap largeIcon = foto instanceof BitmapDrawable ? ((BitmapDrawable) foto).getBitmap() : BitmapFactory.decodeResource(getResources(), R.drawable.logo);

            // The bitmap is scaled through Global's Resize with 640, then compressed as JPEG at
            // quality 80.
            Bitmap icon = Global.getSingleton().Resize(largeIcon,640);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                icon.compress(Bitmap.CompressFormat.JPEG, 80, out);
                byte[] b = out.toByteArray();
                // Base64.DEFAULT inserts line breaks into the output. If compression throws, the
                // image parameter is sent as an empty string.
                encodedImage = android.util.Base64.encodeToString(b, android.util.Base64.DEFAULT);
            } catch (Exception ex) {
            }

            // Sent as yyyyMMdd, e.g. day 5 and month 3 end in "0305". RemoteGetData cuts the same
            // layout back into dd/MM/yyyy.
            final String Data = String.format("%04d%02d%02d", nascita_anno, nascita_mese, nascita_giorno);

            // Username, password, name, email and profession go through Global's Encrypt. City,
            // country, birth date, sex, image and id are sent as they are.
            param.add(new BasicNameValuePair("uuid", Global.Uuid));
            param.add(new BasicNameValuePair("user", Global.getSingleton().Encrypt(Global.getSingleton().ReadEdit(findViewById(R.id.txt_user)))));
            param.add(new BasicNameValuePair("pass",Global.getSingleton().Encrypt(Global.getSingleton().ReadEdit(findViewById(R.id.txt_pass)))));
            param.add(new BasicNameValuePair("nome",Global.getSingleton().Encrypt(Global.getSingleton().ReadEdit(findViewById(R.id.txt_nome)).toUpperCase())));
            param.add(new BasicNameValuePair("citta", Global.getSingleton().ReadEdit(findViewById(R.id.txt_citta)).toUpperCase()));
            param.add(new BasicNameValuePair("email", Global.getSingleton().Encrypt(Global.getSingleton().ReadEdit(findViewById(R.id.txt_email)))));
            // Only the first two characters of the chosen country entry are sent.
            param.add(new BasicNameValuePair("nazione", Nazione.substring(0, 2)));
            param.add(new BasicNameValuePair("nascita", Data));
            param.add(new BasicNameValuePair("professione", Global.getSingleton().Encrypt(Professione.toUpperCase())));
            param.add(new BasicNameValuePair("sesso", Sesso.toUpperCase()));
            param.add(new BasicNameValuePair("image", encodedImage));
            param.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente)));

            // The task reads the param field filled above, so param must be complete before
            // execute.
            new RemoteSendDataTask().execute((Void[])null);

        }
        else Global.getSingleton().Show_Message(this,"Completare tutti i campi obbligatori");

    }

    //////////// private classes ///////
    private class RemoteGetData extends AsyncTask<Void, Void, Void> {

        /**
         * Holds one record's fields. Each loop pass overwrites them, so with several items only
         * the last one is kept.
         */
        HashMap<String,Object> map = new HashMap<String, Object>();
        /**
         * Becomes true only after at least one item is read without an exception. onPostExecute
         * fills the form only then.
         */
        boolean Esito;
        boolean EmptyList;

        protected void onPreExecute(){

            Esito=false;
            progressDialog = ProgressDialog.show(old_profilo.this,"", "Un attimo di pazienza....", true);

            super.onPreExecute();
        }

        protected Void doInBackground(Void... unused) {

            JSONObject json = new JSONObject();
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();

            String url="";

            url = Global.Http_Address + "get_user.php";
            // The existing record is looked up by Global.Id_Utente.
            paramList.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente)));

            json = jParser.makeHttpRequest(url, "POST", paramList);

            try {

                if (json.getString("success").toString().contentEquals("1")) {

                    EmptyList=false;
                    JSONArray Lista_Record=json.getJSONArray("items");

                    for (int i = 0; i < Lista_Record.length(); i++) {

                        JSONObject c = Lista_Record.getJSONObject(i);

                        map.put("nome", c.getString("nome"));
                        map.put("citta", c.getString("citta"));
                        map.put("email", c.getString("email"));
                        map.put("nazione", c.getString("nazione"));
                        // The server date yyyyMMdd becomes dd/MM/yyyy, the same layout the date
                        // picker writes and PreparaDati parses.
                        map.put("nascita", c.getString("nascita").substring(6, 8) + "/" + c.getString("nascita").substring(4, 6) + "/" + c.getString("nascita").substring(0, 4));
                        map.put("sesso", c.getString("sesso"));
                        map.put("professione", c.getString("professione"));
                        map.put("foto", c.getString("foto"));

                        Esito=true;

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (null);

        }

        protected void onProgressUpdate(Void... unused) {
            super.onProgressUpdate(unused);
        }

        protected void onPostExecute(Void unused) {

            progressDialog.dismiss();

            if (Esito) {

                // Username and password come from the "auth" preferences, not the server. The
                // password is run through Decrypt, mirroring the Encrypt applied when
                // RemoteUpdateLocalDataTask saves it.
                SharedPreferences pref = getSharedPreferences("auth", Context.MODE_PRIVATE);
                Global.getSingleton().WriteEdit(findViewById(R.id.txt_user), pref.getString("username", ""));
                Global.getSingleton().WriteEdit(findViewById(R.id.txt_pass), Global.getSingleton().Decrypt(pref.getString("password", "")));
                // Name and email were sent through Encrypt, so they are run through Decrypt for
                // display. City was sent plain and is shown as is.
                Global.getSingleton().WriteEdit(findViewById(R.id.txt_nome), Global.getSingleton().Decrypt(map.get("nome").toString()));
                Global.getSingleton().WriteEdit(findViewById(R.id.txt_citta), map.get("citta").toString());
                Global.getSingleton().WriteEdit(findViewById(R.id.txt_email), Global.getSingleton().Decrypt(map.get("email").toString()));
                Global.getSingleton().WriteEdit(findViewById(R.id.txt_nascita), map.get("nascita").toString());

                if (map.get("sesso").toString().equals("M")) Maschio(null);
                else Femmina(null);

                try {
                    final ImageView imgSfondo = (ImageView) findViewById(R.id.imgView);

                    // A one-element array lets the worker thread hand its bitmap to the runnable
                    // posted back to the view.
                    final Bitmap[] bmp = new Bitmap[1];
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // LoadFromUrl runs on a separate thread because onPostExecute runs on
                            // the UI thread.
                            bmp[0] = Global.getSingleton().LoadFromUrl(map.get("foto").toString());
                            // Posting to the view applies the bitmap back on the UI thread.
                            imgSfondo.post(new Runnable() {

                                public void run() {

                                    imgSfondo.setImageBitmap(bmp[0]);

                                }
                            });
                        }
                    });
                    thread.start();
                }
                catch (Exception ex) {

                }

            }

        }

    } // end AsyncTask

    private class RemoteSendDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * The server's "success" value, kept as text so onPostExecute can map failure codes to
         * messages. It stays "" when no value could be read.
         */
        String ResultCode;
        boolean Offline;
        boolean Esito;

        protected void onPreExecute(){

            Esito=false;
            ResultCode="";
            progressDialog = ProgressDialog.show(old_profilo.this,"", "Registrazione in corso...", true);

            super.onPreExecute();
        }

        protected Void doInBackground(Void... unused) {

            JSONObject json = new JSONObject();
            String url="";

            // Profilo mode updates an existing user and also sends Global.Id_Utente_Rif as
            // "id_rif". Otherwise a new user is inserted.
            if (Profilo) {
                url=Global.Http_Address + "update_user.php" ;
                param.add(new BasicNameValuePair("id_rif", String.valueOf(Global.Id_Utente_Rif)));
            }
            else url=Global.Http_Address + "Insert_User.php";

            json = jParser.makeHttpRequest(url,"POST", param);

            try {

                if (json==null) Offline=true;

                // A missing response or a missing "success" key throws here. The catch blocks then
                // leave Esito false and ResultCode "", which leads to the generic failure message.
                ResultCode=json.getString("success").toString();

                if (ResultCode.contentEquals("1")) {

                    Esito = true;

                }

            }

            catch (JSONException e1) {

                e1.printStackTrace();

            }

            catch(Exception j) {

                j.printStackTrace();

            }

            return(null);

        }

        protected void onProgressUpdate(Void... unused) {

            super.onProgressUpdate(unused);

        }

        /**
         * Success chains RemoteUpdateLocalDataTask. Code "-1" means a missing user in Profilo mode
         * and an existing email otherwise; "-2" and "-3" report duplicates; any other value gives
         * the generic failure. Code "2" uses this class's Show_Message, so tapping it finishes the
         * activity or opens login.
         */
        protected void onPostExecute(Void unused) {

            try {

                progressDialog.dismiss();

                if (Esito) {

                    new RemoteUpdateLocalDataTask().execute((Void[]) null);

                } else {

                    if (ResultCode.contentEquals("-1")) {
                        if (Profilo) Global.getSingleton().Show_Message(old_profilo.this, "Utente non presente");
                        else Global.getSingleton().Show_Message(old_profilo.this, "Email già presente");
                    } else if (ResultCode.contentEquals("-2")) Global.getSingleton().Show_Message(old_profilo.this, "Username e password già presenti");
                    else if (ResultCode.contentEquals("-3")) Global.getSingleton().Show_Message(old_profilo.this, "Numero di telefono già presente");
                    else if (ResultCode.contentEquals("2")) Show_Message(old_profilo.this, "Errore in fase di registrazione foto");
                        else Global.getSingleton().Show_Message(old_profilo.this, "Registrazione fallita");

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } // end onPostExecute

    } // end AsyncTask

    private class RemoteUpdateLocalDataTask extends AsyncTask<Void, Void, Void> {

        boolean Esito;
        boolean Offline;

        protected void onPreExecute() {

            Esito=false;
            Offline=false;
            progressDialog = ProgressDialog.show(old_profilo.this,"", "Aggiornamento dati in corso...", true);

            super.onPreExecute();
        }

        /**
         * Fetches the user again from the same script, this time keyed by the "telephone" value
         * saved in the "auth" preferences and sent as "tel".
         */
        protected Void doInBackground(Void... unused) {

            JSONObject json = new JSONObject();
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();

            String url="";
            SharedPreferences sp = getSharedPreferences("auth", Context.MODE_PRIVATE);
            final String tel = sp.getString("telephone", "");

            url = Global.Http_Address + "get_user.php";
            paramList.add(new BasicNameValuePair("tel", tel));

            json = jParser.makeHttpRequest(url, "POST", paramList);

            try {

                if (json==null) Offline=true;

                if (json.getString("success").toString().contentEquals("1")) {

                    JSONArray Lista_Record=json.getJSONArray("items");

                    for (int i = 0; i < Lista_Record.length(); i++) {

                        JSONObject c = Lista_Record.getJSONObject(i);

                        // Every item overwrites these Global fields, so the last one wins. A
                        // non-numeric stato, id or giorni throws and is caught, which skips the
                        // rest of the loop.
                        Global.Stato_Utente = Integer.parseInt(c.getString("stato"));
                        Global.Id_Utente = Integer.parseInt(c.getString("id"));
                        Global.Sesso = c.getString("sesso");
                        Global.Giorni = Integer.valueOf(c.getString("giorni"));
                        Global.Foto = c.getString("foto");

                    }

                    // Set even when the items array is empty, as long as success was "1".
                    Esito=true;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (null);

        }

        protected void onProgressUpdate(Void... unused) {
            super.onProgressUpdate(unused);

        }

        protected void onPostExecute(Void unused) {

            progressDialog.dismiss();

            // Only in Profilo mode are the edited credentials saved. The username is stored plain
            // and the password through Encrypt, matching the Decrypt that RemoteGetData applies
            // when loading.
            if (Profilo) { // se profilo allora aggiorno dati credenziali

                SharedPreferences.Editor editor = getSharedPreferences("auth", Context.MODE_PRIVATE).edit();
                editor.putString("username", Global.getSingleton().ReadEdit(findViewById(R.id.txt_user)));
                editor.putString("password", Global.getSingleton().Encrypt(Global.getSingleton().ReadEdit(findViewById(R.id.txt_pass))));
                // commit writes synchronously, so the new credentials are stored before the
                // message appears.
                editor.commit();

            }

            // The server write succeeded before this task started, so it always ends here. Tapping
            // the message finishes the activity in Profilo mode and otherwise opens login.
            Show_Message(old_profilo.this, "Registrazione avvenuta con successo");

        } // end onPostExecute

    } // end AsyncTask

}
