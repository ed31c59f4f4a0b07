package com.prilarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.time.Duration;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Login, password recovery, registration and the search filter against the back end. */
@Config(shadows = GlobalTest.HostGeocoder.class)
public class AccessTest extends AppTest {

    /** A new account as the app posts it: {user, pass, email, id_rif}. */
    private static String[] nuovoUtente() throws Exception {
        Global g = Global.getSingleton();
        // The nanosecond clock keeps name, password and email apart between calls, so repeated
        // runs against the same back end do not trip its "already present" checks.
        String n = String.valueOf(System.nanoTime());
        String[] u = {"u" + n, "p" + n, n + "@posta.it", null};
        // Credentials, email and name are posted encrypted with the app's own Global.Encrypt;
        // birth date and sex go in plain form.
        JSONObject json = post("New_Insert_User", "user", g.Encrypt(u[0]), "pass", g.Encrypt(u[1]), "email", g.Encrypt(u[2]),
                "nome", g.Encrypt("Anna"), "nascita", "19900101", "sesso", "F");
        // The fourth slot is filled from the answer so tests can compare it with
        // Global.Id_Utente_Rif after sign-in.
        u[3] = json.getString("id_rif");
        return u;
    }

    /**
     * Opens one of the app's private preference files by name: "auth" for credentials, "settings"
     * for the search filter.
     */
    private static SharedPreferences prefs(String nome) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(nome, Context.MODE_PRIVATE);
    }

    private static void scrivi(android.app.Activity a, int id, String testo) {
        ((EditText) a.findViewById(id)).setText(testo);
    }

    /**
     * Moves the main looper's clock forward by the given milliseconds and runs every task that
     * falls due, with no real waiting.
     */
    private static void dopo(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the date popup from the day button and confirms the date. */
    private static void scegliData(new_registra screen, LocalDate d) {
        screen.findViewById(R.id.btn_gg).performClick();
        // Lets anything the click posts with a delay run before the latest popup is fetched.
        dopo(600);
        // The popup is read as a button row at index 0 and the DatePicker at index 1, with the
        // row's second child confirming. updateDate takes a zero-based month, so May (5) is passed
        // as 4.
        LinearLayout pop = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((DatePicker) pop.getChildAt(1)).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        ((ViewGroup) pop.getChildAt(0)).getChildAt(1).performClick();
    }

    @Test
    public void loginFillsGlobalAndSavesCredentials() throws Exception {
        String[] u = nuovoUtente();
        login screen = open(login.class, null);
        scrivi(screen, R.id.txt_user, u[0]);
        scrivi(screen, R.id.txt_pass, "sbagliata");
        // A wrong password is tried first and must produce the error message before the right one
        // is typed.
        screen.Login(null);
        assertEquals("Username o Password errati", nextMessage());

        scrivi(screen, R.id.txt_pass, u[1]);
        screen.Login(null);
        // Email and name were posted encrypted, yet Global must hold them in plain form after the
        // login.
        assertEquals(menu_cliente.class.getName(), nextScreen(screen).getComponent().getClassName());
        assertTrue(Global.Registered);
        assertEquals(u[3], String.valueOf(Global.Id_Utente_Rif));
        assertEquals(u[2], Global.Email);
        assertEquals("Anna", Global.Nome);
        assertEquals("F", Global.Sesso);
        assertEquals(u[0], prefs("auth").getString("username", ""));
        assertEquals(Global.getSingleton().Encrypt(u[1]), prefs("auth").getString("password", "")); // not kept in plain text
    }

    @Test
    public void savedCredentialsSignInAndPushedTextIsKept() throws Exception {
        String[] u = nuovoUtente();
        // commit writes synchronously, so the stored credentials are in place before the login
        // screen is created and reads them.
        prefs("auth").edit().putString("username", u[0]).putString("password", Global.getSingleton().Encrypt(u[1])).commit();
        // With stored credentials the screen signs in by itself, without Login being called; the
        // "text" extra must end up saved as "message" in "auth".
        login screen = open(login.class, new Intent(RuntimeEnvironment.getApplication(), login.class).putExtra("text", "Ciao!"));
        assertEquals(menu_cliente.class.getName(), nextScreen(screen).getComponent().getClassName());
        assertEquals(u[3], String.valueOf(Global.Id_Utente_Rif));
        assertEquals("Ciao!", prefs("auth").getString("message", ""));
    }

    @Test
    public void recoverySendsOnlyATypedEmail() throws Exception {
        String[] u = nuovoUtente();
        recovery screen = open(recovery.class, null);
        // An empty field is tried first. Had it opened any message, the next nextMessage would
        // return that one instead of the success text.
        screen.Recovery(null);
        scrivi(screen, R.id.txt_user, u[2]);
        screen.Recovery(null);
        assertEquals("Email inviata con successo", nextMessage());
        scrivi(screen, R.id.txt_user, "nessuno@posta.it");
        screen.Recovery(null);
        assertEquals("Email errata", nextMessage());
        // nowhere returns a port that was just released, so the request cannot connect and the
        // screen must report that the server is unreachable.
        Global.Http_Address = nowhere();
        screen.Recovery(null);
        assertEquals("Server non raggiungibile", nextMessage());
    }

    @Test
    public void registrationCreatesTheAccountAndOpensTheFilter() throws Exception {
        String n = String.valueOf(System.nanoTime());
        // where the device id is refused, the ANDROID_ID stands for the device
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a" + n);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        new_registra screen = open(new_registra.class, null);
        // The permission answer is delivered by calling the handler directly, using the screen's
        // own request code.
        screen.onRequestPermissionsResult(new_registra.ASK_MULTIPLE_PERMISSION_REQUEST_CODE, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("a" + n, Global.Uuid);
        screen.findViewById(R.id.btn_femmina).performClick();
        scrivi(screen, R.id.txt_user, "r" + n);
        scrivi(screen, R.id.txt_pass, "p" + n);
        scrivi(screen, R.id.txt_mail, n + "@posta.it");
        screen.PreparaDati(null);
        assertEquals("Completare tutti i campi obbligatori", nextMessage()); // no birth date chosen yet
        scegliData(screen, LocalDate.of(1995, 5, 15));
        screen.PreparaDati(null);
        assertEquals("Aggiornamento profilo completato", nextMessage());
        // The screen moves to the filter only after a delay; 2100 ms of looper time lets that step
        // run.
        dopo(2100);
        assertEquals(ricerca.class.getName(), nextScreen(screen).getComponent().getClassName());
        Global g = Global.getSingleton();
        // Both stored values are compared in one string so a failure shows them together; the
        // password must be stored encrypted.
        assertEquals("r" + n + " " + g.Encrypt("p" + n), prefs("auth").getString("username", "") + " " + prefs("auth").getString("password", ""));
        // Reads the new account back: sex is stored plain, email encrypted and the birth date as
        // yyyyMMdd, so 15 May 1995 becomes "19950515".
        JSONObject c = post("get_login", "user", g.Encrypt("r" + n), "pass", g.Encrypt("p" + n)).getJSONArray("items").getJSONObject(0);
        assertEquals("F", c.getString("sesso"));
        assertEquals(n + "@posta.it", g.Decrypt(c.getString("email")));
        c = post("get_user", "id_rif", c.getString("id_rif")).getJSONArray("items").getJSONObject(0);
        assertEquals("19950515", c.getString("nascita"));
    }

    @Test
    public void registrationChecks() throws Exception {
        String[] altro = nuovoUtente();
        new_registra screen = open(new_registra.class, null);
        screen.PreparaDati(null);
        assertEquals("Selezionare il sesso", nextMessage());
        screen.findViewById(R.id.btn_maschio).performClick();
        scrivi(screen, R.id.txt_mail, "posta.it");
        screen.PreparaDati(null);
        assertEquals("Campo email non valido", nextMessage());
        scrivi(screen, R.id.txt_mail, altro[2]);
        // A birth date seven days short of 18 years is refused. Seven days past it passes the age
        // check and fails on the still-empty user and password, so the result does not hinge on
        // the boundary day.
        scegliData(screen, LocalDate.now().minusYears(18).plusDays(7));
        screen.PreparaDati(null);
        assertEquals("Attenzione!! Per usufruire del servizio devi essere maggiorenne", nextMessage());
        scegliData(screen, LocalDate.now().minusYears(18).minusDays(7));
        screen.PreparaDati(null);
        assertEquals("Completare tutti i campi obbligatori", nextMessage());
        // The other account's email is still in the field, so with a new user name the taken email
        // is what gets refused.
        scrivi(screen, R.id.txt_user, "nuovo" + System.nanoTime());
        scrivi(screen, R.id.txt_pass, "x");
        screen.PreparaDati(null);
        assertEquals("Email già presente", nextMessage());
        // A fresh email with the other account's username and password leaves only that pair to be
        // refused.
        scrivi(screen, R.id.txt_mail, System.nanoTime() + "@posta.it");
        scrivi(screen, R.id.txt_user, altro[0]);
        scrivi(screen, R.id.txt_pass, altro[1]);
        screen.PreparaDati(null);
        assertEquals("Username e password già presenti", nextMessage());
    }

    @Test
    public void searchFilterSavesAndSendsTheCity() throws Exception {
        String[] u = nuovoUtente();
        // Sets Global as a login would, for a male user. The filter is then expected to save "F"
        // as the sex sought.
        Global.Id_Utente_Rif = Integer.parseInt(u[3]);
        Global.Sesso = "M";
        // The geocoder answers "milano" with "Milano" and fixed coordinates. Pressing Enter must
        // replace the typed text with that name.
        GlobalTest.HostGeocoder.luogo("milano", "Milano", 45.46, 9.19);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ricerca screen = open(ricerca.class, null);
        // The age span and distance the screen shows before anything is changed.
        assertEquals("18 - 60", text(screen, R.id.txt_eta));
        assertEquals("5 Km", text(screen, R.id.txt_range));
        EditText citta = screen.findViewById(R.id.txt_indirizzo);
        citta.setText("milano");
        citta.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Milano", citta.getText().toString());
        ((SeekBar) screen.findViewById(R.id.distSeekbar1)).setProgress(30);
        // Closing the filter saves it and moves on to the login screen.
        screen.closeFilter(null);
        assertEquals(login.class.getName(), nextScreen(screen).getComponent().getClassName());

        SharedPreferences s = prefs("settings");
        assertEquals(18, s.getInt("MinEta", 0));
        assertEquals(60, s.getInt("MaxEta", 0));
        assertEquals(30, s.getInt("Range", 0));
        assertEquals("Milano", s.getString("Citta", ""));
        // Coordinates are read back as floats and compared within 1e-4.
        assertEquals(45.46f, s.getFloat("Latitudine", 0), 1e-4);
        assertEquals(9.19f, s.getFloat("Longitudine", 0), 1e-4);
        assertEquals("F", s.getString("Sesso", ""));
        // The city reaches the back end from a background task, so get_user is polled until it
        // shows "Milano", at most 30 s.
        waitFor(() -> "Milano".equals(post("get_user", "id_rif", u[3]).getJSONArray("items").getJSONObject(0).getString("citta")));

        // A second opening must show the values saved by the first.
        screen = open(ricerca.class, null);
        assertEquals("30 Km", text(screen, R.id.txt_range));
        assertEquals("Milano", text(screen, R.id.txt_indirizzo));
    }
}
