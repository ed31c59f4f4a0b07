/*
 * Runs a profile screen that pairs the signed-in user's details with a grid of nine photo slots,
 * each able to hold one uploaded picture. onCreate sizes the grid and starts RemoteDataTask, which
 * fills contentList with nine placeholder slots, overlays the photos the server returns and then
 * starts RemoteInfoTask to fill the header and the editable fields. Tapping an empty slot opens a
 * picker whose result onActivityResult stores in the slot and uploads with RemoteUpload; tapping a
 * filled slot asks for confirmation and runs RemoteDelete. Edited fields come back through
 * onActivityResult, PreparaDati checks them and RemoteSendDataTask saves them. The tasks share
 * contentList, CellSelection, param, progressDialog and several static fields of Global.
 */
package com.prilarex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gallery extends AppCompatActivity {
    View rowView;
    int screenWidth, screenHeight;
    Animation moveMenu;
    boolean Menu_Open;
    boolean Filter_Open;
    /**
     * Holds the progress dialog most recently shown by a task's onPreExecute. The same task's
     * onPostExecute dismisses whatever this field holds at that moment.
     */
    private Dialog progressDialog;
    /**
     * Set to true only when the profile's NOTIFICA value is "1" in RemoteInfoTask.onPostExecute.
     */
    boolean Notifiche;
    private View viewProfilo;
    /**
     * One parser shared by RemoteDataTask, RemoteInfoTask, RemoteSendDataTask and
     * RemoteDeleteUserTask. RemoteDelete and RemoteUpload create their own.
     */
    JSONParser jParser = new JSONParser();
    private RelativeLayout parentLinearLayout;
    /**
     * Filled by RemoteInfoTask.onPostExecute with the decrypted name and the "age, profession"
     * line, then shown in the header.
     */
    private String Nome, Prof;
    /**
     * Index 0 to 8 into contentList. The slot number sent to the server is this value plus one.
     */
    int CellSelection;
    /**
     * Request code for both photo flows. Which flow it was is told apart by the TAG extra read
     * back from the result.
     */
    private static final int TAG_PHOTO = 1;
    /**
     * Request code for edit_value. Its result carries the label and the new value.
     */
    private static final int TAG_EDIT = 2;
    /**
     * Sent as the TAG extra by changePhoto. A result carrying it replaces the large profile image.
     */
    private static final int TAG_PHOTO_PROFILE = 3;
    /**
     * Sent as the TAG extra from a grid tap. A result carrying it fills the slot at CellSelection
     * and uploads it.
     */
    private static final int TAG_PHOTO_GALLERY = 4;
    private GridView simpleGrid;
    /**
     * Built by PreparaDati and then extended and sent by RemoteSendDataTask. It must be filled
     * before that task runs.
     */
    List<NameValuePair> param;
    /**
     * Nine maps, one per slot, keyed NUM (slot number as text), FOTO (a Bitmap) and STATO ("1"
     * when the slot holds an uploaded photo, "0" when empty). List index equals slot number minus
     * one.
     */
    ArrayList<HashMap<String, Object>> contentList;

    /**
     * Ignores its view argument, which lets onCreate call it with null.
     */
    public void Abbonamenti(View v) {
        startActivity(new Intent(getApplicationContext(), lista_abbonamenti.class));
    }

    /**
     * Only opens the confirmation dialog; the stored credentials are cleared by its Yes button.
     */
    public void Logout(View v) {
        Request_Logout_Message(gallery.this, "Sei sicuro di voler uscire?");
    }

    /**
     * show_pdf receives the document location in the "filename" extra; CGU below works the same
     * way.
     */
    public void Privacy(View v) {
        Intent i = new Intent(gallery.this, show_pdf.class);
        i.putExtra("filename", "http://www.app-host.example/app/Folder/Privacy.pdf");
        startActivity(i);
    }

    public void CGU(View v) {
        Intent i = new Intent(gallery.this, show_pdf.class);
        i.putExtra("filename", "http://www.app-host.example/app/Folder/CGU.pdf");
        startActivity(i);
    }

    /**
     * Only asks for confirmation. Deletion starts from the dialog's Yes button through
     * RemoteDeleteUserTask.
     */
    public void delete(View v) {
        Request_Delete_Message(gallery.this, "Attenzione! Confermi l'eliminazione totale di tutti i tuoi dati e la rimozione dell'account?");
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP together with finish() removes this screen from the back stack
     * instead of leaving it under the chat list.
     */
    public void Lista_Chat(View v) {
        Intent intent = new Intent(gallery.this, lista_chat.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Same navigation as onBackPressed, for a layout button.
     */
    public void Back(View v) {
        Intent intent = new Intent(gallery.this, menu_cliente.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The tapped view's tag names the field. Its current text is sent to edit_value as "value" so
     * the editor opens prefilled, and the edited text returns through onActivityResult under
     * TAG_EDIT with the same label.
     */
    public void changeValue(View v) {
        String label = v.getTag().toString();
        String value = "";
        switch (label) {
            case "Nome":
                value = Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_nome));
                break;
            case "Nascita":
                value = Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_nascita));
                break;
            case "Citta":
                value = Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_citta));
                break;
            case "Nazione":
                value = Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_nazione));
                break;
            case "Email":
                value = Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_email));
                break;
            case "Sesso":
                value = Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_sesso));
                break;
            case "Professione":
                value = Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_professione));
                break;
            case "Username":
                value = Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_user));
                break;
            case "Password":
                value = Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_pass));
                break;
            // An unmatched tag leaves value empty, but the editor is still opened with that label.
            default:
        }
        Intent i = new Intent(getApplicationContext(), edit_value.class);
        i.putExtra("label", label);
        i.putExtra("value", value);
        startActivityForResult(i, TAG_EDIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        parentLinearLayout = (RelativeLayout) findViewById(R.id.parentLinearLayout);
        // Clears the header name and profession until RemoteInfoTask.onPostExecute fills them.
        Global.getSingleton().Show(findViewById(R.id.txt_nome), "");
        Global.getSingleton().Show(findViewById(R.id.txt_prof), "");
        ImageView statoall = (ImageView) findViewById(R.id.img_stato);
        // Uses Global.Giorni and Global.Sesso as they stand when the screen is created. For
        // example Giorni 0 with Sesso "M" shows pag_ko, and any Sesso "F" shows pag_ok.
        // RemoteInfoTask later refreshes these globals but does not redraw this image.
        if (Global.Giorni <= 0 && !Global.Sesso.equals("F")) {
            statoall.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pag_ko));
        } else {
            statoall.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pag_ok));
        }
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Screen width drives both the grid height here and the column width in
        // RemoteDataTask.onPostExecute.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        simpleGrid = (GridView) findViewById(R.id.simpleGridView);
        ViewGroup.LayoutParams layoutParams = simpleGrid.getLayoutParams();
        // Grid height equals screen width, so three columns of width/3 make a square 3×3 block.
        // For example, on a 1080-pixel-wide screen the grid is 1080 tall and each cell is 360.
        layoutParams.height = screenWidth;
        simpleGrid.setLayoutParams(layoutParams);
        simpleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> map = contentList.get(position);
                // CellSelection is shared state. onActivityResult and RemoteDelete read it later to
                // find the cell, so it must still hold the tapped position when those run;
                // RemoteUpload keeps the cell it was started for.
                CellSelection = position;
                // STATO "0" means the slot is empty, so a photo is requested in gallery mode. Any
                // other value offers deletion of the slot's photo.
                if (map.get("STATO").toString().equals("0")) {
                    Intent i = new Intent(getApplicationContext(), get_photo.class);
                    i.putExtra("TAG", TAG_PHOTO_GALLERY);
                    startActivityForResult(i, TAG_PHOTO);
                } else {
                    Request_Message(gallery.this, "Confermi la cancellazione?");
                }
            }
        });
        // Container of the editable profile fields read by changeValue and PreparaDati and filled
        // by RemoteInfoTask.
        viewProfilo = findViewById(R.id.inputView);
        // Starts the load chain: RemoteDataTask builds the grid and then starts RemoteInfoTask.
        new RemoteDataTask().execute();
        try {
            // An Abbonamento extra equal to 1 opens the subscription list straight away. The catch
            // discards any failure here.
            if (getIntent().getIntExtra("Abbonamento", 0) == 1) {
                Abbonamenti(null);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // Back always returns to menu_cliente and closes this screen rather than popping the back
        // stack.
        Intent intent = new Intent(gallery.this, menu_cliente.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Shows a full-screen, transparent, undimmed dialog built from R.layout.custom with the given
     * text. Yes deletes the photo of the slot at CellSelection; No only closes the dialog.
     */
    private void Request_Message(Context context, String messaggio) {
        Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout.LayoutParams lprms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lprms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        dialog.setContentView(inflater.inflate(R.layout.custom, null), lprms);
        dialog.setTitle("Sample App");
        Window window = dialog.getWindow();
        // MATCH_PARENT on both axes plus a transparent background lets the custom layout cover the
        // whole screen without the default dialog frame.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView Text = (TextView) dialog.findViewById(R.id.text);
        Text.setText(messaggio);
        TextView btn_Yes = (TextView) dialog.findViewById(R.id.btn_si);
        btn_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RemoteDelete reads CellSelection when it runs, so the slot deleted is the one
                // last tapped.
                new RemoteDelete().execute();
                dialog.dismiss();
            }
        });
        TextView btn_No = (TextView) dialog.findViewById(R.id.btn_no);
        btn_No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(in);
    }

    /**
     * Same dialog build as Request_Message, but Yes logs the user out instead of deleting a photo.
     */
    private void Request_Logout_Message(Context context, String messaggio) {
        final Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        final Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout.LayoutParams lprms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lprms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        dialog.setContentView(inflater.inflate(R.layout.custom, null), lprms);
        dialog.setTitle("Sample App");
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView Text = (TextView) dialog.findViewById(R.id.text);
        Text.setText(messaggio);
        TextView btn_Yes = (TextView) dialog.findViewById(R.id.btn_si);
        btn_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(out);
                // Blank username, password and telephone under "auth" mean the next login must be
                // typed again. commit() writes synchronously before the screen changes.
                SharedPreferences sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("username", "");
                editor.putString("password", "");
                editor.putString("telephone", "");
                editor.commit();
                // Resetting the global user id makes code that reads it see no signed-in user.
                Global.Id_Utente = 0;
                // Let the fade-out play before going to the login screen.
                final Handler handlerInfo = new Handler();
                handlerInfo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(gallery.this, login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // The dialog is dismissed only after login has been started, so it stays
                        // visible through the 500 ms fade.
                        dialog.dismiss();
                    }
                }, 500);
            }
        });
        TextView btn_No = (TextView) dialog.findViewById(R.id.btn_no);
        btn_No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(in);
    }

    /**
     * Same dialog build again. Yes plays the fade-out and, 500 ms later, starts account deletion
     * and closes the dialog.
     */
    private void Request_Delete_Message(Context context, String messaggio) {
        final Animation inDeleteAcount = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        final Animation outDeleteAcount = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout.LayoutParams lprms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lprms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        dialog.setContentView(inflater.inflate(R.layout.custom, null), lprms);
        dialog.setTitle("Sample App");
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView Text = (TextView) dialog.findViewById(R.id.text);
        Text.setText(messaggio);
        TextView btn_Yes = (TextView) dialog.findViewById(R.id.btn_si);
        btn_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(outDeleteAcount);
                // Let the fade-out play before starting the deletion.
                final Handler handlerInfo = new Handler();
                handlerInfo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // RemoteDeleteUserTask shows its own progress dialog and, on success,
                        // clears credentials and opens login.
                        new RemoteDeleteUserTask().execute();
                        dialog.dismiss();
                    }
                }, 500);
            }
        });
        TextView btn_No = (TextView) dialog.findViewById(R.id.btn_no);
        btn_No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(inDeleteAcount);
    }

    /**
     * Takes a zero-based month, as Calendar does, and returns completed years as of today.
     */
    private int getAge(int year, int month, int day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        // Only year, month and day are set; the time of day is kept from now and is not compared.
        dob.set(year, month, day);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // If today's month and day come before the birth month and day, the birthday has not come
        // yet this year. For example, a 24-year difference with today on 10 March and the birthday
        // on 15 March gives 23.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Validates the nine profile fields and, when all are present and valid, builds param and
     * starts RemoteSendDataTask. Each failed check shows a message and returns before anything is
     * sent.
     */
    public void PreparaDati(View v) {
        String datan = "";
        param = new ArrayList<NameValuePair>();
        // Counts the filled-in fields; all nine are required.
        int c = 0;
        // An empty email is simply not counted; a non-empty one must also match the address
        // pattern or the method stops here.
        if (Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_email)).length() > 0) {
            if (!isValidEmail(Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_email)))) {
                Global.getSingleton().Show_Message(this, "Campo email non valido");
                return;
            }
            c = c + 1;
        }
        // Expects dd/MM/yyyy. For example "15/03/1990" gives anno 1990, mese 3, giorno 15 and
        // datan "19900315". Text too short for these substrings, or non-numeric, throws before any
        // message is shown.
        if (Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_nascita)).length() > 0) {
            String dataNascita = Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_nascita));
            c = c + 1;
            int anno = Integer.valueOf(dataNascita.substring(6, 10));
            int mese = Integer.valueOf(dataNascita.substring(3, 5));
            int giorno = Integer.valueOf(dataNascita.substring(0, 2));
            datan = String.format("%04d%02d%02d", anno, mese, giorno);
            // Calendar months are zero-based
            int eta = getAge(anno, mese - 1, giorno);
            // Under 18 stops submission even though the date was already counted as filled.
            if (eta < 18) {
                Global.getSingleton().Show_Message(this, "Attenzione!! Per usufruire del servizio devi essere maggiorenne");
                return;
            }
        }
        if (Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_nome)).length() > 0) {
            c = c + 1;
        }
        if (Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_nazione)).length() > 0) {
            c = c + 1;
        }
        if (Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_citta)).length() > 0) {
            c = c + 1;
        }
        if (Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_professione)).length() > 0) {
            c = c + 1;
        }
        if (Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_sesso)).length() > 0) {
            c = c + 1;
        }
        if (Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_user)).length() > 0) {
            c = c + 1;
        }
        if (Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_pass)).length() > 0) {
            c = c + 1;
        }
        // Nine is reached only when every field is non-empty and the email is valid.
        if (c == 9) {
            String encodedImage = "";
            // The profile image view must hold a BitmapDrawable; the logo resource stands in only
            // when its bitmap is null.
            Drawable drawable = ((ImageView) this.findViewById(R.id.imgView)).getDrawable();
            Bitmap myLogo = ((BitmapDrawable) drawable).getBitmap();
            if (myLogo == null) {
                myLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
            }
            // The picture is passed to Resize with 640, JPEG-compressed at quality 80 and
            // Base64-encoded. If any of that throws, encodedImage stays empty and the data are
            // still sent.
            Bitmap f = Global.getSingleton().Resize(myLogo, 640);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                f.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] b = baos.toByteArray();
                encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
            } catch (Exception e) {
            }
            // user, pass, nome, email and professione go through Encrypt. citta, nazione, sesso,
            // nascita and the image are sent as they are. RemoteInfoTask decrypts the same
            // encrypted fields when it reads them back.
            param.add(new BasicNameValuePair("uuid", Global.Uuid));
            try {
                param.add(new BasicNameValuePair("user", Global.getSingleton().Encrypt(Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_user)))));
                param.add(new BasicNameValuePair("pass", Global.getSingleton().Encrypt(Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_pass)))));
                param.add(new BasicNameValuePair("nome", Global.getSingleton().Encrypt(Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_nome)))));
                param.add(new BasicNameValuePair("citta", Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_citta))));
                param.add(new BasicNameValuePair("email", Global.getSingleton().Encrypt(Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_email)))));
                param.add(new BasicNameValuePair("nazione", Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_nazione))));
                // Uses the yyyyMMdd form built above, which RemoteInfoTask converts back to
                // dd/MM/yyyy.
                param.add(new BasicNameValuePair("nascita", datan));
                param.add(new BasicNameValuePair("professione", Global.getSingleton().Encrypt(Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_professione)))));
                param.add(new BasicNameValuePair("sesso", Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_sesso))));
                param.add(new BasicNameValuePair("image", encodedImage));
                param.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente)));
                // RemoteSendDataTask appends id_rif to this same param list before sending, so the
                // list is built first.
                new RemoteSendDataTask().execute();
            } catch (Exception ex) {
                // Reached if Encrypt or reading a field throws. No request is sent in that case.
                Global.getSingleton().Show_Message(this, "Si è verificato un errore durante la compilazione dei dati");
            }
        } else {
            Global.getSingleton().Show_Message(this, "Completare tutti i campi obbligatori");
        }
    }

    /**
     * Null or empty input is rejected before the pattern is applied.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Asks get_photo for the profile picture. The result comes back under TAG_PHOTO carrying
     * TAG_PHOTO_PROFILE.
     */
    public void changePhoto(View v) {
        Intent i = new Intent(getApplicationContext(), get_photo.class);
        i.putExtra("TAG", TAG_PHOTO_PROFILE);
        startActivityForResult(i, TAG_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String myEdtFilePath = "";
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAG_PHOTO:
                    try {
                        // A null data Intent throws here and ends in the toast of the catch below.
                        myEdtFilePath = data.getStringExtra("image");
                        int mytag = data.getIntExtra("TAG", 0);
                        // A missing path returns silently; an empty path falls through and does
                        // nothing.
                        if (myEdtFilePath == null) {
                            return;
                        }
                        if (myEdtFilePath.length() > 0) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            // ARGB_8888 decoding keeps full colour. A null result means the file
                            // could not be decoded, which shows an error and leaves the slot
                            // unchanged.
                            Bitmap myBitmap = BitmapFactory.decodeFile(myEdtFilePath, options);
                            if (myBitmap != null) {
                                if (mytag == TAG_PHOTO_PROFILE) {
                                    ((ImageView) this.findViewById(R.id.imgView)).setImageBitmap(myBitmap);
                                }
                                if (mytag == TAG_PHOTO_GALLERY) {
                                    // Uses the slot tapped before the picker opened, since
                                    // CellSelection was set in the grid's click handler.
                                    HashMap<String, Object> map = contentList.get(CellSelection);
                                    map.put("FOTO", myBitmap);
                                    // The slot is marked filled and shown at once. RemoteUpload
                                    // reverts it to the placeholder if the server rejects the
                                    // upload.
                                    map.put("STATO","1");
                                    // The task captures CellSelection when it is constructed, so a
                                    // later tap does not redirect this upload.
                                    new RemoteUpload().execute();
                                    // Forces the grid to rebind so the new bitmap and STATO
                                    // appear.
                                    simpleGrid.invalidateViews();
                                }
                            } else {
                                Global.getSingleton().Show_Message(this, "Errore in fase di lettura file");
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        Toast.makeText(this, "Qualcosa non è andata bene" + ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
                case TAG_EDIT:
                    try {
                        // The label is the one changeValue sent, echoed back by edit_value.
                        myEdtFilePath = data.getStringExtra("value");
                        String mylabel = data.getStringExtra("label");
                        // An empty returned value is ignored, so editing cannot blank a field. A
                        // null value throws and ends in the toast.
                        if (myEdtFilePath.length() > 0) {
                            // Labels must match the tags used in changeValue exactly. Any other
                            // label changes nothing.
                            switch (mylabel) {
                                case "Nome":
                                    Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_nome), myEdtFilePath);
                                    break;
                                case "Nascita":
                                    Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_nascita), myEdtFilePath);
                                    break;
                                case "Citta":
                                    Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_citta), myEdtFilePath);
                                    break;
                                case "Nazione":
                                    Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_nazione), myEdtFilePath);
                                    break;
                                case "Email":
                                    Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_email), myEdtFilePath);
                                    break;
                                case "Sesso":
                                    Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_sesso), myEdtFilePath);
                                    break;
                                case "Professione":
                                    Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_professione), myEdtFilePath);
                                    break;
                                case "Username":
                                    Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_user), myEdtFilePath);
                                    break;
                                case "Password":
                                    Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_pass), myEdtFilePath);
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                        Toast.makeText(this, "Qualcosa non è andata bene" + ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * Builds contentList and the grid adapter. Its onPostExecute starts RemoteInfoTask, so the
     * profile always loads after the grid is set.
     */
    private class RemoteDataTask  extends AsyncTask<Void, Void, Void> {
        JSONObject json = new JSONObject();
        boolean EmptyList = true;

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog stored in the shared field. onPostExecute dismisses it before
            // anything else.
            progressDialog = ProgressDialog.show(gallery.this, "", "Un attimo di pazienza.....", true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // A fresh list on each run. The adapter built in onPostExecute binds to this instance.
            contentList = new ArrayList<HashMap<String, Object>>();
            Bitmap default_photo = BitmapFactory.decodeResource(getResources(), R.drawable.base_foto);
            // Slots 1 to 9 start empty with STATO "0" and share one decoded placeholder bitmap.
            for (int i=1;i<=9;i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("NUM", String.valueOf(i));
                map.put("FOTO", default_photo);
                map.put("STATO","0");
                contentList.add(map);
            }
            json = new JSONObject();
            List<NameValuePair> rawParams = new ArrayList<NameValuePair>();
            String url = Global.Http_Address + "get_gallery.php";
            // The gallery is fetched for Global.Id_Utente_Rif, the same id RemoteDelete and
            // RemoteUpload send.
            rawParams.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente_Rif)));
            json = jParser.makeHttpRequest(url, "POST", rawParams);
            try {
                // Only success "1" replaces placeholders. Any other value, or a missing key,
                // leaves all nine slots empty.
                if (json.getString("success").toString().contentEquals("1")) {
                    EmptyList = false;
                    JSONArray Records = json.getJSONArray("items");
                    // Each returned photo replaces the placeholder at its slot
                    for (int i = 0; i < Records.length(); i++) {
                        JSONObject c = Records.getJSONObject(i);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // Each photo is downloaded in this background thread before its slot is
                        // replaced.
                        Bitmap mybitmap = Global.getSingleton().LoadFromUrl(c.getString("foto"));
                        map.put("NUM", c.getString("num"));
                        map.put("FOTO", mybitmap);
                        map.put("STATO", "1");
                        // Removing then inserting at num-1 keeps the list at nine entries. For
                        // example num 3 replaces index 2. A num outside 1 to 9 throws, and the
                        // catch below skips the remaining records.
                        contentList.remove(c.getInt("num")-1);
                        contentList.add(c.getInt("num")-1,map);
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
        protected void onProgressUpdate(Void... unused) {
            super.onProgressUpdate(unused);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Dismissed first so a failure in the rest of this method still removes the dialog.
            progressDialog.dismiss();
            try {
                simpleGrid.setFocusable(false);
                // For example screenWidth 1080 gives columns of 360.
                final int Width=screenWidth/3;
                simpleGrid.setColumnWidth(Width);
                // The width is read back from the grid, and each image's height is set to it so
                // cells come out square.
                final int myImageSize=simpleGrid.getColumnWidth();
                // FOTO binds to the cell's image and STATO to its operation label. The ViewBinder
                // below decides how each is shown.
                final SimpleAdapter adapter = new SimpleAdapter(
                        gallery.this,
                        contentList,
                        R.layout.elenco_foto,
                        new String[] {"FOTO","STATO"},
                        new int[] {R.id.imgView,R.id.btn_oper}
                );
                //SET THE ViewBinder
                adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Object data, String value) {
                        // Handles only Bitmap data on an ImageView. Returning true stops
                        // SimpleAdapter's own binding.
                        if(view instanceof ImageView && data instanceof Bitmap) {
                            final ImageView photoView = (ImageView) view;
                            final Bitmap myImageBitmap = (Bitmap) data;
                            ViewGroup.LayoutParams params = photoView.getLayoutParams();
                            params.height = myImageSize;
                            photoView.setLayoutParams(params);
                            photoView.setImageBitmap(myImageBitmap);
                            return true;
                        }
                        // STATO text: "1" shows an empty label; any other value shows the fixed
                        // glyph string.
                        if(view instanceof TextView && data instanceof String) {
                            try {
                                if (((String) data).contentEquals("1")) {
                                    ((TextView) view).setText("");
                                } else {
                                    ((TextView) view).setText("\uefc0");
                                }
                            } catch (Exception ex) {
                                Log.d("Sample App",ex.getMessage());
                            }
                            return true;
                        }
                        // Returning false lets SimpleAdapter apply its default binding for any
                        // other view and data pair.
                        return false;
                    }
                });
                //SET THE ADAPTER
                simpleGrid.setAdapter(adapter);
                // Profile loading starts only once the grid exists, keeping the two requests in
                // sequence.
                new RemoteInfoTask().execute();
            } catch (Exception ex) {
                ;
            }
        }
    }

    /**
     * Fetches the profile for Global.Id_Utente_Rif, refreshes several Global fields and fills the
     * header and editable fields. It runs after RemoteDataTask and again after a successful save.
     */
    private class RemoteInfoTask  extends AsyncTask<Void, Void, Void> {
        JSONObject json = new JSONObject();
        boolean EmptyList = true;
        /**
         * Stays null when no record arrives. It then holds the last record read, since each loop
         * pass replaces it.
         */
        HashMap<String, Object> map;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            json = new JSONObject();
            List<NameValuePair> rawParams = new ArrayList<NameValuePair>();
            String url = Global.Http_Address + "get_user.php";
            rawParams.add(new BasicNameValuePair("id_rif", String.valueOf(Global.Id_Utente_Rif)));
            json = jParser.makeHttpRequest(url, "POST", rawParams);
            try {
                if (json.getString("success").toString().contentEquals("1")) {
                    EmptyList = false;
                    JSONArray Records = json.getJSONArray("items");
                    for (int i = 0; i < Records.length(); i++) {
                        JSONObject c = Records.getJSONObject(i);
                        // Storing each json item in variable
                        map = new HashMap<String, Object>();
                        map.put("ID", c.getString("id"));
                        map.put("FOTO", c.getString("foto"));
                        map.put("NOME", c.getString("nome"));
                        map.put("PROFESSIONE", c.getString("professione"));
                        map.put("ETA", c.getString("age"));
                        map.put("NOTIFICA", c.getString("notifica"));
                        map.put("CITTA", c.getString("citta"));
                        map.put("EMAIL", c.getString("email"));
                        map.put("NAZIONE", c.getString("nazione"));
                        String nascita = c.getString("nascita");
                        // yyyyMMdd -> dd/MM/yyyy
                        try {
                            int anno = Integer.valueOf(nascita.substring(0, 4));
                            int mese = Integer.valueOf(nascita.substring(4, 6));
                            int giorno = Integer.valueOf(nascita.substring(6, 8));
                            // For example "19900315" becomes "15/03/1990", the layout PreparaDati
                            // expects.
                            nascita = String.format("%02d/%02d/%04d", giorno, mese, anno);
                        } catch (Exception ex) {
                            ;
                        }
                        map.put("NASCITA", nascita);
                        map.put("SESSO", c.getString("sesso"));
                        // These globals are read elsewhere. Global.Id_Utente is what
                        // RemoteDeleteUserTask and PreparaDati send as "id".
                        Global.Stato_Utente=Integer.parseInt(c.getString("stato"));
                        Global.Id_Utente=Integer.parseInt(c.getString("id"));
                        Global.Sesso=c.getString("sesso");
                        Global.Giorni=Integer.valueOf(c.getString("giorni"));
                        Global.Foto=c.getString("foto");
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
        protected void onProgressUpdate(Void... unused) {
            super.onProgressUpdate(unused);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // If no record arrived, map is null; the first access throws and the catch leaves the
            // screen as it was.
            try {
                // For example ETA "30" produces "30 anni, " followed by the decrypted profession.
                Prof = String.format("%s anni, %s", map.get("ETA").toString(), Global.getSingleton().Decrypt(map.get("PROFESSIONE").toString()));
                Global.getSingleton().Show(findViewById(R.id.txt_prof), Prof);
                Nome = Global.getSingleton().Decrypt(map.get("NOME").toString());
                Global.getSingleton().Show(findViewById(R.id.txt_nome), Nome);
                if (map.get("NOTIFICA").equals("1")) {
                    Notifiche = true;
                } else {
                    Notifiche = false;
                }
                // Uses Global.Giorni as just refreshed in doInBackground.
                String mygiorni=String.format("Giorni: %d", Global.Giorni);
                Global.getSingleton().Show(findViewById(R.id.txt_giorni), mygiorni);
                final ImageView imgSfondo = (ImageView) findViewById(R.id.imgView);
                // The picture is downloaded on a separate thread because onPostExecute runs on the
                // main thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap downloadedBitmap = Global.getSingleton().LoadFromUrl(map.get("FOTO").toString());
                        // post() hands the bitmap back to the main thread, where ImageView may be
                        // changed.
                        imgSfondo.post(new Runnable() {
                            @Override
                            public void run() {
                                imgSfondo.setImageBitmap(downloadedBitmap);
                            }
                        });
                    }
                });
                thread.start();
                Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_nome), Global.getSingleton().Decrypt(map.get("NOME").toString()));
                Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_nascita), map.get("NASCITA").toString());
                Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_citta), map.get("CITTA").toString());
                Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_professione), Global.getSingleton().Decrypt(map.get("PROFESSIONE").toString()));
                Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_email), Global.getSingleton().Decrypt(map.get("EMAIL").toString()));
                Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_nazione), map.get("NAZIONE").toString());
                Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_sesso), map.get("SESSO").toString());
                SharedPreferences sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                // Username is stored in plain text and shown as is. Password is stored encrypted
                // and shown decrypted.
                Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_user), sharedPreferences.getString("username", ""));
                Global.getSingleton().Show(viewProfilo.findViewById(R.id.txt_pass), Global.getSingleton().Decrypt(sharedPreferences.getString("password", "")));
            } catch (Exception ex) {
                ;
            }
        }
    }

    /**
     * Sends param to update_user.php. Success saves the credentials locally and reloads the
     * profile; failure turns the result code into a message.
     */
    private class RemoteSendDataTask extends AsyncTask<Void, Void, Void> {
        JSONObject json = new JSONObject();
        boolean Esito = false;
        boolean Offline;
        String ResultCode = "";

        @Override
        protected Void doInBackground(Void... unused) {
            json = new JSONObject();
            ResultCode = "";
            Esito = false;
            String url = Global.Http_Address + "update_user.php";
            // Adds id_rif to the list PreparaDati built, so param must already be filled when this
            // task runs.
            param.add(new BasicNameValuePair("id_rif", String.valueOf(Global.Id_Utente_Rif)));
            json = jParser.makeHttpRequest(url, "POST", param);
            try {
                // On a null response, Offline is set and the next call throws. The catch leaves
                // ResultCode empty, so the generic failure message is shown.
                if (json == null) {
                    Offline = true;
                }
                ResultCode = json.getString("success").toString();
                if (ResultCode.contentEquals("1")) {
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
            progressDialog = ProgressDialog.show(gallery.this, "", "Registrazione in corso...", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... unused) {
            super.onProgressUpdate(unused);
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                progressDialog.dismiss();
                if (Esito) {
                    // After a successful save, the profile is reloaded so the header and fields
                    // show what the server stored; the credentials are kept for the next login.
                    SharedPreferences.Editor editor = getSharedPreferences("auth", Context.MODE_PRIVATE).edit();
                    editor.putString("username", Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_user)));
                    editor.putString("password", Global.getSingleton().Encrypt(Global.getSingleton().Read(viewProfilo.findViewById(R.id.txt_pass))));
                    editor.commit();
                    new RemoteInfoTask().execute();
                } else {
                    // -1, -2, -3 and 2 each have their own message. Any other value, including an
                    // empty code, falls to the last branch.
                    if (ResultCode.contentEquals("-1")) {
                        Global.getSingleton().Show_Message(gallery.this,"Email già presente");
                    } else {
                        if (ResultCode.contentEquals("-2")) {
                            Global.getSingleton().Show_Message(gallery.this,"Username e password già presenti");
                        } else {
                            if (ResultCode.contentEquals("-3")) {
                                Global.getSingleton().Show_Message(gallery.this,"Numero di telefono già presente");
                            } else {
                                if (ResultCode.contentEquals("2")) {
                                    Global.getSingleton().Show_Message(gallery.this,"Errore in fase di registrazione foto");
                                } else {
                                    Global.getSingleton().Show_Message(gallery.this,"Registrazione fallita");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the account identified by Global.Id_Utente and Global.Id_Utente_Rif. On success it
     * signs the user out as Logout does.
     */
    private class RemoteDeleteUserTask extends AsyncTask<Void, Void, Void> {
        JSONObject json = new JSONObject();
        boolean Esito = false;
        boolean Offline;
        String ResultCode = "";

        @Override
        protected Void doInBackground(Void... unused) {
            json = new JSONObject();
            List<NameValuePair> param = new ArrayList<NameValuePair>();
            ResultCode = "";
            Esito = false;
            String url = Global.Http_Address + "delete_user.php";
            param.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente)));
            param.add(new BasicNameValuePair("id_rif", String.valueOf(Global.Id_Utente_Rif)));
            json = jParser.makeHttpRequest(url, "POST", param);
            try {
                // A null response leads to an exception that is caught, leaving failure as the
                // outcome and showing the error message.
                if (json == null) {
                    Offline = true;
                }
                ResultCode = json.getString("success").toString();
                if (ResultCode.contentEquals("1")) {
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
            progressDialog = ProgressDialog.show(gallery.this, "", "Eliminazione in corso...", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... unused) {
            super.onProgressUpdate(unused);
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                progressDialog.dismiss();
                // Clears the same three stored keys and the global id as Logout, then opens login
                // 500 ms later with CLEAR_TOP.
                if (Esito) {
                    SharedPreferences sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("username", "");
                    editor.putString("password", "");
                    editor.putString("telephone", "");
                    editor.commit();
                    Global.Id_Utente = 0;
                    final Handler handlerInfo = new Handler();
                    handlerInfo.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(gallery.this, login.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }, 500);
                } else {
                    Global.getSingleton().Show_Message(gallery.this, "Errore in fase di eliminazione utente");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the photo of slot CellSelection+1 on the server. Only a confirmed success clears the
     * local slot.
     */
    private class RemoteDelete extends AsyncTask<Void, Void, Void> {
        JSONParser jParser = new JSONParser();
        boolean Esito = false;

        @Override
        protected Void doInBackground(Void... unused) {
            JSONObject json = new JSONObject();
            List<NameValuePair> rawParams = new ArrayList<NameValuePair>();
            Esito = false;
            String url = Global.Http_Address + "delete_foto.php";
            rawParams.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente_Rif)));
            // CellSelection is read when the task runs in the background, not when the task was
            // created.
            rawParams.add(new BasicNameValuePair("num", String.valueOf(CellSelection+1)));
            json = jParser.makeHttpRequest(url, "POST", rawParams);
            // A null response, or a response without success "1", keeps the slot as it is and
            // shows the error message.
            if (json != null) {
                try {
                    if (json.getString("success").toString().equalsIgnoreCase("1")) {
                        Esito = true;
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(gallery.this, "", "Upload in corso...", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... unused) {
            super.onProgressUpdate(unused);
        }

        @Override
        protected void onPostExecute(Void unused) {
            progressDialog.dismiss();
            if (Esito) {
                // The slot is reset to STATO "0", so the next tap opens the picker again.
                Bitmap default_photo = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_photo);
                HashMap<String, Object> map = contentList.get(CellSelection);
                map.put("FOTO", default_photo);
                map.put("STATO","0");
                simpleGrid.invalidateViews();
            } else {
                Global.getSingleton().Show_Message(gallery.this, "Errore in fase di upload");
            }
        }
    }

    /**
     * Uploads the bitmap already placed in the slot. The slot was shown as filled before sending,
     * so only failure changes the grid.
     */
    private class RemoteUpload extends AsyncTask<Void, Void, Void> {
        JSONParser jParser = new JSONParser();
        boolean Esito = false;
        // the cell this upload was started for, which later taps on the grid do not change
        int Cell = CellSelection;

        @Override
        protected Void doInBackground(Void... unused) {
            JSONObject json = new JSONObject();
            List<NameValuePair> rawParams = new ArrayList<NameValuePair>();
            Esito = false;
            // Reads the bitmap from contentList in the background, at the slot captured when the
            // task was created.
            Bitmap myLogo = (Bitmap) contentList.get(Cell).get("FOTO");
            // Same Resize, JPEG quality 80 and Base64 encoding as the profile image in
            // PreparaDati. A failure leaves the image text empty and the request is still sent.
            Bitmap f = Global.getSingleton().Resize(myLogo, 640);
            String encodedImage = "";
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                f.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] b = baos.toByteArray();
                encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
            } catch (Exception e) {
            }
            String url = Global.Http_Address + "Set_Foto.php";
            rawParams.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente_Rif)));
            // The slot number sent is the captured index plus one, matching the num field from
            // get_gallery.php.
            rawParams.add(new BasicNameValuePair("num", String.valueOf(Cell+1)));
            rawParams.add(new BasicNameValuePair("image", encodedImage));
            json = jParser.makeHttpRequest(url, "POST", rawParams);
            if (json != null) {
                try {
                    if (json.getString("success").toString().equalsIgnoreCase("1")) {
                        Esito = true;
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... unused) {
            super.onProgressUpdate(unused);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Any failure, including a null response, puts the placeholder back, sets STATO "0"
            // and shows the error. Success leaves the slot as it is.
            if (!Esito) {
                Bitmap default_photo = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_photo);
                HashMap<String, Object> map = contentList.get(Cell);
                map.put("FOTO", default_photo);
                map.put("STATO","0");
                simpleGrid.invalidateViews();
                Global.getSingleton().Show_Message(gallery.this, "Errore in fase di upload");
            }
        }
    }
}
