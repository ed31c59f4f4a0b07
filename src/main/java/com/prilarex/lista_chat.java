package com.prilarex;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class lista_chat extends AppCompatActivity {

    private Dialog progressDialog;
    private int tipoLista;
    JSONParser jParser = new JSONParser();
    private static String url = "";
    private String Id_Shop;
    private Button btn_tutte;
    private Button btn_chat;
    private Button btn_visite;
    private Button btn_piaci;
    private TextView txt_tutte;
    private TextView txt_chat;
    private TextView txt_visite;
    private TextView txt_piaci;
    ArrayList<HashMap<String, Object>> contentList;
    ArrayList<HashMap<String, Object>> contentList_Total;
    SwipeMenuListView lv;
    private int Delete_Id;
    private String Type;

    @Override
    protected void onStop() {
        super.onStop();
        if (badgeRenew != null) {
            badgeRenew.cancel();
            badgeRenew = null;
        }
    }

    Timer badgeRenew;
    private void show_badge(final TextView badge)
    {
        if (badgeRenew == null) {
            badgeRenew = new Timer();
            TimerTask renewBadge = new TimerTask() {
                @Override
                public void run() {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runOnUiThread(new Runnable() {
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
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            };

            badgeRenew.scheduleAtFixedRate(renewBadge, 0, 1000);
        }
    }

    private void showMatch(int matchId, int imageId, int textId, final String nome, final String imageUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView m = findViewById(textId);
                findViewById(matchId).setVisibility(View.VISIBLE);
                m.setText(nome);
            }
        });

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = Global.getSingleton().LoadFromUrl(imageUrl);
                final ImageView img1 = (ImageView) findViewById(imageId);
                img1.post(new Runnable() {
                    @Override
                    public void run() {
                        img1.setImageBitmap(bitmap);
                        img1.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        mThread.start();
    }

    private void getMatch() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                url = Global.Http_Address + "get_match.php";
                params.add(new BasicNameValuePair("id", Integer.toString(Global.Id_Utente_Rif)));
                final JSONObject json = jParser.makeHttpRequest(url, "POST", params);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView txt = (TextView) findViewById(R.id.txt_match);

                        try {
                            if (json.getString("success").toString().contentEquals("1")) {
                                JSONArray items = json.getJSONArray("items");
                                txt.setText(String.format("%d Match", items.length()));

                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject c = items.getJSONObject(i);
                                    String nome = Global.getSingleton().Decrypt(c.getString("nome"));

                                    switch (i) {
                                        case 0:
                                            showMatch(R.id.match_1, R.id.img_1, R.id.txt_1, nome, c.getString("foto"));
                                            break;
                                        case 1:
                                            showMatch(R.id.match_2, R.id.img_2, R.id.txt_2, nome, c.getString("foto"));
                                            break;
                                        case 2:
                                            showMatch(R.id.match_3, R.id.img_3, R.id.txt_3, nome, c.getString("foto"));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    void Aggiorna_Lista(ArrayList<HashMap<String, Object>> contentList) {
        // Getting a reference to the list view of the layout
        ListView listView = (ListView) findViewById(R.id.list);
        // Constructing the ListAdapter from the data in the MapList and mapping it to
        // the ListItem layout
        final SimpleAdapter listAdapter = new SimpleAdapter(this, contentList, R.layout.elenco_chat,
                new String[]{"NOME", "TIMESTAMP", "FOTO", "MSG", "MESSAGGIO"}, new int[]{R.id.txt_titolo,
                R.id.txt_timestamp, R.id.imgView, R.id.txt_toread, R.id.txt_msg});
        // Text values are unescaped and shown as HTML; image values are URLs loaded in the background
        listAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view instanceof TextView & data instanceof String) {
                    final TextView tv = (TextView) view;
                    String Text = (String) data;
                    Text = StringEscapeUtils.unescapeJava(Text);

                    if (view.getId() == R.id.txt_toread)
                    {
                        if (Text.equals("0")) {
                            tv.setVisibility(View.INVISIBLE);
                        } else {
                            tv.setText(Html.fromHtml(Text));
                        }
                    } else {
                        tv.setText(Html.fromHtml(Text));
                    }

                    return true;
                } else if (view instanceof ImageView & data instanceof String) {
                    final CircleImageView iv = (CircleImageView) view;
                    final String Url = (String) data;
                    // a reused row takes only the picture of the chat it shows now
                    iv.setTag(Url);

                    Thread mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap bitmap = Global.getSingleton().LoadFromUrl(Url);
                            iv.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (Url.equals(iv.getTag())) iv.setImageBitmap(bitmap);
                                }
                            });
                        }
                    });
                    mThread.start();

                    return true;
                } else {
                    return false;
                }
            }
        });
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();

    }

    public void Back(View v) {
        Intent mIntent = new Intent(this, menu_cliente.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
        finish();
    }

    private void Show_Message(Context context, String Messaggio) {
        final Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        final Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        dialog.setContentView(inflater.inflate(R.layout.custom, null), params);
        dialog.setTitle("Lo-Ver");

        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Transparent background for the dialog window
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(Messaggio);
        TextView btn_si = (TextView) dialog.findViewById(R.id.btn_si);
        TextView btn_no = (TextView) dialog.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                ViewGroup someViewGroup = ((ViewGroup) dialog.getWindow().getDecorView());
                someViewGroup.getChildAt(0).startAnimation(out);
                dialog.dismiss();
            }
        });

        btn_si.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                ViewGroup someViewGroup = ((ViewGroup) dialog.getWindow().getDecorView());
                someViewGroup.getChildAt(0).startAnimation(out);
                dialog.dismiss();

                RemoteDeleteTask remoteDeleteTask = new RemoteDeleteTask();
                remoteDeleteTask.execute();

            }
        });
        dialog.show();
        ViewGroup someViewGroup = ((ViewGroup) dialog.getWindow().getDecorView());
        someViewGroup.getChildAt(0).startAnimation(in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_chat);
        contentList = new ArrayList<HashMap<String, Object>>();
        lv = (SwipeMenuListView) findViewById(R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> map = contentList.get(position);
                if (canChat(map.get("SESSO").toString())) {
                    Intent intent = new Intent(getApplicationContext(), chat_main.class);
                    intent.putExtra("FromId", String.valueOf(Global.Id_Utente_Rif));
                    intent.putExtra("ToId", map.get("ID").toString());
                    intent.putExtra("nome", map.get("NOME").toString());
                    intent.putExtra("foto", map.get("FOTO").toString());
                    startActivity(intent);
                } else {
                    Global.getSingleton().Show_Message(lista_chat.this, "Crediti insufficenti, acquista un pacchetto");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), lista_abbonamenti.class);
                            intent.putExtra("Abbonamento", 1);
                            startActivity(intent);
                        }
                    }, 2000L);
                }

            }
        });
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
                        37)));
                // set item width
                deleteItem.setWidth(190);
                // set item title
                deleteItem.setTitle("Elimina");
                // set item title fontsize
                deleteItem.setTitleSize(16);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);

            }
        };

        // set creator
        lv.setMenuCreator(creator);

        // step 2. listener item click event
        lv.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu,
                                           int index) {
                switch (index) {
                    case 0:
                        // delete
                        HashMap<String, Object> map = contentList.get(position);
                        Delete_Id = Integer.valueOf(map.get("ID").toString());
                        Show_Message(lista_chat.this, "Confermi la cancellazione?");
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });


        btn_tutte = (Button) findViewById(R.id.btn_tutte);
        btn_chat = (Button) findViewById(R.id.btn_chat);
        btn_visite = (Button) findViewById(R.id.btn_visite);
        btn_piaci = (Button) findViewById(R.id.btn_piaci);
        txt_tutte = (TextView) findViewById(R.id.txt_tutte);
        txt_chat = (TextView) findViewById(R.id.txt_chat);
        txt_visite = (TextView) findViewById(R.id.txt_visite);
        txt_piaci = (TextView) findViewById(R.id.txt_piaci);

        SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);

        tipoLista = sp.getInt("tipoLista", 0);
        switch (tipoLista) {
            case 1:
                Chat(null);
                break;
            case 2:
                Visite(null);
                break;
            case 3:
                Piaci(null);
                break;
            case 4:
                Tutte(null);
                break;
            default:
                Tutte(null);
                break;
        }

        getMatch();
        TextView txt = (TextView) findViewById(R.id.txt_match);
        txt.setText("");

        show_badge((TextView) findViewById(R.id.badge));
        ((ImageView)findViewById(R.id.img_1)).setVisibility(View.INVISIBLE);
        ((ImageView)findViewById(R.id.img_2)).setVisibility(View.INVISIBLE);
        ((ImageView)findViewById(R.id.img_3)).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        show_badge((TextView) findViewById(R.id.badge));
        SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);
        tipoLista = sp.getInt("tipoLista", 0/*default value*/);

        switch (tipoLista) {
            case 1:
                Chat(null);
                break;
            case 2:
                Visite(null);
                break;
            case 3:
                Piaci(null);
                break;
            case 4:
                Tutte(null);
                break;
            default:
                Tutte(null);
                break;
        }
    }

    public void Chat(View v) {
        tipoLista = 1;
        RemoteDataTask remoteDataTask = new RemoteDataTask();
        remoteDataTask.execute();
        txt_tutte.setTextColor(Color.GRAY);
        txt_chat.setTextColor(Color.BLACK);
        txt_visite.setTextColor(Color.GRAY);
        txt_piaci.setTextColor(Color.GRAY);
        btn_tutte.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.menu_2));
        btn_chat.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.chat_b));
        btn_visite.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.visite));
        btn_piaci.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.piaci));
        SharedPreferences.Editor editor = getSharedPreferences("settings", Activity.MODE_PRIVATE).edit();
        editor.putInt("tipoLista", tipoLista);
        editor.commit();
    }

    public void Visite(View v) {
        tipoLista = 2;
        RemoteDataTask remoteDataTask = new RemoteDataTask();
        remoteDataTask.execute();
        txt_tutte.setTextColor(Color.GRAY);
        txt_chat.setTextColor(Color.GRAY);
        txt_visite.setTextColor(Color.BLACK);
        txt_piaci.setTextColor(Color.GRAY);
        btn_tutte.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.menu_2));
        btn_chat.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.chat));
        btn_visite.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.visite_b));
        btn_piaci.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.piaci));
        SharedPreferences.Editor editor = getSharedPreferences("settings", Activity.MODE_PRIVATE).edit();
        editor.putInt("tipoLista", tipoLista);
        editor.commit();
    }

    public void Piaci(View v) {
        tipoLista = 3;
        RemoteDataTask remoteDataTask = new RemoteDataTask();
        remoteDataTask.execute();
        txt_tutte.setTextColor(Color.GRAY);
        txt_chat.setTextColor(Color.GRAY);
        txt_visite.setTextColor(Color.GRAY);
        txt_piaci.setTextColor(Color.BLACK);
        btn_tutte.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.menu_2));
        btn_chat.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.chat));
        btn_visite.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.visite));
        btn_piaci.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.piaci_b));
        SharedPreferences.Editor editor = getSharedPreferences("settings", Activity.MODE_PRIVATE).edit();
        editor.putInt("tipoLista", tipoLista);
        editor.commit();
        getMatch();
    }

    public void Tutte(View v) {
        tipoLista = 4;
        RemoteDataTask remoteDataTask = new RemoteDataTask();
        remoteDataTask.execute();
        txt_tutte.setTextColor(Color.BLACK);
        txt_chat.setTextColor(Color.GRAY);
        txt_visite.setTextColor(Color.GRAY);
        txt_piaci.setTextColor(Color.GRAY);
        btn_tutte.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.menu_2_b2));
        btn_chat.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.chat));
        btn_visite.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.visite));
        btn_piaci.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.piaci));
        SharedPreferences.Editor editor = getSharedPreferences("settings", Activity.MODE_PRIVATE).edit();
        editor.putInt("tipoLista", tipoLista);
        editor.commit();
        getMatch();
    }

    @Override
    public void onBackPressed() {
        Intent mIntent = new Intent(this, menu_cliente.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
        finish();
    }

    public void Profilo(View v) {
        Intent mIntent = new Intent(this, profilo.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
        finish();
    }

    public void Options(View v) {
        Intent mIntent = new Intent(this, options.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
        finish();
    }

    private boolean canChat(String sesso) {
        return true;
    }

    private class RemoteDeleteTask extends AsyncTask<Void, Void, Void> {
        boolean Esito;

        @Override
        protected Void doInBackground(Void... params) {
            Esito = false;
            contentList_Total = new ArrayList<HashMap<String, Object>>();
            JSONObject json = new JSONObject();
            List<NameValuePair> params1 = new ArrayList<NameValuePair>();
            url = Global.Http_Address + "Delete_Chat.php";
            params1.add(new BasicNameValuePair("from", Integer.toString(Global.Id_Utente_Rif)));
            params1.add(new BasicNameValuePair("to", Integer.toString(Delete_Id)));
            json = jParser.makeHttpRequest(url, "POST", params1);

            try {
                if (json.getString("success").toString().contentEquals("1")) {
                    Esito = true;
                } else {
                    Esito = false;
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

            progressDialog = ProgressDialog.show(lista_chat.this, "", "Cancellazione in corso...", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (Esito) {
                Global.getSingleton().Show_Message(lista_chat.this, "Cancellazione effettuata correttamente");
                String del = String.format("delete from messaggi where (fromid=%d and toid=%d) or (fromid=%d and toId=%d)", Global.Id_Utente_Rif, Delete_Id, Delete_Id, Global.Id_Utente_Rif);
                SQLiteDatabase db = openOrCreateDatabase("chat_msg.sqlite", Context.MODE_PRIVATE, null);
                db.execSQL(del);
                db.close();
                RemoteDataTask remoteDataTask = new RemoteDataTask();
                remoteDataTask.execute();
            } else {
                Global.getSingleton().Show_Message(lista_chat.this, "Errore in fase di cancellazione chat");
            }
        }
    }

    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {
        boolean EmptyList;
        private Timer badgeRenew;

        @Override
        protected Void doInBackground(Void... params) {
            EmptyList = true;
            contentList_Total = new ArrayList<HashMap<String, Object>>();
            JSONObject json = new JSONObject();
            List<NameValuePair> params1 = new ArrayList<NameValuePair>();
            url = Global.Http_Address + "Get_Chat_List.php";
            params1.add(new BasicNameValuePair("from", Integer.toString(Global.Id_Utente_Rif)));
            params1.add(new BasicNameValuePair("tipo", Integer.toString(tipoLista)));
            json = jParser.makeHttpRequest(url, "POST", params1);

            try {
                if (json.getString("success").toString().contentEquals("1")) {
                    EmptyList = false;
                    JSONArray items = json.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject c = items.getJSONObject(i);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("ID", c.getString("Id"));
                        map.put("NUMERO", c.getString("Numero"));
                        map.put("UUID", c.getString("Uuid"));
                        String Time = Global.getSingleton().convertTimestamp(c.getString("Timestamp"));
                        map.put("TIMESTAMP", Time);
                        String nome = Global.getSingleton().Decrypt(c.getString("Nome"));
                        map.put("NOME", nome);
                        String Msg = Global.getSingleton().Decrypt(c.getString("Messaggio"));
                        map.put("MESSAGGIO", Msg);

                        String Testo = String.format("%s (%s)", c.getString("Nome"), c.getString("Numero"));
                        map.put("TESTO", Testo);
                        map.put("FOTO", c.getString("Foto"));
                        map.put("SESSO", c.getString("Sesso"));


                        map.put("MSG", String.valueOf(0));
                        contentList_Total.add(map);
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
            progressDialog = ProgressDialog.show(lista_chat.this, "", "Un attimo di pazienza....", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            contentList = contentList_Total;
            Aggiorna_Lista(contentList);
            progressDialog.dismiss();
        }
    }
}
