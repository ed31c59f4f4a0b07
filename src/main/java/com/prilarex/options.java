/*
 * Runs the options screen: its button handlers open info, the chat list, the profile, the main
 * menu, account, verification, the privacy PDF and two social sites. While the screen is visible a
 * Timer refreshes the unread-message badge from Global.UnreadMsg every second; onCreate and
 * onRestart start it through show_badge, and onStop cancels and clears it so the next start builds
 * a new one. The chat list and profile open only when Global.Registered is true.
 */
package com.prilarex;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class options extends AppCompatActivity {
    /**
     * Null means no timer is running; show_badge relies on that to avoid starting a second one.
     */
    private Timer badgeRenew;
    @Override
    protected void onStop() {
        super.onStop();
        if (badgeRenew!=null)
        {
            // A cancelled Timer cannot be scheduled again, so the field is cleared for show_badge
            // to make a new one.
            badgeRenew.cancel();
            badgeRenew = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarts the badge refresh that onStop cancelled.
        show_badge((TextView) findViewById(R.id.badge));
    }

    private void show_badge(final TextView badge) {
        if (badgeRenew==null)
        {
            TimerTask aggiornaSchermo = new TimerTask() {
                public void run() {
                    // Each tick hands off to the AsyncTask executor and from there to the UI
                    // thread, because views may only be changed on the main thread.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A count of 0 hides the badge; any other count is shown,
                                        // so 3 shows "3".
                                        if (Global.UnreadMsg==0)
                                        {
                                            badge.setText("0");
                                            badge.setVisibility(View.INVISIBLE);;
                                        }
                                        else
                                        {
                                            badge.setText(String.format("%d",Global.UnreadMsg));
                                            badge.setVisibility(View.VISIBLE);;
                                        }
                                    }
                                });




                            }
                            catch(final Exception ex) {

                            }
                        }
                    });
                }
            };

            badgeRenew = new Timer();
            // First run without delay, then one refresh every 1000 ms.
            badgeRenew.scheduleAtFixedRate(aggiornaSchermo, 0, 1000);
        }


    }

    public void Privacy(View view) {
        Intent i = new Intent(this,show_pdf.class);
        i.putExtra("filename","http://www.privacy-docs.example/app/Folder/Privacy.pdf");
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);
        final TextView badge = (TextView)findViewById(R.id.badge);
        show_badge(badge);
    }

    public void Options(View view) {
    }

    public void Info(View view) {
        Intent i = new Intent(this,info.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void Lista_Chat(View view) {
        // Global.Registered is set by a successful login; without it only a message is shown.
        if (Global.Registered)
        {
            Intent i = new Intent(this,lista_chat.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            // finish removes this screen, so back does not return to it.
            finish();

        }
        else
        {
            Global.getSingleton().Show_Message(this, "Effettuate la registrazione per accedere alle funzionalità complete");
        }

    }

    public void Profilo(View view) {
        if (Global.Registered) {
            Intent i = new Intent(this, profilo.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            Global.getSingleton().Show_Message(this, "Effettuate la registrazione per accedere alle funzionalità complete");
        }
    }

    public void Main(View view) {
        Intent i = new Intent(this,menu_cliente.class);
        // CLEAR_TOP brings back an existing menu_cliente and drops the screens above it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    public void Account(View view) {
        // No finish here, so back returns to options.
        Intent i = new Intent(this,account.class);
        startActivity(i);
    }


    public void Verifica(View view) {
        // Opens registra, not new_registra.
        Intent i = new Intent(this,registra.class);
        startActivity(i);
    }

    public void Facebook(View view) {
        // The catch also takes the ActivityNotFoundException thrown when no app can open the
        // address.
        try {
            String url = "http://www.facebook.com";
            if (url.contains("http")) {
                // If it's a URL, create an intent to launch a web browser
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        } catch (Exception ex) {

        }
    }

    public void Instagram(View view) {
        // The catch also takes the ActivityNotFoundException thrown when no app can open the
        // address.
        try {
            String url = "http://www.instagram.com";
            if (url.contains("http")) {
                // If it's a URL, create an intent to launch a web browser
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        } catch (Exception ex) {

        }

    }
}
