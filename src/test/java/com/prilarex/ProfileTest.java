/*
 * Covers profilo, photo_gallery, gallery, old_profilo and profilo_2, together with the edit_value
 * and get_photo screens they open. signIn registers a fresh user through Insert_User, puts its ids
 * in Global and its credentials in the "auth" preferences, and me, login and slots then read the
 * server's state directly to compare with what the screens did. Robolectric records started
 * activities without running them, so edit, crop and the photo test open each child screen from
 * the captured Intent and hand its result back with receiveResult.
 */
package com.prilarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.*;
import android.widget.*;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.*;
import java.nio.file.Files;
import java.time.*;
import java.util.*;

import org.json.*;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** My profile, my photos, the profile editor, the older profile forms. */
public class ProfileTest extends AppTest {
    static final Global G = Global.getSingleton();
    /**
     * Makes user names and picture file names unique within a run.
     */
    static int n;

    /** A user registered with Insert_User.php, signed in as login leaves it; gives its user name. */
    static String signIn() throws Exception {
        String k = "p" + System.nanoTime() + n++;
        JSONObject r = post("Insert_User", "uuid", "", "user", G.Encrypt(k), "pass", G.Encrypt("pw"), "nome", G.Encrypt("ANNA"), "citta", "ROMA",
                "email", G.Encrypt(k + "@mail.it"), "nazione", "IT", "nascita", "19900315", "professione", G.Encrypt("ARCHITETTO"), "sesso", "F");
        Global.Id_Utente = r.getInt("id");
        Global.Id_Utente_Rif = r.getInt("id_rif");
        Global.Registered = true;
        // The username is stored plain and the password encrypted; gallery shows them as username
        // and "pw".
        auth().edit().putString("username", k).putString("password", G.Encrypt("pw")).commit();
        return k;
    }

    static android.content.SharedPreferences auth() { return RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE); }

    /**
     * Each requested field of my server record is followed by "|", for example me("citta") gives
     * "MILANO|". Encrypted fields stay encrypted.
     */
    static String me(String... f) throws Exception {
        JSONObject u = post("get_user", "id_rif", "" + Global.Id_Utente_Rif).getJSONArray("items").getJSONObject(0);
        String s = "";
        for (String x : f) s += u.getString(x) + "|";
        return s;
    }

    static String login(String user) throws Exception {
        return post("get_login", "user", G.Encrypt(user), "pass", G.Encrypt("pw"), "tel", "").getString("success");
    }

    /** The slots the back end holds, e.g. "15". */
    static String slots() throws Exception {
        // Slot numbers are concatenated in the server's order, so photos in slots 1 and 5 give
        // "15", and none give "".
        JSONArray a = post("get_gallery", "id", "" + Global.Id_Utente_Rif).getJSONArray("items");
        String s = "";
        for (int i = 0; i < a.length(); i++) s += a.getJSONObject(i).getString("num");
        return s;
    }

    static void photo(String num) throws Exception {
        post("Set_Foto", "id", "" + Global.Id_Utente_Rif, "num", num, "image", Base64.encodeToString(Files.readAllBytes(jpeg().toPath()), Base64.DEFAULT));
    }

    static File jpeg() throws Exception {
        // A 60x80 portrait picture, so later checks can recognise it by a height of 80.
        Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick" + n++ + ".jpg");
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        return f;
    }

    static void click(Activity a, String label) {
        ArrayList<View> v = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case, and
        // the first match is clicked. A missing label throws IndexOutOfBoundsException.
        a.getWindow().getDecorView().findViewsWithText(v, label, View.FIND_VIEWS_WITH_TEXT);
        v.get(0).performClick();
        // Idling the main looper lets work posted by the click run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String texts(View v, int... ids) {
        String s = "";
        for (int id : ids) s += ((TextView) v.findViewById(id)).getText() + "|";
        return s;
    }

    /**
     * The short class name is relative to the package, for example ".profilo".
     */
    static String opened(Activity a) throws Exception { return nextScreen(a).getComponent().getShortClassName(); }

    /** "1" full, "0" empty, slot by slot. */
    static String grid(Activity a) {
        Adapter g = ((GridView) a.findViewById(R.id.simpleGridView)).getAdapter();
        String s = "";
        for (int i = 0; g != null && i < g.getCount(); i++) s += ((Map<?, ?>) g.getItem(i)).get("STATO");
        return s;
    }

    /**
     * A null view is enough, because the grid's click handler is chosen by position.
     */
    static void tap(Activity a, int slot) { ((GridView) a.findViewById(R.id.simpleGridView)).performItemClick(null, slot, slot); }

    /** Edits in edit_value the field the screen just opened it for, and hands its result back. */
    static void edit(Activity from, String label, String value) throws Exception {
        Intent i = nextScreen(from);
        edit_value e = open(edit_value.class, i);
        assertEquals(label, text(e, R.id.txt_label));
        ((EditText) e.findViewById(R.id.edt_valore)).setText(value);
        click(e, "Conferma");
        shadowOf(from).receiveResult(i, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    }

    static void change(gallery g, String tag, String value) throws Exception {
        // The field's tag is also its label, which edit then checks against what edit_value shows.
        g.findViewById(R.id.inputView).findViewWithTag(tag).performClick();
        edit(g, tag, value);
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_si).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper 100 ms at a time until a started screen appears, for screens that start
     * the next one after a delay.
     */
    static String openedLater(Activity a) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        return opened(a);
    }

    /** Picks a picture in the device's gallery, has CropImage crop it and the screen show it. */
    static void crop(Activity a) throws Exception {
        // Without this permission the pick from the gallery would not go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        click(a, "Galleria");
        Intent pick = nextScreen(a);
        // Picking a file makes the screen start CropImage; that activity is run and its result fed
        // back, as a user's crop would be.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
        Intent crop = nextScreen(a);
        CropImageActivity c = open(CropImageActivity.class, crop);
        shadowOf(a).receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        // the host's ImageDecoder cannot read a file Uri, so the Uri the view was given is checked
        assertEquals(CropImage.getActivityResult(shadowOf(c).getResultIntent()).getUri(), ReflectionHelpers.getField(a.findViewById(R.id.imgView), "mUri"));
    }

    @Test
    public void profiloShowsMeAndOpensMyScreens() throws Exception {
        signIn();
        photo("1");
        post("update_user2", "id_rif", "" + Global.Id_Utente_Rif, "campo", "giorni", "valore", "12");
        profilo p = open(profilo.class, null);
        waitFor(() -> text(p, R.id.txt_giorni).length() > 0);
        // The age is computed the same way the screen must compute it, from the birth date given
        // in signIn.
        int age = Period.between(LocalDate.of(1990, 3, 15), LocalDate.now()).getYears();
        assertEquals("ANNA, " + age + "|ARCHITETTO|12|", texts(p.getWindow().getDecorView(), R.id.txt_nome, R.id.txt_professione, R.id.txt_giorni));
        ImageView foto = p.findViewById(R.id.imgView);
        // A height of 80 means my 60x80 photo is shown rather than a default image.
        waitFor(() -> ((BitmapDrawable) foto.getDrawable()).getBitmap().getHeight() == 80);
        // Pairs of button label and the short class name of the screen it must open.
        String[] buttons = {"Le mie foto", ".photo_gallery", "Abbonamenti", ".lista_abbonamenti", "Modifica profilo", ".gallery"};
        for (int i = 0; i < buttons.length; i += 2) {
            click(p, buttons[i]);
            assertEquals(buttons[i + 1], opened(p));
        }
        click(p, "Il mio profilo");
        Intent i = nextScreen(p);
        assertEquals(".user_profile " + Global.Id_Utente_Rif, i.getComponent().getShortClassName() + " " + i.getStringExtra("id"));
    }

    /** Server slots 1..9 are grid cells 0..8; get_photo brings the picture; Update sends the whole grid. */
    @Test
    public void photoGalleryAddsClearsAndSendsEverySlot() throws Exception {
        signIn();
        photo("3");
        photo_gallery g = open(photo_gallery.class, null);
        // The photo in server slot 3 fills cell 2.
        waitFor(() -> grid(g).equals("001000000"));
        tap(g, 0);
        Intent pick = nextScreen(g);
        get_photo gp = open(get_photo.class, pick);
        click(gp, "Galleria");
        Intent device = nextScreen(gp);
        assertEquals(Intent.ACTION_PICK, device.getAction());
        shadowOf(gp).receiveResult(device, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
        // get_photo hands back the TAG it was started with, so the gallery knows which cell to
        // fill.
        assertEquals(pick.getIntExtra("TAG", 0), shadowOf(gp).getResultIntent().getIntExtra("TAG", -1));
        shadowOf(g).receiveResult(pick, shadowOf(gp).getResultCode(), shadowOf(gp).getResultIntent());
        assertEquals("101000000", grid(g));
        // Tapping a full cell here empties it at once, without the confirmation dialog gallery
        // asks for.
        tap(g, 2);
        assertEquals("100000000", grid(g));
        String server = Global.Http_Address;
        // The address is static, so swapping it makes the save fail; it is restored before the
        // second Salva.
        Global.Http_Address = nowhere();
        click(g, "Salva");
        assertEquals("Errore in fase di upload", nextMessage()); // and it stays here
        Global.Http_Address = server;
        click(g, "Salva");
        assertEquals(".profilo", opened(g));
        // Only slot 1 is left on the server, so the photo from slot 3 was removed because its
        // emptied cell was sent as well.
        assertEquals("1", slots());
    }

    @Test
    public void galleryEditsAndSavesMyFieldsAndPhotoSlots() throws Exception {
        String k = signIn();
        gallery g = open(gallery.class, null);
        View f = g.findViewById(R.id.inputView);
        waitFor(() -> texts(f, R.id.txt_email).length() > 1);
        // The birth date stored as 19900315 is shown as 15/03/1990, and the password decrypted.
        assertEquals(k + "@mail.it|ANNA|15/03/1990|ARCHITETTO|ROMA|IT|F|" + k + "|pw|", texts(f, R.id.txt_email, R.id.txt_nome,
                R.id.txt_nascita, R.id.txt_professione, R.id.txt_citta, R.id.txt_nazione, R.id.txt_sesso, R.id.txt_user, R.id.txt_pass));
        change(g, "Nome", "LUCIA");
        change(g, "Username", k + "b"); // kept for the next login
        click(g, "Salva");
        // Both the server and the "auth" preferences must have changed before the next checks.
        waitFor(() -> me("nome").equals(G.Encrypt("LUCIA") + "|") && auth().getString("username", "").equals(k + "b"));
        assertEquals(G.Encrypt(k + "@mail.it") + "|19900315|", me("email", "nascita"));
        // The changed username is accepted at login with the old password.
        assertEquals("1", login(k + "b"));
        tap(g, 4);
        Intent pick = nextScreen(g);
        // The result carries the picture's path and the cell's TAG; the upload starts without
        // pressing Salva, and cell 4 maps to slot 5.
        shadowOf(g).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("image", jpeg().getPath()).putExtra("TAG", pick.getIntExtra("TAG", 0)));
        waitFor(() -> slots().equals("5"));
        assertEquals("000010000", grid(g));
        tap(g, 4);
        // Tapping a full cell asks for confirmation before deleting.
        assertEquals("Confermi la cancellazione?|", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text));
        confirm();
        waitFor(() -> grid(g).equals("000000000"));
        assertEquals("", slots());
        tap(g, 4);
        pick = nextScreen(g);
        // From here on every upload fails.
        Global.Http_Address = nowhere();
        shadowOf(g).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("image", jpeg().getPath()).putExtra("TAG", pick.getIntExtra("TAG", 0)));
        tap(g, 7); // while the upload runs
        assertEquals("Errore in fase di upload", nextMessage());
        assertEquals("000000000", grid(g)); // the failed cell is emptied, not the one tapped after
    }

    @Test
    public void galleryFormChecksAndServerCodes() throws Exception {
        // The first user only supplies an email and a username that are already taken; the second
        // signIn is the one on screen.
        String other = signIn();
        signIn();
        // A blank stored password leaves a required field empty, so the first save fails on that.
        auth().edit().putString("password", "").commit();
        gallery g = open(gallery.class, null);
        waitFor(() -> texts(g.findViewById(R.id.inputView), R.id.txt_email).length() > 1);
        // Each change clears the previous error and exposes the next check. A birth date of 1
        // January 17 years ago gives an age of 17 on every day of this year.
        String[][] steps = {{"Salva", "Completare tutti i campi obbligatori"}, {"Password", "pw"}, {"Email", "non-valida"}, {"Salva", "Campo email non valido"},
                {"Email", other + "@mail.it"}, {"Salva", "Email gi\u00e0 presente"}, {"Email", "x" + other + "@mail.it"}, {"Username", other},
                {"Salva", "Username e password gi\u00e0 presenti"}, {"Nascita", "01/01/" + (LocalDate.now().getYear() - 17)},
                {"Salva", "Attenzione!! Per usufruire del servizio devi essere maggiorenne"}};
        for (String[] s : steps) {
            if (!s[0].equals("Salva")) change(g, s[0], s[1]);
            else {
                click(g, "Salva");
                assertEquals(s[1], nextMessage());
            }
        }
    }

    @Test
    public void galleryLogoutAndAccountDeletionOpenLogin() throws Exception {
        String k = signIn();
        gallery g = open(gallery.class, null);
        waitFor(() -> texts(g.findViewById(R.id.inputView), R.id.txt_email).length() > 1);
        click(g, "Esci");
        confirm();
        // Logging out opens login and leaves the stored username empty.
        assertEquals(".login", openedLater(g));
        assertEquals("", auth().getString("username", null));
        gallery h = open(gallery.class, null);
        // Deletion starts only once the reopened screen has a positive user id.
        waitFor(() -> Global.Id_Utente > 0);
        click(h, "Elimina account");
        confirm();
        assertEquals(".login", openedLater(h));
        // The deleted account no longer logs in.
        assertEquals("0", login(k));
    }

    @Test
    public void olderFormsSaveMeOrRegisterAndCropThePicture() throws Exception {
        String k = signIn();
        photo("1");
        old_profilo o = open(old_profilo.class, new Intent().putExtra("Profilo", "true"));
        waitFor(() -> text(o, R.id.txt_user).length() > 0);
        ImageView shown = o.findViewById(R.id.imgView);
        waitFor(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight() == 80);
        assertEquals("ANNA|" + k + "@mail.it|15/03/1990|", texts(o.getWindow().getDecorView(), R.id.txt_nome, R.id.txt_email, R.id.txt_nascita));
        ((EditText) o.findViewById(R.id.txt_citta)).setText("MILANO");
        click(o, "Salva");
        waitFor(() -> me("citta").equals("MILANO|"));
        assertEquals(480, G.LoadFromUrl(me("foto").replace("|", "")).getWidth()); // my 60x80 photo, not the square logo
        String mine = G.Encrypt("ANNA") + "|" + G.Encrypt(k + "@mail.it") + "|19900315|";
        // Saving only the city must leave the encrypted name, the email and the birth date as they
        // were.
        assertEquals(mine, me("nome", "email", "nascita"));
        profilo_2 p = open(profilo_2.class, new Intent().putExtra("Profilo", "true"));
        ListView l = p.getListView();
        // profilo_2 lists nine fields, and row 2 holds the name.
        waitFor(() -> l.getCount() == 9);
        assertEquals("ANNA", ((Map<?, ?>) l.getItemAtPosition(2)).get("Value"));
        l.performItemClick(null, 3, 3);
        edit(p, "Citt\u00e0", "TORINO");
        click(p, "Salva");
        waitFor(() -> me("citta").equals("TORINO|"));
        // After this second save the other fields are still unchanged and the login still works.
        assertEquals(mine + "1", me("nome", "email", "nascita") + login(k));

        old_profilo r = open(old_profilo.class, null);
        String u = "r" + System.nanoTime();
        // Eighteen years and ten days ago, so the new user is an adult on any date.
        String adult = LocalDate.now().minusYears(18).minusDays(10).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        String[] v = {u, "pw", "PIERO", "BARI", u + "@mail.it", adult};
        int[] ids = {R.id.txt_user, R.id.txt_pass, R.id.txt_nome, R.id.txt_citta, R.id.txt_email, R.id.txt_nascita};
        for (int i = 0; i < ids.length; i++) ((EditText) r.findViewById(ids[i])).setText(v[i]);
        click(r, "Maschio");
        click(r, "Salva");
        waitFor(() -> login(u).equals("1"));
        crop(r);
        profilo_2 s = open(profilo_2.class, new Intent().putExtra("Profilo", "false"));
        // Nine values in profilo_2's row order for a new registration; each row's own label is
        // read and passed to edit.
        v = new String[] {u + "2", "pw", "PIERO", "BARI", u + "2@mail.it", "IT", "ARCHITETTO", "15/03/1990", "M"};
        for (int i = 0; i < v.length; i++) {
            s.getListView().performItemClick(null, i, i);
            edit(s, (String) ((Map<?, ?>) s.getListView().getItemAtPosition(i)).get("Label"), v[i]);
        }
        click(s, "Salva");
        waitFor(() -> login(u + "2").equals("1"));
        crop(s);
    }
}
