/*
 * Drives the options, info, show_pdf and show_message screens through Robolectric. Buttons are
 * found by their visible label in the window's view tree and clicked as a user would, and the
 * Intent each click starts is read back instead of the screen being run. The static
 * Global.Registered flag decides whether Chat and Profilo open their screens or show the sign-up
 * message.
 */
package com.prilarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Options with Info, the documents and the messages. */
public class OptionsTest extends AppTest {
    /**
     * Compared verbatim with the shown message, so any change to the wording in the app must be
     * made here too.
     */
    static final String SOLO_REGISTRATI = "Effettuate la registrazione per accedere alle funzionalità complete";

    @Test
    public void eachButtonOpensItsScreenOrTheBrowser() throws Exception {
        // A null Intent opens the screen with its default launch Intent.
        options o = open(options.class, null);
        click(o, "Account");
        assertEquals(account.class.getName(), nextScreen(o).getComponent().getClassName());
        click(o, "Verifica telefono");
        assertEquals(registra.class.getName(), nextScreen(o).getComponent().getClassName());
        click(o, "Info");
        assertEquals(info.class.getName(), nextScreen(o).getComponent().getClassName());
        click(o, "Privacy");
        Intent i = nextScreen(o);
        assertEquals(show_pdf.class.getName(), i.getComponent().getClassName());
        // Privacy opens show_pdf with the document's URL in the "filename" extra; any http host is
        // accepted as long as the path ends in /Privacy.pdf.
        assertTrue(i.getStringExtra("filename").matches("http.*/Privacy\\.pdf"));
        click(o, "Seguici");
        i = nextScreen(o);
        // Action and data are joined into one string, so a single assert checks that the browser
        // is asked to view exactly this address.
        assertEquals(Intent.ACTION_VIEW + " http://www.facebook.com", i.getAction() + " " + i.getDataString());
        click(o, "Galleria social");
        i = nextScreen(o);
        assertEquals(Intent.ACTION_VIEW + " http://www.instagram.com", i.getAction() + " " + i.getDataString());
    }

    @Test
    public void chatAndProfileOnlyForARegisteredUser() throws Exception {
        Global.Registered = false;
        options o = open(options.class, null);
        click(o, "Chat");
        assertEquals(SOLO_REGISTRATI, nextMessage());
        click(o, "Profilo");
        assertEquals(SOLO_REGISTRATI, nextMessage());
        Global.Registered = true;
        click(o, "Chat");
        assertEquals(lista_chat.class.getName(), nextScreen(o).getComponent().getClassName());
        click(o, "Profilo");
        assertEquals(profilo.class.getName(), nextScreen(o).getComponent().getClassName());
    }

    @Test
    public void infoShowsTheVersion() throws Exception {
        info s = open(info.class, null);
        assertEquals("Versione 1.0", text(s, R.id.txt_versione));
        // Indietro only finishes the screen; no new screen is expected.
        click(s, "Indietro");
        assertTrue(s.isFinishing());
    }

    @Test
    public void showPdfLoadsTheDocumentAddress() throws Exception {
        // The URL points at the test back end's port, and the WebView must have been given it
        // unchanged.
        String doc = "http://127.0.0.1:" + backEnd.port() + "/CGU.pdf";
        show_pdf s = open(show_pdf.class, new Intent(RuntimeEnvironment.getApplication(), show_pdf.class).putExtra("filename", doc));
        assertEquals(doc, shadowOf((WebView) s.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void showMessageShowsTheTextAndClosesOnTap() throws Exception {
        // Show_Message starts the show_message activity from the application context. Robolectric
        // records that Intent without running it, so the test opens the screen itself with that
        // Intent.
        Global.getSingleton().Show_Message(RuntimeEnvironment.getApplication(), "Messaggio di prova");
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        show_message s = open(show_message.class, i);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Messaggio di prova", ((TextView) d.findViewById(R.id.text)).getText().toString());
        // Tapping the layout closes the dialog. The main looper is advanced 600 ms before the
        // check, so any delayed closing has run.
        d.findViewById(R.id.Layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(s.isFinishing() && !d.isShowing());
    }

    /** Clicks the button showing the label, as a user would. */
    static void click(Activity a, String label) {
        // The search starts at the decor view, so it covers the whole window and not just the
        // content layout.
        Button b = find(a.getWindow().getDecorView(), label);
        // A missing label fails the test with its name rather than with a NullPointerException.
        if (b == null) throw new AssertionError("no button " + label);
        b.performClick();
    }

    /**
     * Depth-first search in child order; it returns the first Button whose text equals the label
     * exactly, or null. contentEquals also works when the text is a styled CharSequence.
     */
    private static Button find(View v, String label) {
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        return null;
    }
}
