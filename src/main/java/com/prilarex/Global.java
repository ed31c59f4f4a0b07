/*
 * Keeps the app-wide state in static fields and offers one shared instance whose helpers every
 * screen calls: view text, message screens, the crypto wrapper, image loading and scaling,
 * geocoding, timestamps and the local message store. The position in Lat and Lon is written by
 * getLocationFromAddress and read back by getAddress. Network work runs on threads these methods
 * start themselves, through jParser. getMsg drives SyncMsg, which pulls new messages into the
 * messaggi table that getMsgDb creates and refreshes UnreadMsg, the count other screens read.
 */
package com.prilarex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State shared by every screen (the signed-in user, the position, the unread messages) and the
 * helpers they all use. What needs a Context takes the application's, security.getSingleton().
 */
public class Global {

    private static Global singleton;
    /**
     * Static, so a single repeating timer exists however often getMsg runs. Once set it stays set,
     * and that is what keeps getMsg from scheduling a second one.
     */
    private static Timer MsgTimer;
    /**
     * JSONParser holds no state, so the threads of UpdateData and SyncMsg can share this one
     * instance.
     */
    JSONParser jParser = new JSONParser();

    // base address of the back end, ending in "/"
    public static String Http_Address = security.getSingleton().getString(R.string.http_address);
    /**
     * Written by getLocationFromAddress from the first geocoder match; getAddress turns them back
     * into a city name.
     */
    public static double Lat, Lon;
    /**
     * UpdateData refreshes Giorni and Stato_Utente. Id_Utente_Rif is the id that every message
     * request and query uses. UnreadMsg is rewritten by both SyncMsg and chat_main.
     */
    public static int Stato_Utente, Id_Utente, Id_Utente_Rif, Giorni, UnreadMsg;
    public static boolean Registered, First = true, PushTask;
    public static String Email, Nome, Foto, Uuid, version;
    /**
     * These start as empty strings rather than null, so string calls on them work before any value
     * arrives.
     */
    public static String Sesso = "";
    public static String customerId = "";

    public static Global getSingleton() {
        if (singleton == null) singleton = new Global();
        return singleton;
    }

    /**
     * The view must be a TextView or a subclass of it, or the cast throws ClassCastException.
     */
    public String Read(View view) {
        return ((TextView) view).getText().toString();
    }

    public String ReadEdit(EditText edit) {
        return edit.getText().toString();
    }

    public void Show(TextView view, String testo) {
        view.setText(testo);
    }

    public void WriteEdit(EditText edit, String testo) {
        edit.setText(testo);
    }

    /**
     * Uses message kind 1 when the caller gives none.
     */
    public void Show_Message(Context context, String messaggio) {
        Show_Message(context, messaggio, 1);
    }

    /**
     * Opens show_message with the text; tipo travels as the "tipo" extra (2 = green background).
     */
    public void Show_Message(Context context, String messaggio, int tipo) {
        Intent i = new Intent(context, show_message.class);
        i.putExtra("message", messaggio);
        i.putExtra("tipo", tipo);
        // Needed because the context may be the application's rather than an activity, and Android
        // refuses to start an activity from a non-activity context without a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Any exception from the cipher becomes an empty string, so callers see no error, only empty
     * text.
     */
    public String Encrypt(String testo) {
        try {
            return new crypto("").encrypt(testo);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A text that cannot be decrypted also comes back empty, and chat_main then shows that empty
     * text.
     */
    public String Decrypt(String testo) {
        try {
            return new crypto("").decrypt(testo);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A blocking network read, so it must be called off the main thread, as chat_main does. It
     * returns null on any exception and also when BitmapFactory cannot decode the stream.
     */
    public Bitmap LoadFromUrl(String url) {
        try {
            InputStream in = new URL(url).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    // the longer side becomes size, the ratio stays
    public Bitmap Resize(Bitmap bitmap, int size) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: 1280x960 with size 640 gives width 640 and height 960*640/1280 = 480. A square
        // takes this branch too. Multiplying before dividing keeps the integer result exact
        // enough.
        if (width >= height) {
            height = height * size / width;
            width = size;
        } else {
            width = width * size / height;
            height = size;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Sets Lat and Lon from the first place the geocoder finds and returns its name unaccented;
     * the text as it was when nothing is found.
     */
    public String getLocationFromAddress(String strAddress) {
        try {
            Geocoder coder = new Geocoder(security.getSingleton(), Locale.getDefault());
            final List<Address> address = new ArrayList<Address>();
            // From API 33 the geocoder answers through a listener. The latch turns that back into
            // a blocking call that waits at most 15 seconds.
            if (Build.VERSION.SDK_INT >= 33) {
                final CountDownLatch fatto = new CountDownLatch(1);
                coder.getFromLocationName(strAddress, 1, new Geocoder.GeocodeListener() {
                    public void onGeocode(List<Address> addresses) {
                        address.addAll(addresses);
                        fatto.countDown();
                    }

                    public void onError(String errorMessage) {
                        // An error releases the latch too, so the wait ends at once with the list
                        // empty.
                        fatto.countDown();
                    }
                });
                // A timeout is not reported: the code goes on with whatever the list holds.
                fatto.await(15, TimeUnit.SECONDS);
            } else {
                // Older platforms use the blocking overload.
                address.addAll(coder.getFromLocationName(strAddress, 1));
            }
            if (address.size() > 0) {
                Address location = address.get(0);
                Lat = location.getLatitude();
                Lon = location.getLongitude();
                // Falls back to the feature name when the match has no locality. If both are null,
                // the original text is returned below.
                String citta = location.getLocality() != null ? location.getLocality() : location.getFeatureName();
                if (citta != null) return unaccent(citta);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when nothing matched, when the match had no usable name, or on any exception.
        // Lat and Lon change only on a match.
        return strAddress;
    }

    public String getAddress() {
        String myCity = "";
        try {
            Geocoder geocoder = new Geocoder(security.getSingleton(), Locale.getDefault());
            // Reverse lookup of the position last set. The result is an empty string when there is
            // no match, no locality, or an error.
            List<Address> addresses = geocoder.getFromLocation(Lat, Lon, 1);
            if (addresses.size() > 0 && addresses.get(0).getLocality() != null) myCity = addresses.get(0).getLocality();
        } catch (Exception e) {
        }
        return unaccent(myCity);
    }

    public String unaccent(String testo) {
        if (testo == null) return "";
        // NFD splits each accented letter into its base letter plus combining marks, and the regex
        // drops those marks, so "Forlì" becomes "Forli".
        return Normalizer.normalize(testo, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    // "yyyy-MM-dd HH:mm:ss" -> "HH:mm" today, "dd/MM/yy" the other days
    public String convertTimestamp(String data) {
        try {
            // Text that does not parse with this pattern is returned unchanged by the catch.
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(data);
            if (DateUtils.isToday(d.getTime())) return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(d);
            return new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(d);
        } catch (Exception e) {
            return data;
        }
    }

    /**
     * Reloads the signed-in user's row (giorni, stato, sesso, foto) on a background thread, as
     * after a purchase.
     */
    public void UpdateData() {
        // This is a network request, so it runs on its own thread, and the static fields are
        // written from that thread.
        new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("id_rif", String.valueOf(Id_Utente_Rif)));
                JSONObject json = jParser.makeHttpRequest(Http_Address + "get_user.php", "POST", params);
                try {
                    // A null answer or a missing field throws inside the try and leaves the fields
                    // as they were.
                    if (json.getString("success").contentEquals("1")) {
                        // Only the first row of items is read.
                        JSONObject c = json.getJSONArray("items").getJSONObject(0);
                        Giorni = Integer.valueOf(c.getString("giorni"));
                        Stato_Utente = Integer.parseInt(c.getString("stato"));
                        Sesso = c.getString("sesso");
                        Foto = c.getString("foto");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public SQLiteDatabase getMsgDb() {
        // Each call opens a new handle that the caller must close. CREATE TABLE IF NOT EXISTS
        // makes the first call create the table and leaves it alone on later calls.
        SQLiteDatabase db = security.getSingleton().openOrCreateDatabase("chat_msg.sqlite", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS messaggi (id INTEGER PRIMARY KEY, fromid INTEGER, toid INTEGER, messaggio TEXT, data TEXT, letto INTEGER DEFAULT 0)");
        return db;
    }

    /**
     * Fetches the new messages now and then every 3 seconds, and keeps UnreadMsg.
     */
    public void getMsg() {
        // The first sync runs at once, on its own thread, because it goes to the network.
        new Thread(new Runnable() {
            public void run() {
                SyncMsg();
            }
        }).start();
        // Only the first call schedules the timer; later calls add just the immediate sync above.
        if (MsgTimer == null) {
            // A daemon timer, so it does not keep the process alive. It first runs after 3 seconds
            // and then every 3 seconds.
            MsgTimer = new Timer(true);
            MsgTimer.schedule(new TimerTask() {
                public void run() {
                    SyncMsg();
                }
            }, 3000, 3000);
        }
    }

    /**
     * Synchronized on the singleton, so the immediate sync and the timer's sync never run at the
     * same time or request the same range twice.
     */
    private synchronized void SyncMsg() {
        try {
            SQLiteDatabase db = getMsgDb();
            // Only the rows addressed to me: my own sent ones and another account's may be newer.
            Cursor cursor = db.rawQuery("select ifnull(max(id),0) from messaggi where toid=?", new String[]{String.valueOf(Id_Utente_Rif)});
            // Example: if the rows addressed to me carry ids 5 and 9, last is 9 and that value
            // goes to get_msg.php. An empty table gives 0.
            int last = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            cursor.close();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id", String.valueOf(Id_Utente_Rif)));
            params.add(new BasicNameValuePair("last", String.valueOf(last)));
            JSONObject json = jParser.makeHttpRequest(Http_Address + "get_msg.php", "POST", params);
            // A failed request, or an answer without items, inserts nothing, but the unread count
            // below is still recomputed.
            JSONArray items = json == null ? null : json.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject c = items.getJSONObject(i);
                int fromid = Integer.parseInt(c.getString("fromid"));
                // insert or ignore skips ids already stored, such as a message chat_main inserted
                // after sending it. Rows sent by me are stored with letto 1, so they are never
                // counted as unread.
                db.execSQL("insert or ignore into messaggi (id, fromid, toid, messaggio, data, letto) values (?,?,?,?,?,?)",
                        new Object[]{Integer.parseInt(c.getString("id")), fromid, Integer.parseInt(c.getString("toid")),
                                c.getString("messaggio"), c.getString("data"), fromid == Id_Utente_Rif ? 1 : 0});
            }

            // Counts unread rows across every conversation, not just one.
            cursor = db.rawQuery("select count(*) from messaggi where toid=? and letto=0", new String[]{String.valueOf(Id_Utente_Rif)});
            UnreadMsg = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
