package com.prilarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Chat, the unread badge and the chat list, between users of the back-end stand-in. */
public class ChatTest extends AppTest {

    @Test
    public void aWritesBReadsTheBadgeCountsAndBAnswers() throws Exception {
        int a = utente("Anna"), b = utente("Bruno");
        // Anna's phone writes first.
        come(a);
        ActivityController<chat_main> ca = build(chat_main.class, chat(a, b));
        invia(ca.get(), "Ciao Bruno");
        // Anna's chat is fully closed before the switch to Bruno.
        ca.pause().stop().destroy();

        come(b); // B's phone: its own local table
        ActivityController<lista_chat> lc = build(lista_chat.class, null);
        lista_chat l = lc.get();
        // Bruno's sync finds the one message from Anna: the badge must read 1 and be visible.
        waitFor(() -> text(l, R.id.badge).equals("1") && l.findViewById(R.id.badge).getVisibility() == View.VISIBLE);
        // The chat tab lists conversations, and Anna's is the only one.
        l.findViewById(R.id.btn_chat).performClick();
        waitFor(() -> nomi(l).equals(List.of("Anna")));
        ListView lv = l.findViewById(R.id.list);
        // The row view is built from the adapter directly rather than from the laid-out list.
        View riga = lv.getAdapter().getView(0, null, lv);
        assertEquals("Ciao Bruno", testo(riga, R.id.txt_msg));
        String d = sql("select data from messaggi where fromid=?", a); // today "HH:mm", else "dd/MM/yy"
        // The stored value is read as yyyy-MM-dd HH:mm: characters 11 to 16 give the time, and
        // day, month and two-digit year are rearranged as dd/MM/yy. Either form is accepted.
        List<String> ora = List.of(d.substring(11, 16), d.substring(8, 10) + "/" + d.substring(5, 7) + "/" + d.substring(2, 4));
        assertTrue(ora.contains(testo(riga, R.id.txt_timestamp)));
        // Tapping the row must open the chat from Bruno to Anna with Anna's name.
        lv.performItemClick(riga, 0, 0);
        Intent i = nextScreen(l);
        assertEquals(chat_main.class.getName(), i.getComponent().getClassName());
        assertEquals(String.valueOf(b), i.getStringExtra("FromId"));
        assertEquals(String.valueOf(a), i.getStringExtra("ToId"));
        assertEquals("Anna", i.getStringExtra("nome"));

        lc.pause().stop(); // the chat covers the list
        ActivityController<chat_main> cb = build(chat_main.class, i);
        // Opening the chat must show Anna's message and bring the unread count to 0.
        waitFor(() -> righe(cb.get()).equals(List.of("Ciao Bruno")) && Global.UnreadMsg == 0);
        // A received message sits on the left and one's own on the right.
        assertEquals(Gravity.LEFT, gravity(cb.get(), 0));
        invia(cb.get(), "Ciao Anna");
        assertEquals(Gravity.RIGHT, gravity(cb.get(), 1));
        cb.pause().stop().destroy();
        lc.restart().start().resume(); // back on the list, its badge follows the new count
        // Once nothing is unread, the badge is hidden.
        waitFor(() -> l.findViewById(R.id.badge).getVisibility() == View.INVISIBLE);
        lc.pause().stop().destroy();

        come(a); // A's phone syncs the answer
        // Anna's sync counts Bruno's answer as one unread message.
        waitFor(() -> Global.UnreadMsg == 1);
        ActivityController<chat_main> ca2 = build(chat_main.class, chat(a, b));
        waitFor(() -> righe(ca2.get()).equals(List.of("Ciao Bruno", "Ciao Anna")) && Global.UnreadMsg == 0);
        // Holding the singleton's lock, the same one come takes, makes the direct post and the
        // screen's send happen back to back.
        synchronized (Global.getSingleton()) { // B's message reaches the server just before A's own, unsynced
            post("send_msg", "from", b, "to", a, "messaggio", Global.getSingleton().Encrypt("Ci sei?"));
            invia(ca2.get(), "Sì");
        }
        // secondo lets a second of timers run on each poll so the chat refreshes. The list must
        // end in server order: Bruno's message, then Anna's.
        waitFor(() -> secondo() && righe(ca2.get()).equals(List.of("Ciao Bruno", "Ciao Anna", "Ci sei?", "Sì")) && Global.UnreadMsg == 0);
    }

    @Test
    public void aMessageTheServerRefusesSaysSoAndStaysTyped() throws Exception {
        int a = utente("Sola");
        come(a);
        // The chat is addressed to id_rif 1, and the send must fail.
        chat_main c = open(chat_main.class, chat(a, 1));
        ((EditText) c.findViewById(R.id.txt_messaggio)).setText("Ciao");
        c.findViewById(R.id.btn_invia).performClick();
        assertEquals("Errore nell'invio del messaggio", nextMessage());
        // On failure the typed text stays in the field and no row is added.
        assertEquals("Ciao", text(c, R.id.txt_messaggio));
        assertEquals(0, righe(c).size());
    }

    @Test
    public void listaChatTabsMatchesAndSwipeDelete() throws Exception {
        // Three users play the roles of owner, visitor and writer; four more are made into
        // matches.
        int io = utente("Io"), v = utente("Vede"), s = utente("Scrive");
        for (String m : new String[]{"M1", "M2", "M3", "M4"}) {
            int k = utente(m);
            // Hearts of type 1 both ways make each of the four a match for io.
            post("gest_heart", "id", io, "id_heart", k, "type", 1);
            post("gest_heart", "id", k, "id_heart", io, "type", 1);
        }
        // get_user for io's profile with v as user_id_rif must make Vede appear under io's visits
        // tab.
        post("get_user", "id_rif", io, "user_id_rif", v);
        post("send_msg", "from", s, "to", io, "messaggio", Global.getSingleton().Encrypt("Ciao"));
        come(io);
        // Waits until io's sync has stored the writer's message locally.
        waitFor(() -> locali(s) == 1);

        ActivityController<lista_chat> lc = build(lista_chat.class, null);
        lista_chat l = lc.get();
        int[] img = {R.id.img_1, R.id.img_2, R.id.img_3}, txt = {R.id.txt_1, R.id.txt_2, R.id.txt_3};
        // Three photo slots must hold loaded pictures, and the match count must read "4 Match".
        waitFor(() -> text(l, R.id.txt_match).equals("4 Match") && Arrays.stream(img).allMatch(k -> foto(l.findViewById(k))));
        Set<String> match = new HashSet<>();
        for (int k : txt) match.add(text(l, k));
        // The three slots show three different names, all from the four matches.
        assertEquals(3, match.size());
        assertTrue(Set.of("M1", "M2", "M3", "M4").containsAll(match));

        l.findViewById(R.id.btn_tutte).performClick();
        waitFor(() -> nomi(l).size() == 6);
        l.findViewById(R.id.btn_piaci).performClick();
        waitFor(() -> new HashSet<>(nomi(l)).equals(Set.of("M1", "M2", "M3", "M4")));
        l.findViewById(R.id.btn_visite).performClick();
        waitFor(() -> nomi(l).equals(List.of("Vede")));
        lc.pause().stop().destroy();
        ActivityController<lista_chat> lc2 = build(lista_chat.class, null);
        lista_chat l2 = lc2.get(); // the tab is kept
        // The tab in use is marked by a black label.
        assertEquals(Color.BLACK, ((TextView) l2.findViewById(R.id.txt_visite)).getCurrentTextColor());
        waitFor(() -> nomi(l2).equals(List.of("Vede")));

        l2.findViewById(R.id.btn_chat).performClick();
        waitFor(() -> nomi(l2).equals(List.of("Scrive")));
        // Answering no must leave the local row in place. Answering yes removes it locally and on
        // the back end.
        elimina(l2, R.id.btn_no);
        assertEquals(1, locali(s));
        elimina(l2, R.id.btn_si);
        assertEquals("Cancellazione effettuata correttamente", nextMessage());
        waitFor(() -> nomi(l2).isEmpty());
        assertEquals(0, locali(s));
        // The back end's chat list for io, type 1, is empty after the deletion.
        assertEquals(0, post("Get_Chat_List", "from", io, "tipo", 1).getJSONArray("items").length());
    }

    /**
     * A photo counts as loaded only when a bitmap drawable with a bitmap is set.
     */
    private static boolean foto(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
    }

    /** Long-press the first row, tap "Elimina", answer the confirmation with the given button. */
    private static void elimina(lista_chat l, int risposta) throws Exception {
        ListView lv = l.findViewById(R.id.list);
        // The long-press listener is called directly on the first visible row.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Elimina", ((TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(0).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Confermi la cancellazione?", ((TextView) d.findViewById(R.id.text)).getText().toString());
        d.findViewById(risposta).performClick();
        // A condition that is already true still idles the main looper once, so the answer's
        // posted work runs.
        waitFor(() -> true);
    }

    /** Switches the signed-in user as another phone would: its own empty local table, then the sync. */
    private static void come(int rif) {
        // Resets under the singleton's lock, so the new user, its zero count and its empty table
        // are set together.
        synchronized (Global.getSingleton()) {
            Global.Id_Utente_Rif = rif;
            Global.UnreadMsg = 0;
            // Deleting chat_msg.sqlite gives the new user an empty local table.
            RuntimeEnvironment.getApplication().deleteDatabase("chat_msg.sqlite");
        }
        // Starts the new user's sync against the back end.
        Global.getSingleton().getMsg();
    }

    /** Lets a second of the screens' clock pass (their timers run on the main looper). */
    private static boolean secondo() {
        // Returns true so it can be chained with && inside a waitFor condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return true;
    }

    private static Intent chat(int da, int a) {
        return new Intent().putExtra("FromId", String.valueOf(da)).putExtra("ToId", String.valueOf(a)).putExtra("nome", "x");
    }

    private static void invia(chat_main c, String t) throws Exception {
        // Waits until the list has one more row, that row holds the sent text and the input field
        // is empty.
        int n = righe(c).size();
        ((EditText) c.findViewById(R.id.txt_messaggio)).setText(t);
        c.findViewById(R.id.btn_invia).performClick();
        waitFor(() -> righe(c).size() == n + 1 && righe(c).get(n).equals(t) && text(c, R.id.txt_messaggio).isEmpty());
    }

    private static List<String> righe(chat_main c) {
        ListView lv = c.findViewById(R.id.lista_msg);
        List<String> r = new ArrayList<>();
        for (int k = 0; k < lv.getAdapter().getCount(); k++) r.add(testo(lv.getAdapter().getView(k, null, lv), R.id.txt_msg));
        return r;
    }

    private static int gravity(chat_main c, int k) {
        ListView lv = c.findViewById(R.id.lista_msg);
        // The mask keeps only the left or right part of the row's gravity.
        return ((LinearLayout) lv.getAdapter().getView(k, null, lv)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    /** Names of lista_chat's rows (read from its adapter: rendering rows starts photo downloads). */
    private static List<String> nomi(Activity l) {
        ListAdapter ad = ((ListView) l.findViewById(R.id.list)).getAdapter();
        List<String> r = new ArrayList<>();
        // Each adapter item is a HashMap whose "NOME" key holds the row's name.
        for (int k = 0; ad != null && k < ad.getCount(); k++) r.add((String) ((HashMap<?, ?>) ad.getItem(k)).get("NOME"));
        return r;
    }

    private static String testo(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Rows of the local table between the signed-in user and the other one. */
    private static int locali(int altro) {
        return Integer.parseInt(sql("select count(*) from messaggi where fromid=? or toid=?", altro, altro));
    }

    private static String sql(String q, Object... args) {
        // Returns the first column of the first row, closing the cursor and the database
        // afterwards.
        SQLiteDatabase db = Global.getSingleton().getMsgDb();
        String[] v = new String[args.length];
        for (int k = 0; k < v.length; k++) v[k] = String.valueOf(args[k]);
        Cursor c = db.rawQuery(q, v);
        c.moveToFirst();
        String r = c.getString(0);
        c.close();
        db.close();
        return r;
    }

    /** A new user with a profile photo, as registration and the photo page make them; gives its id_rif. */
    private static int utente(String nome) throws Exception {
        Global g = Global.getSingleton();
        String u = nome + System.nanoTime();
        JSONObject j = post("New_Insert_User", "user", g.Encrypt(u), "pass", g.Encrypt("pw"), "email", g.Encrypt(u + "@mail.it"),
                "nome", g.Encrypt(nome), "nascita", "19900101", "sesso", "F");
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // An 8×8 JPEG written with ImageIO is sent Base64-encoded as photo number 1.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        post("Set_Foto", "id", j.getString("id_rif"), "num", 1, "image", Base64.getEncoder().encodeToString(jpg.toByteArray()));
        return j.getInt("id_rif");
    }
}
