/*
 * Tests the account screen and the phone form registra. Each test starts from a user that its own
 * nuovoUtente creates and signs in by writing Global and the "auth" preferences directly. Buttons
 * are pressed by label through OptionsTest.click, and confirmations through the dialog's btn_si.
 * Results are read from messages, next screens, preferences and get_login or get_user posts. Phone
 * numbers are built from the nanosecond clock, and PhoneAuthProvider.lastCode supplies the code
 * the form expects.
 */
package com.prilarex;

import static com.prilarex.OptionsTest.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.firebase.auth.PhoneAuthProvider;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account and the phone verification of a registered user. */
public class AccountTest extends AppTest {

    @Test
    public void showsAndSavesTheAccount() throws Exception {
        String[] u = nuovoUtente();
        account a = open(account.class, null);
        // The form must show the stored user, password and email in plain text.
        assertEquals(u[0] + " " + u[1] + " " + u[2], text(a, R.id.txt_user) + " " + text(a, R.id.txt_pass) + " " + text(a, R.id.txt_mail));
        scrivi(a, R.id.txt_mail, "nuova" + u[2]);
        // The assignment updates u[0] too, so the later login(u) signs in with the new name.
        scrivi(a, R.id.txt_user, u[0] = "nuovo" + u[0]);
        click(a, "Salva");
        assertEquals("Registrazione avvenuta con successo", nextMessage());
        assertEquals(u[0] + " " + enc(u[1]), a.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("username", "") + " "
                + a.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("password", "")); // for the next login, the password not in plain text
        assertEquals("nuova" + u[2], Global.Email);
        // get_login must return the new email encrypted, which shows the save reached the back
        // end.
        assertEquals(enc("nuova" + u[2]), login(u).getJSONArray("items").getJSONObject(0).getString("email"));
    }

    @Test
    public void savingIsRefusedForBadFieldsAndTakenValues() throws Exception {
        // altro supplies values already taken. u is created second, so it is the one nuovoUtente
        // leaves signed in.
        String[] altro = nuovoUtente(), u = nuovoUtente();
        account a = open(account.class, null);
        scrivi(a, R.id.txt_mail, "non-valida");
        click(a, "Salva");
        assertEquals("Campo email non valido", nextMessage());
        scrivi(a, R.id.txt_mail, u[2]);
        // The email is valid again, so the empty password is what gets refused.
        scrivi(a, R.id.txt_pass, "");
        click(a, "Salva");
        assertEquals("Completare tutti i campi obbligatori", nextMessage());
        scrivi(a, R.id.txt_pass, u[1]);
        scrivi(a, R.id.txt_mail, altro[2]);
        click(a, "Salva");
        assertEquals("Email già presente", nextMessage());
        scrivi(a, R.id.txt_mail, u[2]);
        scrivi(a, R.id.txt_user, altro[0]);
        scrivi(a, R.id.txt_pass, altro[1]);
        click(a, "Salva");
        assertEquals("Username e password già presenti", nextMessage());
        // After every refusal the back end still holds u's first email, so no refused save was
        // partly applied.
        assertEquals(enc(u[2]), login(u).getJSONArray("items").getJSONObject(0).getString("email"));
    }

    @Test
    public void logoutAfterConfirmingClearsTheCredentials() throws Exception {
        String[] u = nuovoUtente();
        account a = open(account.class, null);
        click(a, "Esci");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_si).performClick();
        // Logout runs through delayed steps, so dopoAttesa advances the looper clock while it
        // waits for the login screen.
        assertEquals(login.class.getName(), dopoAttesa(a).getComponent().getClassName());
        SharedPreferences auth = a.getSharedPreferences("auth", Context.MODE_PRIVATE);
        // "   0" is username, password and telephone all emptied, joined by three spaces, with
        // Id_Utente reset to 0.
        assertEquals("   0", auth.getString("username", "?") + " " + auth.getString("password", "?") + " " + auth.getString("telephone", "?") + " " + Global.Id_Utente);
        // A logout leaves the account on the back end, so get_login still succeeds with "1".
        assertEquals("1", login(u).getString("success"));
    }

    @Test
    public void deletionAfterConfirmingRemovesTheAccount() throws Exception {
        String[] u = nuovoUtente();
        account a = open(account.class, null);
        click(a, "Elimina account");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_si).performClick();
        assertEquals(login.class.getName(), dopoAttesa(a).getComponent().getClassName());
        SharedPreferences auth = a.getSharedPreferences("auth", Context.MODE_PRIVATE);
        // Credentials are emptied as on logout. get_login then answers "0" because the account is
        // gone.
        assertEquals("  ", auth.getString("username", "?") + " " + auth.getString("password", "?") + " " + auth.getString("telephone", "?"));
        assertEquals("0", login(u).getString("success"));
    }

    @Test
    public void aValidatedPhoneVerifiesTheUser() throws Exception {
        // Only the Global fields and "auth" entries it writes matter here.
        nuovoUtente();
        registra r = apriRegistra();
        // The form starts from the +39 prefix that follows from the SIM country apriRegistra sets.
        assertEquals("+39", text(r, R.id.txt_phone));
        // Ten digits from the clock modulo 10^10, zero-padded: 1234567 becomes "0001234567",
        // giving "+390001234567".
        String tel = "+39" + String.format("%010d", System.nanoTime() % 10000000000L);
        chiediCodice(r, tel);
        // The same field takes the code once the form has switched to asking for it.
        scrivi(r, R.id.txt_phone, PhoneAuthProvider.lastCode);
        click(r, "Invia");
        assertEquals(verifica_msg.class.getName(), nextScreen(r).getComponent().getClassName());
        // get_user by number must now return the signed-in user's id.
        assertEquals(String.valueOf(Global.Id_Utente), post("get_user", "tel", tel).getJSONArray("items").getJSONObject(0).getString("id"));
        verifica_msg v = open(verifica_msg.class, null);
        click(v, "Continua");
        assertEquals(menu_cliente.class.getName(), nextScreen(v).getComponent().getClassName());
    }

    @Test
    public void wrongCodeInvalidNumberAndTakenNumberAreRefused() throws Exception {
        nuovoUtente();
        String tel = "+39" + String.format("%010d", System.nanoTime() % 10000000000L);
        // The number is first tied to the earlier user through Validate_User. The second
        // nuovoUtente then signs in someone else, so the number counts as taken.
        post("Validate_User", "campo1", tel, "campo2", Global.Uuid, "campo3", "", "campo4", "", "campo5", String.valueOf(Global.Id_Utente));
        nuovoUtente();
        registra r = apriRegistra();
        scrivi(r, R.id.txt_phone, "abc");
        click(r, "Invia");
        assertEquals("Inserire un numero valido", nextMessage());
        chiediCodice(r, tel);
        // Chooses a six-digit code that differs from the one sent, whichever it was.
        scrivi(r, R.id.txt_phone, "000000".equals(PhoneAuthProvider.lastCode) ? "111111" : "000000");
        click(r, "Invia");
        // A wrong code is reported by a toast rather than show_message, so the toast is polled.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid code entered...", ShadowToast.getTextOfLatestToast());
        chiediCodice(r, tel);
        scrivi(r, R.id.txt_phone, PhoneAuthProvider.lastCode);
        click(r, "Invia");
        assertEquals("Numero di telefono già associato ad altro utente", nextMessage());
    }

    private static registra apriRegistra() {
        Context app = RuntimeEnvironment.getApplication();
        // The SIM country is set before the form is created, so the form can read it when it
        // opens.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("it");
        return open(registra.class, null);
    }

    /** Sends the number and waits until the form asks for the code. */
    private static void chiediCodice(registra r, String tel) throws Exception {
        scrivi(r, R.id.txt_phone, tel);
        click(r, "Invia");
        // The field's hint turns to "Code" once the form waits for the code; contentEquals
        // compares it as a CharSequence.
        waitFor(() -> "Code".contentEquals(((EditText) r.findViewById(R.id.txt_phone)).getHint()));
    }

    /** The next screen, letting the screen's delayed steps (500 ms each) run. */
    private static Intent dopoAttesa(Activity a) throws Exception {
        // Each pass moves the looper clock by 100 ms, so steps delayed by 500 ms fall due within a
        // few polls.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        return shadowOf(a).getNextStartedActivity();
    }

    /** A new user, registered as new_registra does, signed in as login leaves it, with a verified phone. */
    private static String[] nuovoUtente() throws Exception {
        String n = "acc" + System.nanoTime();
        String[] u = {n, "pw" + n, n + "@prova.it"};
        // The Uuid is set before the post because it is sent with it; "id" and "id_rif" go as "0".
        Global.Uuid = "uuid" + n;
        JSONObject j = post("New_Insert_User", "uuid", Global.Uuid, "user", enc(u[0]), "pass", enc(u[1]), "email", enc(u[2]),
                "nome", enc(u[0]), "nascita", "19900101", "sesso", "M", "id", "0", "id_rif", "0");
        // The answer's ids go into Global as a login would leave them.
        Global.Id_Utente = j.getInt("id");
        Global.Id_Utente_Rif = j.getInt("id_rif");
        Global.Email = u[2];
        Global.Registered = true;
        // A non-empty telephone lets the logout and deletion tests see it emptied.
        RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                .putString("username", u[0]).putString("password", enc(u[1])).putString("telephone", "+390000000000").commit();
        return u;
    }

    private static JSONObject login(String[] u) {
        // Signs in with encrypted credentials and an empty "tel".
        return post("get_login", "user", enc(u[0]), "pass", enc(u[1]), "tel", "");
    }

    private static String enc(String s) {
        return Global.getSingleton().Encrypt(s);
    }

    private static void scrivi(Activity a, int id, String testo) {
        ((EditText) a.findViewById(id)).setText(testo);
    }
}
