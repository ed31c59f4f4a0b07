/*
 * Shows one conversation from the local messaggi table and sends new messages to send_msg.php.
 * While the screen is resumed, a Handler re-runs Leggi_Messaggi once a second. That method
 * rebuilds the list only when the number of messages changes, and marks the other person's
 * messages read at that point. Sending runs in RemoteSendMsgTask, which on success stores the
 * message locally with the id and time from the server, then redraws. All of these share the
 * database handle opened in onCreate, which onDestroy closes.
 */
package com.prilarex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation between "FromId" (the signed-in user) and "ToId", whose name and photo URL arrive in
 * the "nome" and "foto" extras (all four are Strings). The messages are read from the local table
 * messaggi, which Global.getMsg() keeps in sync; while the screen is open the table is re-read every
 * second, so new messages show as they come and are marked read.
 */
public class chat_main extends AppCompatActivity {

    /**
     * Used only by RemoteSendMsgTask, off the main thread.
     */
    JSONParser jParser = new JSONParser();
    private String FromId, ToId, Nome, Foto;
    /**
     * Invia sets this on the main thread before the task reads it in the background.
     */
    private String Testo;
    private EditText txt_messaggio;
    private SQLiteDatabase db;
    ArrayList<HashMap<String, Object>> contentList;
    SimpleAdapter listAdapter;
    /**
     * The number of messages last drawn, compared on each read to decide whether to redraw.
     */
    private int Num_Messaggi;
    /**
     * Created on the main thread, so renewMsg runs there and may touch the views.
     */
    private final Handler msgRenew = new Handler();

    private final Runnable renewMsg = new Runnable() {
        @Override
        public void run() {
            Leggi_Messaggi();
            // Reschedules itself, so the loop goes on until a removeCallbacks call stops it.
            msgRenew.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_main);
        FromId = getIntent().getStringExtra("FromId");
        ToId = getIntent().getStringExtra("ToId");
        Nome = getIntent().getStringExtra("nome");
        Foto = getIntent().getStringExtra("foto");
        // This handle is closed in onDestroy, which is why onPostExecute checks isOpen before
        // using it.
        db = Global.getSingleton().getMsgDb();

        ((TextView) findViewById(R.id.txt_nome)).setText(Nome);
        txt_messaggio = (EditText) findViewById(R.id.txt_messaggio);

        // The photo is fetched on a background thread. The view is set through post because only
        // the main thread may change views.
        if (Foto != null && !Foto.isEmpty()) {
            final ImageView img = (ImageView) findViewById(R.id.img_foto);
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = Global.getSingleton().LoadFromUrl(Foto);
                    if (bitmap != null) {
                        img.post(new Runnable() {
                            @Override
                            public void run() {
                                img.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            });
            mThread.start();
        }

        contentList = new ArrayList<HashMap<String, Object>>();
        // MIO is bound to the row layout itself, which is why the binder below is needed.
        listAdapter = new SimpleAdapter(this, contentList, R.layout.elenco_msg,
                new String[]{"MESSAGGIO", "TIMESTAMP", "MIO"}, new int[]{R.id.txt_msg,
                R.id.txt_timestamp, R.id.riga_msg});
        // "MIO" puts my messages on the right in the main colour, the other person's on the left
        listAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Returning true for the row stops SimpleAdapter's default binding. That binding
                // accepts only checkable, text and image views and would throw on the
                // LinearLayout. Other views return false and get their text set the default way.
                if (view.getId() == R.id.riga_msg) {
                    boolean mio = (Boolean) data;
                    ((LinearLayout) view).setGravity(mio ? Gravity.RIGHT : Gravity.LEFT);
                    view.findViewById(R.id.fumetto).setBackgroundColor(getResources().getColor(mio ? R.color.Main : R.color.chat_altro));
                    int colore = mio ? getResources().getColor(R.color.White) : Color.BLACK;
                    ((TextView) view.findViewById(R.id.txt_msg)).setTextColor(colore);
                    ((TextView) view.findViewById(R.id.txt_timestamp)).setTextColor(colore);
                    return true;
                }
                return false;
            }
        });
        ((ListView) findViewById(R.id.lista_msg)).setAdapter(listAdapter);
        // -1 never equals a list size, so the first read always draws, even for an empty
        // conversation.
        Num_Messaggi = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a second resume from starting a second once-a-second loop.
        msgRenew.removeCallbacks(renewMsg);
        msgRenew.post(renewMsg);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No polling while the screen is not in front.
        msgRenew.removeCallbacks(renewMsg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        msgRenew.removeCallbacks(renewMsg);
        // Closed after the callbacks are removed, so no later Leggi_Messaggi reaches the closed
        // handle.
        db.close();
    }

    /**
     * Reads the conversation, oldest first. When the number of messages has changed, the other
     * person's messages are marked read, Global.UnreadMsg is counted again and the list is redrawn.
     */
    void Leggi_Messaggi() {
        ArrayList<HashMap<String, Object>> lista = new ArrayList<HashMap<String, Object>>();
        // The four arguments select both directions between the two users.
        Cursor c = db.rawQuery("SELECT fromid, messaggio, data FROM messaggi WHERE (fromid=? AND toid=?) OR (fromid=? AND toid=?) ORDER BY id",
                new String[]{FromId, ToId, ToId, FromId});
        while (c.moveToNext()) {
            HashMap<String, Object> map = new HashMap<>();
            // MIO is true for messages sent by the signed-in user.
            map.put("MIO", c.getString(0).equals(FromId));
            // A message that fails to decrypt shows as empty text.
            map.put("MESSAGGIO", Global.getSingleton().Decrypt(c.getString(1)));
            map.put("TIMESTAMP", Global.getSingleton().convertTimestamp(c.getString(2)));
            lista.add(map);
        }
        c.close();
        // Only the count is compared: if it is unchanged, the screen stays as drawn, even if a
        // row's content changed.
        if (lista.size() == Num_Messaggi) return;
        Num_Messaggi = lista.size();

        // Only the other person's messages to me are marked read. The total of unread messages to
        // me across all chats is then counted again.
        db.execSQL("UPDATE messaggi SET letto=1 WHERE fromid=? AND toid=?", new Object[]{ToId, FromId});
        c = db.rawQuery("SELECT COUNT(*) FROM messaggi WHERE toid=? AND letto=0", new String[]{FromId});
        if (c.moveToFirst()) Global.UnreadMsg = c.getInt(0);
        c.close();

        contentList.clear();
        contentList.addAll(lista);
        listAdapter.notifyDataSetChanged();
        ((ListView) findViewById(R.id.lista_msg)).setSelection(contentList.size() - 1);
    }

    public void Invia(View v) {
        Testo = txt_messaggio.getText().toString().trim();
        // Blank or whitespace-only input sends nothing.
        if (Testo.isEmpty()) return;
        new RemoteSendMsgTask().execute();
    }

    public void Back(View v) {
        finish();
    }

    private class RemoteSendMsgTask extends AsyncTask<Void, Void, Void> {
        boolean Esito;
        String Id, Data, Messaggio;

        @Override
        protected Void doInBackground(Void... params) {
            // A null answer throws at json.getString and is caught below. Esito then stays false,
            // and the error message is shown.
            Esito = false;
            Messaggio = Global.getSingleton().Encrypt(Testo);
            List<NameValuePair> params1 = new ArrayList<NameValuePair>();
            String url = Global.Http_Address + "send_msg.php";
            params1.add(new BasicNameValuePair("from", FromId));
            params1.add(new BasicNameValuePair("to", ToId));
            params1.add(new BasicNameValuePair("messaggio", Messaggio));
            JSONObject json = jParser.makeHttpRequest(url, "POST", params1);

            try {
                if (json.getString("success").contentEquals("1")) {
                    Id = json.getString("id");
                    Data = json.getString("data");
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
        protected void onPostExecute(Void result) {
            // screen closed meanwhile: the background sync stores the message
            if (!db.isOpen()) return;
            if (Esito) {
                // the background sync may have stored it already
                db.execSQL("INSERT OR IGNORE INTO messaggi (id, fromid, toid, messaggio, data, letto) VALUES (?, ?, ?, ?, ?, 1)",
                        new Object[]{Id, FromId, ToId, Messaggio, Data});
                // The box is cleared only on success, so a message that failed can be sent again.
                txt_messaggio.setText("");
                // The new row changes the count, so this redraws at once rather than on the next
                // tick.
                Leggi_Messaggi();
            } else {
                Global.getSingleton().Show_Message(chat_main.this, "Errore nell'invio del messaggio");
            }
        }
    }
}
