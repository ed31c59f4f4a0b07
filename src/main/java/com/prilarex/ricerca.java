/*
 * Lets the user set search filters (an age range, a maximum distance in km, the sex to look for
 * and a city) and saves them. onCreate sets defaults and calls openFilter. openFilter starts the
 * location helper once, loads the saved age and distance from the "settings" preferences, and
 * wires the seek bars, sex buttons and city field so each change updates the matching field and
 * label. closeFilter writes those fields plus Global.Lat and Global.Lon back to the same
 * preferences, posts the city and coordinates to the server in the background, and returns to the
 * login screen. Location fills the city field from the device position through Global.
 */
package com.prilarex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ricerca extends AppCompatActivity {
    Button btn_maschio;
    Button btn_femmina;
    Button btn_entrambi;
    EditText getCitta;
    /**
     * Lower and upper age from the range seek bar, 18 and 60 until openFilter reads the saved
     * values.
     */
    int MinEta;
    int MaxEta;
    /**
     * Maximum distance in km, taken directly from the distance seek bar's progress.
     */
    int RangeMax;
    /**
     * Sex to search for: "M", "F" or "FM" for both. It picks the button that openFilter
     * highlights, and closeFilter saves it.
     */
    String Sesso;

    /**
     * Created once in openFilter, where Init runs only if a location permission was granted.
     * onDestroy and Location both use it.
     */
    public myLocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ricerca);

        MinEta=18;
        MaxEta=60;
        RangeMax=5;

        // Starts as the opposite of the user's own sex in Global.Sesso: with "F" the search is for
        // "M", and with any other value it is for "F".
        if (Global.Sesso.equals("F"))
            Sesso="M";
        else Sesso="F";

        btn_maschio = (Button)findViewById(R.id.btn_maschio);
        btn_femmina = (Button)findViewById(R.id.btn_femmina);
        btn_entrambi = (Button)findViewById(R.id.btn_entrambi);

        getCitta= (EditText)findViewById(R.id.txt_indirizzo);

        // Passing null is fine because openFilter never reads its view argument, which lets the
        // same method also serve as a click handler.
        openFilter(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the location updates that openFilter started run until the screen is gone
        locationManager.Stop();
    }
    public void openFilter(View view) {
        // The null check stops a second call from creating and starting another location helper.
        if (locationManager==null) {
            locationManager =new myLocationManager();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Global.getSingleton().Show_Message(this,"Permessi di localizzazione non concessi");
            }
            else {
                locationManager.Init(this);
            }
        }

        // These keys must match the ones written in closeFilter.
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        MinEta = settings.getInt("MinEta", 18);
        MaxEta = settings.getInt("MaxEta", 60);
        RangeMax = settings.getInt("Range", 5);


        final RelativeLayout.LayoutParams textParams1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        Global.getSingleton().Show(findViewById(R.id.txt_range),String.format("%d Km",RangeMax));
        final CrystalRangeSeekbar rangeSeekbar = (CrystalRangeSeekbar) findViewById(R.id.rangeSeekbar1);
        // Places the thumbs on the saved ages; the listener below then keeps MinEta and MaxEta in
        // step with the thumbs.
        rangeSeekbar.setMinStartValue(MinEta).setMaxStartValue(MaxEta).apply();

        rangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                // The numbers become ints by way of their text. With thumbs at 25 and 40 the
                // fields become 25 and 40, and the label reads "25 - 40".
                MinEta=Integer.valueOf(String.valueOf(minValue));
                MaxEta=Integer.valueOf(String.valueOf(maxValue));
                String txt=String.format("%s - %s",String.valueOf(minValue),String.valueOf(maxValue));
                Global.getSingleton().Show(findViewById(R.id.txt_eta),txt);
            }
        });

        SeekBar seekBar = (SeekBar) findViewById(R.id.distSeekbar1);
        // Progress is the distance in km itself, so a saved Range of 5 puts the bar at 5 and the
        // label shows "5 Km".
        seekBar.setProgress(RangeMax);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, final int progressValue, boolean fromUser) {

                        RangeMax=progressValue;
                        Global.getSingleton().Show(findViewById(R.id.txt_range),String.format("%d Km",progressValue));

                    }
                });

        btn_maschio = (Button)findViewById(R.id.btn_maschio);
        btn_femmina = (Button)findViewById(R.id.btn_femmina);
        btn_entrambi = (Button)findViewById(R.id.btn_entrambi);
        // Highlights the button that matches the current Sesso. Only one check can match, because
        // Sesso holds a single value.
        if (Sesso.equals("F"))
            Femmina(null);
        if (Sesso.equals("M"))
            Maschio(null);
        if (Sesso.equals("FM"))
            Entrambi(null);

        getCitta.setText(settings.getString("Citta",""));
        getCitta.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter resolves the typed address through Global and
                // replaces the text. Returning true consumes that event, and other keys pass on.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    getCitta.setText( Global.getSingleton().getLocationFromAddress(getCitta.getText().toString()));
                    return true;
                }
                return false;
            }
        });
        getCitta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    textParams1.topMargin = 0;
                }
                else {
                    textParams1.topMargin = 350;
                }
            }
        });
        // Resolves the saved city once when the filter opens, the same way Enter does.
        getCitta.setText( Global.getSingleton().getLocationFromAddress(getCitta.getText().toString()));
    }
    /**
     * Sends the city and Global.Lat/Lon with the user ids to update_city.php on a background
     * thread. The response is ignored and any exception is swallowed, so the screen closes
     * whatever the outcome.
     */
    private void update_Citta(final String Citta)
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    JSONParser jParser = new JSONParser();

                    String url = Global.Http_Address+"update_city.php";

                    params.add(new BasicNameValuePair("id_rif", String.valueOf(Global.Id_Utente_Rif)));
                    params.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente)));
                    params.add(new BasicNameValuePair("citta", Citta));
                    // String.format uses the default locale, which may write a decimal comma, and
                    // the replace turns it into a dot. For example, 45.4642 becomes "45,464200"
                    // and then "45.464200".
                    params.add(new BasicNameValuePair("latitude", String.format("%.6f", Global.Lat).replace(",", ".")));
                    params.add(new BasicNameValuePair("longitude", String.format("%.6f", Global.Lon).replace(",", ".")));

                    jParser.makeHttpRequest(url, "POST", params);
                }
                catch(Exception e){}
            }
        };

       AsyncTask.execute(runnable);
    }
    /**
     * Uses the same keys that openFilter reads. commit writes synchronously, so the values are
     * stored before the login screen starts and this one finishes. The coordinates are stored as
     * floats, so the doubles lose some precision.
     */
    public void closeFilter(View view){
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("MinEta",MinEta);
        editor.putInt("MaxEta",MaxEta);
        editor.putInt("Range", RangeMax);
        editor.putString("Citta", getCitta.getText().toString());
        editor.putFloat("Latitudine", (float) Global.Lat);
        editor.putFloat("Longitudine", (float) Global.Lon);
        editor.putString("Sesso", Sesso);
        editor.commit();

        // Reads the same field text that was just saved, so the server and the preferences get the
        // same string.
        update_Citta(getCitta.getText().toString());
        Intent intent = new Intent(this,login.class);
        // With CLEAR_TOP, an existing login screen is brought back and the screens above it are
        // removed, instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Each of the three sex handlers sets Sesso, gives the chosen button the filled circle and
     * gives the other two the bordered one.
     */
    public void Maschio(View view) {
    Sesso="M";
        btn_femmina.setBackgroundResource(R.drawable.circle_button_borded);
        btn_femmina.setTextColor(Color.parseColor("#FFBCBCBC")) ;
        btn_maschio.setBackgroundResource(R.drawable.circle_button);
        btn_maschio.setTextColor(Color.parseColor("#ffffffff")) ;
        btn_entrambi.setBackgroundResource(R.drawable.circle_button_borded);
        btn_entrambi.setTextColor(Color.parseColor("#FFBCBCBC")) ;
    }

    public void Femmina(View view) {
        Sesso="F";
        btn_maschio.setBackgroundResource(R.drawable.circle_button_borded);
        btn_maschio.setTextColor(Color.parseColor("#FFBCBCBC")) ;
        btn_femmina.setBackgroundResource(R.drawable.circle_button);
        btn_femmina.setTextColor(Color.parseColor("#ffffffff")) ;
        btn_entrambi.setBackgroundResource(R.drawable.circle_button_borded);
        btn_entrambi.setTextColor(Color.parseColor("#FFBCBCBC")) ;
    }

    public void Entrambi(View view) {
        Sesso="FM";
        btn_maschio.setBackgroundResource(R.drawable.circle_button_borded);
        btn_maschio.setTextColor(Color.parseColor("#FFBCBCBC")) ;
        btn_femmina.setBackgroundResource(R.drawable.circle_button_borded);
        btn_femmina.setTextColor(Color.parseColor("#FFBCBCBC")) ;
        btn_entrambi.setBackgroundResource(R.drawable.circle_button);
        btn_entrambi.setTextColor(Color.parseColor("#ffffffff")) ;
    }
    public void Location(View view){

        // Same permission test as in openFilter: either fine or coarse location is enough.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Global.getSingleton().Show_Message(this,"Permessi di localizzazione non concessi");
        }
        else {
            // Asks the helper for a fresh position before reading it. This relies on Init having
            // run in openFilter.
            locationManager.UpdateLocation ();
            double Lat = locationManager.getLatitude();
            double Lon = locationManager.getLongitude();
            Global.Lat = Lat;
            Global.Lon = Lon;
            String address=Global.getSingleton().getAddress();
            getCitta.setText(address);
        }

    }
    /**
     * Kept as a click handler; it discards the result of GetLocation.
     */
    public void old_Location(View view){
        GetLocation();
    }
    /**
     * Returns false only when neither location permission is held, after asking for fine location
     * with request code 1. Otherwise it returns true, even when no position was found or an error
     * showed the message.
     */
    private boolean GetLocation() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Passing true limits the choice to enabled providers.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            boolean finito=false;
            int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return false;
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, (LocationListener) this);

            Location location = locationManager.getLastKnownLocation(provider);

            // retry up to three times before giving up
            int i = 0;
            while (!finito) {
                try {
                    // getLastKnownLocation can return null, which makes these calls throw and
                    // sends control to the retry branch.
                    double Lat = location.getLatitude();
                    double Lon = location.getLongitude();

                    Global.Lat = Lat;
                    Global.Lon = Lon;
                    Global.getSingleton().WriteEdit(findViewById(R.id.txt_indirizzo), getAddress());
                    finito = true;
                } catch (Exception e) {
                    i++;
                    if (i > 3)
                        finito = true;
                    else {
                        // Waits one second between attempts, so giving up takes about three
                        // seconds.
                        Thread.sleep(1000);
                        location = locationManager.getLastKnownLocation(provider);
                    }
                }
            }
        }
        catch (Exception e) {
            Global.getSingleton().Show_Message(this,"Attivare i servizi di localizzazione:");
        }
        return true;
    }
    /**
     * Reverse-geocodes Global.Lat/Lon to the locality of the first match. If there is no match or
     * the lookup throws, myCity stays empty and the empty string goes through unaccent.
     */
    private String getAddress() {
        String myCity = "";
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(Global.Lat, Global.Lon, 1);
            myCity = addresses.get(0).getLocality();
        } catch (Exception e) {
        }
        return Global.getSingleton().unaccent(myCity);
    }

}
