/*
 * Exercises menu_cliente's people grid, its filter overlay and its unread-message badge, and
 * user_profile, against the test back end. Each test registers fresh people with persona, placed
 * around its own random point, and signIn copies one of them into Global's static identity and
 * position before a screen opens. grid writes the saved filter to the "settings" preferences
 * before opening menu_cliente, so the first load already uses it, and people reads the names back
 * from the grid's adapter. Results arrive asynchronously, so most checks poll with waitFor.
 */
package com.prilarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

/** People near me (menu_cliente and its filter overlay) and someone's profile (user_profile). */
public class PeopleTest extends AppTest {
    /**
     * Added to nanoTime in user names, so two people created in the same nanosecond still differ.
     */
    private static int n;
    // each test in its own empty corner of the ocean, 1 degree of latitude is 111.2 km here
    private final double lat = -60 + 20 * Math.random(), lon = -150 + 40 * Math.random();

    @Test
    public void gridShowsWhoMatchesTheSavedFilterAndATapOpensThem() throws Exception {
        String[] me = persona("Marco", "M", 30, lat, lon);
        String[] anna = persona("Anna", "F", 30, lat + 0.02, lon);
        // 0.2 degrees of latitude is about 22 km, beyond the 10 km range passed to grid below;
        // Anna at 0.02 degrees is about 2.2 km away.
        persona("Bea", "F", 30, lat + 0.2, lon);   // 22 km: too far
        persona("Carlo", "M", 30, lat, lon);       // not the sex sought
        persona("Dora", "F", 45, lat, lon);        // too old
        String[] eva = persona("Eva", "F", 30, lat, lon);
        // With this row in place, Eva matches every other part of the filter but must be left out
        // of the grid.
        post("gest_blacklist", "id_lock", me[1], "id", eva[1], "type", "1"); // Eva blocked me
        // Ages 25 to 40, range 10 km, women only.
        menu_cliente screen = grid(me, 25, 40, 10, "F");
        assertEquals(List.of("Anna, 30"), people(screen));
        // The back end's private map is read by reflection. The wait lasts until it holds an entry
        // keyed by my id_rif, which only menu_cliente's own requests put there.
        java.lang.reflect.Field devices = backEnd.getClass().getDeclaredField("dispositivi"); // no app call reads them
        devices.setAccessible(true);
        waitFor(() -> ((Map<?, ?>) devices.get(backEnd)).containsKey(me[1]));

        GridViewWithHeaderAndFooter grid = screen.findViewById(R.id.simpleGridView);
        int pos = 4; // under the header row and the placeholders' row
        assertEquals(anna[1], ((Map<?, ?>) grid.getAdapter().getItem(pos)).get("ID"));
        // getChildAt takes an index among the views on screen, so the adapter position is shifted
        // by the first visible position.
        grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
        Intent i = nextScreen(screen);
        assertEquals(user_profile.class.getName(), i.getComponent().getClassName());
        assertEquals(anna[1], i.getStringExtra("id"));
        // The footer fills the last row of adapter positions, numColumns of them, and must not be
        // clickable.
        int footer = grid.getAdapter().getCount() - grid.getNumColumns(); // the strip under the last row: a tap does nothing
        assertFalse(grid.getAdapter().isEnabled(footer));
    }

    @Test
    public void filterOverlaySavesAndReloadsOrClosesWithoutSaving() throws Exception {
        String[] me = persona("Franco", "F", 30, lat, lon);
        persona("Gino", "M", 35, lat + 0.2, lon);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Gino is 35 and male but about 22 km away, outside the 10 km range, so the grid starts
        // empty.
        menu_cliente screen = grid(me, 18, 60, 10, "M");
        assertEquals(List.of(), people(screen));

        screen.openFilter(null);
        // txt_range exists only while the overlay is open; after closing it, findViewById returns
        // null.
        assertEquals("10 Km", text(screen, R.id.txt_range));
        ((SeekBar) screen.findViewById(R.id.distSeekbar1)).setProgress(30);
        ((TextView) screen.findViewById(R.id.txt_indirizzo)).setText("Isola");
        screen.closeFilter(null);
        assertNull(screen.findViewById(R.id.txt_range));
        waitFor(() -> people(screen).equals(List.of("Gino, 35")));
        // closeFilter saved the new range to the "settings" preferences as well as reloading the
        // grid.
        assertEquals(30, prefs("settings").getInt("Range", 0));
        waitFor(() -> post("get_user", "id_rif", me[1]).getJSONArray("items").getJSONObject(0).getString("citta").equals("Isola"));

        screen.openFilter(null);
        assertEquals("30 Km", text(screen, R.id.txt_range));
        // Choosing women here is then discarded: removeFilter keeps Sesso at "M" and does not
        // reload, so the adapter stays the same instance.
        screen.findViewById(R.id.btn_femmina).performClick();
        ListAdapter before = ((GridViewWithHeaderAndFooter) screen.findViewById(R.id.simpleGridView)).getAdapter();
        screen.removeFilter(null);
        assertNull(screen.findViewById(R.id.txt_range));
        assertEquals("M", prefs("settings").getString("Sesso", ""));
        assertSame(before, ((GridViewWithHeaderAndFooter) screen.findViewById(R.id.simpleGridView)).getAdapter());
        screen.openFilter(null); // reopened as saved: Applica keeps "M"
        screen.closeFilter(null);
        assertEquals("M", prefs("settings").getString("Sesso", ""));

        ShadowLocationManager gps = shadowOf(screen.getSystemService(LocationManager.class));
        assertFalse(gps.getLocationUpdateListeners().isEmpty());
        closeScreens(); // leaving the screen stops its location updates
        assertEquals(List.of(), gps.getLocationUpdateListeners());
    }

    @Test
    public void pushedMessageShowsOnceAndTheBadgeCountsUnread() throws Exception {
        String[] me = persona("Ugo", "M", 30, lat, lon);
        String[] lia = persona("Lia", "F", 30, lat, lon);
        // A message left under "message" in the "auth" preferences is shown when the screen
        // starts.
        prefs("auth").edit().putString("message", "Ciao da Lia").commit();
        menu_cliente screen = grid(me, 18, 60, 10, "F");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Ciao da Lia", nextMessage());
        // Real time passes as well as looper time, so any repeated check, timed or posted, has a
        // chance to show the message again; none of the screens started afterwards may carry it.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) assertNull(i.getStringExtra("message"));

        // An unread message from Lia is stored, and getMsg polls for it; the badge must then show
        // and read "1".
        post("send_msg", "from", lia[1], "to", me[1], "messaggio", Global.getSingleton().Encrypt("ciao"));
        Global.getSingleton().getMsg();
        TextView badge = screen.findViewById(R.id.badge);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
    }

    @Test
    public void profileShowsThePersonAndItsActions() throws Exception {
        String[] me = persona("Piero", "M", 30, lat, lon);
        // On a sphere of radius 6371 km one degree of latitude is about 111.195 km, so this offset
        // puts Sara exactly 3 km away, shown as "3.0 km".
        String[] sara = persona("Sara", "F", 28, lat + 3 / 111.195, lon);
        // update_user is keyed by id (sara[0]), while update_user2 and Set_Foto take id_rif
        // (sara[1]).
        post("update_user", "id", sara[0], "professione", Global.getSingleton().Encrypt("Architetto"));
        post("update_user2", "id_rif", sara[1], "campo", "altezza", "valore", "170");
        post("update_user2", "id_rif", sara[1], "campo", "peso", "valore", "58");
        post("update_user2", "id_rif", sara[1], "campo", "info", "valore", "Amo il mare");
        post("Set_Foto", "id", sara[1], "num", "1", "image", jpeg());
        post("Set_Foto", "id", sara[1], "num", "2", "image", jpeg());
        user_profile p = profile(me, sara);
        // All fields are joined into one string, so a single failure shows every field at once.
        assertEquals("Sara, 28|Architetto|170 cm|58 Kg|Amo il mare|3.0 km|F", text(p, R.id.txt_nome) + "|" + text(p, R.id.txt_prof) + "|"
                + text(p, R.id.txt_altezza) + "|" + text(p, R.id.txt_peso) + "|" + text(p, R.id.txt_info) + "|" + text(p, R.id.txt_distanza)
                + "|" + text(p, R.id.txt_sesso));

        LinearLayout dots = p.findViewById(R.id.dotBase);
        // Two photos give two dots; the wait also covers the block state, which loads separately.
        waitFor(() -> dots.getChildCount() == 2 && text(p, R.id.btn_blocco).equals("Blocca"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.swipe).getVisibility());
        assertShows(dots.getChildAt(0), R.drawable.active_dot);
        // A 150-pixel leftward drag moves to the next photo, and the active dot moves with it.
        swipe(p.findViewById(R.id.imgView), -150);
        assertShows(dots.getChildAt(1), R.drawable.active_dot);
        assertShows(dots.getChildAt(0), R.drawable.non_active_dot);

        View heart = p.findViewById(R.id.btn_piace);
        heart.performClick();
        assertEquals("Hai messo un cuore all'utente", nextMessage());
        assertShows(heart, R.drawable.heart_on);
        // get_heart answering "1" confirms that the tap reached the server and did not only change
        // the icon.
        assertEquals("1", post("get_heart", "id", me[1], "id_heart", sara[1]).getString("success"));
        heart.performClick();
        assertEquals("Hai tolto il cuore all'utente", nextMessage());
        assertShows(heart, R.drawable.heart_off);

        p.findViewById(R.id.btn_blocco).performClick();
        assertEquals("Utente bloccato con successo", nextMessage());
        assertEquals("Sblocca", text(p, R.id.btn_blocco));
        assertEquals("1", post("get_blacklist", "id", me[1], "id_lock", sara[1]).getString("success"));
        p.findViewById(R.id.btn_blocco).performClick();
        assertEquals("Utente sbloccato con successo", nextMessage());
        assertEquals("Blocca", text(p, R.id.btn_blocco));
        // Segnala and Chat are click handlers, so they are called directly with a null view.
        p.Segnala(null);
        assertEquals("Utente segnalato con successo", nextMessage());

        p.Chat(null);
        Intent chat = nextScreen(p);
        assertEquals(chat_main.class.getName(), chat.getComponent().getClassName());
        // The chat opens from my id_rif to hers.
        assertEquals(me[1] + ">" + sara[1], chat.getStringExtra("FromId") + ">" + chat.getStringExtra("ToId"));
    }

    @Test
    public void profileTogglesFollowTheServerAndOwnProfileHidesThem() throws Exception {
        String[] me = persona("Rino", "M", 30, lat, lon);
        String[] tea = persona("Tea", "F", 30, lat, lon);
        post("gest_heart", "id", me[1], "id_heart", tea[1], "type", "1");
        // This block row between the two of them makes the profile open on "Sblocca" and refuse
        // Chat with the message below.
        post("gest_blacklist", "id_lock", tea[1], "id", me[1], "type", "1");
        user_profile p = profile(me, tea);
        waitFor(() -> text(p, R.id.btn_blocco).equals("Sblocca"));
        assertShows(p.findViewById(R.id.btn_piace), R.drawable.heart_on);
        p.Chat(null);
        assertEquals("L'utente ti ha bloccato, non puoi inviare messaggi", nextMessage());

        post("delete_user", "id", tea[0]);          // the server now refuses both toggles
        p.findViewById(R.id.btn_blocco).performClick();
        // The toggle fails against the server, so once the progress dialog closes, the label must
        // be unchanged and no screen started.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Sblocca", text(p, R.id.btn_blocco));
        assertNull(shadowOf(p).getNextStartedActivity());

        // Opening my own profile hides the action and block bars, which become INVISIBLE and so
        // still take up space.
        user_profile own = profile(me, me);
        assertEquals(View.INVISIBLE, own.findViewById(R.id.toolBar).getVisibility());
        assertEquals(View.INVISIBLE, own.findViewById(R.id.lockBar).getVisibility());
    }

    /** Registered as new_registra does, placed as the filter does: {id, id_rif}. */
    private static String[] persona(String nome, String sesso, int anni, double lat, double lon) throws Exception {
        Global g = Global.getSingleton();
        String user = nome + System.nanoTime() + (n++);
        JSONObject j = post("New_Insert_User", "uuid", "", "user", g.Encrypt(user), "pass", g.Encrypt("pw"), "email", g.Encrypt(user + "@posta.it"),
                "nome", g.Encrypt(nome), "nascita", LocalDate.now().minusYears(anni).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE), "sesso", sesso, "id", "0");
        String[] p = {j.getString("id"), j.getString("id_rif")};
        post("update_city", "id_rif", p[1], "id", p[0], "citta", "Mare", "latitude", String.valueOf(lat), "longitude", String.valueOf(lon));
        return p;
    }

    /**
     * Lat and Lon are this test's corner, so the distances shown are measured from there.
     */
    private void signIn(String[] me) {
        Global.Id_Utente = Integer.parseInt(me[0]);
        Global.Id_Utente_Rif = Integer.parseInt(me[1]);
        Global.Registered = true;
        Global.Lat = lat;
        Global.Lon = lon;
    }

    /** menu_cliente opened with the given saved filter, waiting for its grid. */
    private menu_cliente grid(String[] me, int min, int max, int range, String sesso) throws Exception {
        signIn(me);
        prefs("settings").edit().putInt("MinEta", min).putInt("MaxEta", max).putInt("Range", range).putString("Sesso", sesso).commit();
        menu_cliente screen = open(menu_cliente.class, null);
        waitFor(() -> ((GridViewWithHeaderAndFooter) screen.findViewById(R.id.simpleGridView)).getAdapter() != null);
        return screen;
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The labels of the people in the grid's adapter (not the header or the placeholders). */
    private static List<String> people(menu_cliente screen) {
        ListAdapter a = ((GridViewWithHeaderAndFooter) screen.findViewById(R.id.simpleGridView)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (a.getItem(i) instanceof Map<?, ?> m && !"0".equals(m.get("ID"))) out.add((String) m.get("NOME"));
        return out;
    }

    private user_profile profile(String[] me, String[] who) throws Exception {
        signIn(me);
        user_profile p = open(user_profile.class, new Intent().putExtra("id", who[1]));
        waitFor(() -> text(p, R.id.txt_nome).length() > 0);
        return p;
    }

    /**
     * Two loads of the same resource are different Drawable objects that share one ConstantState,
     * so identity is compared on that state.
     */
    private static void assertShows(View v, int drawable) throws Exception {
        waitFor(() -> v.getBackground().getConstantState() == v.getResources().getDrawable(drawable, null).getConstantState());
    }

    /**
     * Only a down event and a 50 ms later move are sent, with no up event; the screen reacts to
     * the move alone.
     */
    private static void swipe(View v, int dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200 + dx, 100, 0));
    }

    /**
     * An 8x8 black picture, encoded by the JVM's ImageIO and not by Android, sent as Base64 text.
     */
    private static String jpeg() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", b);
        return Base64.getEncoder().encodeToString(b.toByteArray());
    }
}
