package com.prilarex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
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

public class photo_gallery extends AppCompatActivity {
    private static final int TAG_PHOTO = 1;

    private static final int TAG_PHOTO_GALLERY = 4;

    JSONParser jParser = new JSONParser();

    ArrayList<HashMap<String, Object>> contentList;
    private Dialog progressDialog;

    private GridView simpleGrid;
    private CircleImageView fotoProfilo;
    int screenWidth;
    int CellSelection;
    private Timer badgeRenew;


    /**
     * Cancelling stops the one-second badge polling while the screen is hidden. Nulling the field
     * lets show_badge create a new timer.
     */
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
     * Global.UnreadMsg is polled every second. The views are touched only through runOnUiThread
     * because the timer runs on its own thread. A count of zero hides the badge but keeps its
     * space in the layout.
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
                                photo_gallery.this.runOnUiThread( new Runnable()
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
        setContentView(R.layout.photo_gallery);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        simpleGrid = (GridView) findViewById(R.id.simpleGridView);
        fotoProfilo =(CircleImageView)findViewById(R.id.imgView);
        simpleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                HashMap<String, Object> linea = contentList.get(position);
                // The tapped index is kept in a field because onActivityResult needs it later to
                // know which slot receives the picked photo.
                CellSelection=position;
                // STATO "0" marks a placeholder slot, so tapping it opens the photo picker.
                // Tapping a slot that already holds a photo puts the placeholder back instead.
                // Either way only the in-memory list changes; the server sees it only when Update
                // runs.
                if (linea.get("STATO").toString().equals("0")){
                    Intent i = new Intent(getApplicationContext(), get_photo.class);
                    i.putExtra("TAG",TAG_PHOTO_GALLERY);
                    startActivityForResult(i, TAG_PHOTO);
                } else {
                    Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.base_foto);
                    linea.put("FOTO",bMap);
                    linea.put("STATO","0");
                    // Slot 0 also drives the round profile image, so it is updated together with
                    // the grid.
                    if (CellSelection==0){
                        fotoProfilo.setImageBitmap(bMap);
                    }

                    // The adapter holds this same list, so redrawing the views is enough to show
                    // the changed map.
                    simpleGrid.invalidateViews();
                }
            }
        });
        new RemoteDataTask().execute();
        TextView  badge = (TextView) findViewById(R.id.badge);
        show_badge(badge);
    }
    public void Lista_Chat(View view) {
        // Chat is available only to registered users; others get a message and stay on this
        // screen.
        if (Global.Registered) {
            Intent intent = new Intent(this, lista_chat.class);
            // CLEAR_TOP together with finish() keeps this screen from staying on the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else
            Global.getSingleton().Show_Message(photo_gallery.this, "Effettuate la registrazione per accedere alle funzionalit\u00e0 complete");
    }


    public void Profilo(View view) {
        if (Global.Registered) {
            Intent intent = new Intent(this, profilo.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else
            Global.getSingleton().Show_Message(photo_gallery.this, "Effettuate la registrazione per accedere alle funzionalit\u00e0 complete");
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
    public void Update(View view) {
        new RemoteUpload().execute();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == TAG_PHOTO) {
                try {
                    String ImagePath=data.getStringExtra("image");
                    int TAG = data.getIntExtra("TAG", 0);

                    // A null or empty path means no image was chosen, so the grid stays unchanged.
                    if (ImagePath == null) return;

                    if (ImagePath.length() > 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmap = BitmapFactory.decodeFile(ImagePath, options);

                        if (bitmap == null) {
                            Global.getSingleton().Show_Message(photo_gallery.this, "Errore in fase di lettura file");
                            return;
                        }

                        // Only a result whose TAG extra equals TAG_PHOTO_GALLERY updates a slot. A
                        // missing TAG defaults to 0 and is ignored.
                        if (TAG==TAG_PHOTO_GALLERY) {
                            HashMap<String, Object> linea = contentList.get(CellSelection);
                            linea.put("FOTO",bitmap);
                            linea.put("STATO","1");
                            // Slot 0 is mirrored into the profile image, as in the click handler.
                            if (CellSelection==0){
                                fotoProfilo.setImageBitmap(bitmap);
                            }

                            simpleGrid.invalidateViews();
                        }
                    }

                } catch (Exception e) {
                    Toast.makeText(this, "Qualcosa non \u00e8 andata bene" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {
        boolean EmptyList;

        @Override
        protected Void doInBackground(Void... params) {

            EmptyList = true;
            contentList = new ArrayList<>();

            Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.base_foto);
            // Nine placeholder slots, NUM "1".."9", all sharing one decoded bitmap. STATO "0"
            // means placeholder, "1" means a real photo.
            for (int x=1;x<=9;x++) {
                HashMap<String, Object> linea = new HashMap<String, Object>();
                linea.put("NUM", String.valueOf(x));
                linea.put("FOTO", bMap);
                linea.put("STATO","0");
                contentList.add(linea);
            }
            JSONObject json = new JSONObject();
            List<NameValuePair> params2 = new ArrayList<NameValuePair>();
            String url = "";
            url = Global.Http_Address + "get_gallery.php";

            params2.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente_Rif)));
            json = jParser.makeHttpRequest(url, "POST", params2);
            try {
                // Any answer other than success "1" leaves all nine placeholders in place. A null
                // response throws here and is caught the same way.
                if (json.getString("success").toString().contentEquals("1")) {
                    EmptyList = false;
                    JSONArray jArray = json.getJSONArray("items");
                    // Server "num" values are 1-based slot numbers, so "3" replaces index 2 and
                    // the list stays at nine entries. A num outside 1..9 throws, which is caught
                    // below, and the items after it are not applied.
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        HashMap<String, Object> linea = new HashMap<String, Object>();

                        Bitmap bitmap = Global.getSingleton().LoadFromUrl(json_data.getString("foto"));
                        linea.put("NUM", json_data.getString("num"));
                        linea.put("FOTO", bitmap);
                        linea.put("STATO", "1");
                        // replace the placeholder in the photo's slot
                        contentList.remove(json_data.getInt("num")-1);
                        contentList.add(json_data.getInt("num")-1,linea);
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
            // The dialog is created before the background work starts and is dismissed in
            // onPostExecute.
            progressDialog = ProgressDialog.show(photo_gallery.this, "", "Un attimo di pazienza....", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();

            // The first slot, photo or placeholder, fills the profile image.
            if (contentList.size()>0){
                HashMap<String, Object> linea = contentList.get(0);
                fotoProfilo.setImageBitmap((Bitmap) linea.get("FOTO"));

            }




            try {
                simpleGrid.setFocusable(false);

                // Three columns across the screen, e.g. a screenWidth of 1080 gives 360 per
                // column.
                int width = screenWidth/3;

                simpleGrid.setColumnWidth(width);

                // The width is read back from the grid so each image's height equals the real
                // column width, giving square cells.
                final int Width=simpleGrid.getColumnWidth();

                // FOTO is bound to the image and STATO to the slot's button. The binder below
                // handles both.
                SimpleAdapter adapter = new SimpleAdapter(photo_gallery.this, contentList,
                        R.layout.elenco_foto, new String[]{"FOTO", "STATO"},
                        new int[]{R.id.imgView, R.id.btn_oper});

                final SimpleAdapter.ViewBinder viewBinder;
                viewBinder = new SimpleAdapter.ViewBinder() {
                    public boolean setViewValue(View view, Object data, String textRepresentation) {

                        // Returning true tells SimpleAdapter the view is already bound. Returning
                        // false leaves it to the default binding.
                        if ((view instanceof ImageView) & (data instanceof Bitmap)) {
                            ImageView imageView = (ImageView) view;
                            Bitmap bitmap = (Bitmap) data;
                            ViewGroup.LayoutParams params = imageView.getLayoutParams();
                            params.height=Width;
                            imageView.setLayoutParams(params);
                            imageView.setImageBitmap(bitmap);
                            return true;
                        } else if (view instanceof TextView & data instanceof String) {
                            try {

                                // STATO "1" shows one glyph in White and a placeholder shows the
                                // other in Main.
                                if (((String) data).contentEquals("1")){
                                    ((TextView) view).setTextColor(getResources().getColor(R.color.White));
                                    ((TextView) view).setText("\ueee4");
                                } else {
                                    ((TextView) view).setTextColor(getResources().getColor(R.color.Main));
                                    ((TextView) view).setText("\uefc2");
                                }
                            } catch (Exception ex) {
                                Log.d("Lo-Ver", ex.getMessage());

                            }

                            return true;
                        }
                        return false;
                    }
                };
                adapter.setViewBinder(viewBinder);
                simpleGrid.setAdapter(adapter);
            } catch (Exception ex) {

            }
        }
    }
    private class RemoteUpload extends AsyncTask<Void, Void, Void> {
        JSONParser jParser = new JSONParser();
        boolean Esito;

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            List<NameValuePair> params2 = new ArrayList<NameValuePair>();
            String url = "";
            Esito=true;
            // Every one of the nine slots is sent in order. A photo slot goes to Set_Foto and a
            // placeholder slot goes to delete_foto. num is index + 1 to match the 1-based
            // numbering read by RemoteDataTask, e.g. index 0 is sent as "1".
            for (int x=0;x<9;x++) {
                CellSelection=x;
                params2 = new ArrayList<NameValuePair>();
                HashMap<String, Object> linea = contentList.get(x);
                if (linea.get("STATO").toString().equals("1")) {
                    Bitmap bitmap = (Bitmap) linea.get("FOTO");
                    // The photo is scaled through Resize with 640, then JPEG-compressed at quality
                    // 80 and Base64-encoded. Base64.DEFAULT inserts line breaks into the encoded
                    // text.
                    Bitmap resized = Global.getSingleton().Resize(bitmap, 640);
                    String Photo = "";
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        resized.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        byte[] imageBytes = baos.toByteArray();
                        Photo = Base64.encodeToString(imageBytes, Base64.DEFAULT);


                    } catch (Exception ex) {

                    }
                    url = Global.Http_Address + "Set_Foto.php";
                    params2.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente_Rif)));
                    params2.add(new BasicNameValuePair("num", String.valueOf(CellSelection + 1)));
                    params2.add(new BasicNameValuePair("image", Photo));
                } else {
                    url = Global.Http_Address + "delete_foto.php";
                    params2.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente_Rif)));
                    params2.add(new BasicNameValuePair("num", String.valueOf(CellSelection + 1)));
                }
                json = jParser.makeHttpRequest(url, "POST", params2);
                // Esito stays true only if the server answers "1" for every slot.
                if (json == null || !json.optString("success").equals("1")) Esito = false;
            }

            return  null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(photo_gallery.this, "", "Aggiornamento server in corso...", true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // After a successful upload, navigation goes to the profile screen. Profilo only leaves
            // this screen when Global.Registered is set; otherwise it shows the message.
            if (Esito) Profilo(null);
            else Global.getSingleton().Show_Message(photo_gallery.this, "Errore in fase di upload");


        }
    }
}
