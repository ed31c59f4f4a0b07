package com.prilarex;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main list screen: a grid of users fetched from get_users.php, filtered by age range, distance
 * and sex, plus a filter overlay that is added to and removed from parentLinearLayout on demand.
 */
public class menu_cliente extends AppCompatActivity implements LocationListener {
    ArrayList<HashMap<String, Object>> contentList;
    /**
     * Only REQUEST_READ_PHONE_STATE has a case in onRequestPermissionsResult; results under the
     * other codes are ignored there.
     */
    public static final int REQUEST_READ_PHONE_STATE = 0;
    public static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 2;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 3;
    public static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 4;

    public static final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 100;

    /**
     * Filter_Open is true exactly while rowView (the filter overlay) is attached to
     * parentLinearLayout.
     */
    boolean Menu_Open;
    boolean Filter_Open;
    Animation moveMenu;
    View rowView;
    private RelativeLayout parentLinearLayout;
    public myLocationManager locationManager;
    JSONParser jParser = new JSONParser();
    int screenHeight;
    int screenWidth;
    private Dialog progressDialog;
    private GridViewWithHeaderAndFooter simpleGrid;
    EditText getCitta;
    /**
     * MinEta, MaxEta and RangeMax mirror the "settings" keys MinEta, MaxEta and Range and are sent
     * to get_users.php by RemoteDataTask.
     */
    int MinEta;
    int MaxEta;
    int RangeMax;
    /**
     * One of "M", "F" or "FM"; it is stored under the "Sesso" key and sent as the "sesso"
     * parameter.
     */
    String Sesso;
    Button btn_maschio;
    Button btn_femmina;
    Button btn_entrambi;
    private Timer badgeRenew;
    private Timer pushTimer;
    private Unregistrar unregistrar;

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be scheduled again, so the field is nulled to let show_badge
        // create a new one.
        if (badgeRenew != null) {
            badgeRenew.cancel();
            badgeRenew = null;
        }
        // onStart starts the message timer again
        pushTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location updates of the filter and of GetLocation run until the screen is gone.
        if (locationManager != null) locationManager.Stop();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    /**
     * Polls Global.UnreadMsg once a second, starting immediately; a second call while the timer is
     * running does nothing.
     */
    private void show_badge(final TextView badge) {
        if (badgeRenew == null) {
            badgeRenew = new Timer();
            badgeRenew.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    final Runnable r = new Runnable() {
                        public void run() {
                        Log.d("CHAT", "menu_cliente");
                        try {
                            // The timer and AsyncTask threads may not touch views, so the badge is
                            // updated on the UI thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Zero hides the badge; any other count is shown, e.g. 3 shows
                                    // "3".
                                    if (Global.UnreadMsg == 0) {
                                        badge.setText("0");
                                        badge.setVisibility(View.INVISIBLE);
                                   } else {
                                        badge.setText(String.format("%d", Global.UnreadMsg));
                                        badge.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                         } catch (final Exception ignored) {
                         }
                        }
                    };
                    AsyncTask.execute(r);
                }
            }, 0, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_READ_PHONE_STATE:
            {
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading index 0.
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    Get_UUID();
                }
            }
        }
    }

    /**
     * Builds "<deviceId>-<ANDROID_ID>" into Global.Uuid. If the ANDROID_ID lookup throws, the
     * value keeps the trailing "-"; if the device id lookup throws, Global.Uuid is the ANDROID_ID alone.
     */
    private void Get_UUID() {
        String UUID;
        try {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            UUID = telephonyManager.getDeviceId() + "-";
            try {
                UUID = UUID + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Global.Uuid = UUID;
        } catch (Exception e) {
            e.printStackTrace();
            Global.Uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    void Check_Permissions()
    {
        // One combined request; its results arrive under ASK_MULTIPLE_PERMISSION_REQUEST_CODE, so
        // granting phone state here does not trigger Get_UUID.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA
        }, ASK_MULTIPLE_PERMISSION_REQUEST_CODE);
    }

    void Check_Phone_State() {
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_PHONE_STATE
            }, REQUEST_READ_PHONE_STATE);
        } else {
            Get_UUID();
        }
        // Activity.checkSelfPermission exists only from API 23, hence the version guard around
        // each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},READ_STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},WRITE_STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},CAMERA_PERMISSION_REQUEST_CODE);
            }
        }
     }

    /**
     * Toggles the filter overlay: the first call builds and shows it, a call while it is open
     * saves and closes it.
     */
    public void openFilter(View view){
        if (!Filter_Open) {
            // Init is attempted only when the location manager is first created; if location
            // permission is missing then, later opens do not retry because the field is already
            // set.
            if (locationManager==null) {
                locationManager = new myLocationManager();
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    Global.getSingleton().Show_Message(this, "Permessi di localizzazione non concessi");
                } else {
                    locationManager.Init(this);
                }
            }

            // Values are reloaded each time, so edits dropped by removeFilter do not survive;
            // defaults are 18 to 60 years and 5 Km.
            SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            MinEta = preferences.getInt("MinEta", 18);
            MaxEta = preferences.getInt("MaxEta", 60);
            RangeMax = preferences.getInt("Range", 5);
            Sesso = preferences.getString("Sesso","M");

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // -1 is RelativeLayout.TRUE, i.e. the rule is switched on.
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            rowView = inflater.inflate(R.layout.filtri, null);
            rowView.setFocusable(true);
            // The overlay must be attached before the activity-level findViewById calls below,
            // otherwise they cannot find its child views.
            parentLinearLayout.addView(rowView, p);

            // Keeps the overlay drawn above the grid.
            rowView.bringToFront();
            rowView.invalidate();
            rowView.requestLayout();

            String DistValue = String.format("%d Km", RangeMax);
            Global.getSingleton().Show(findViewById(R.id.txt_range), DistValue);
            CrystalRangeSeekbar rangeSeekbar = findViewById(R.id.rangeSeekbar1);
            rangeSeekbar.setMinStartValue(MinEta);
            rangeSeekbar.setMaxStartValue(MaxEta);
            // The start values set above only take effect after apply().
            rangeSeekbar.apply();
            rangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
                @Override
                public void valueChanged(Number minValue, Number maxValue) {
                    // Goes through the text form, so the values must print as whole numbers.
                    MinEta = Integer.valueOf(String.valueOf(minValue));
                    MaxEta = Integer.valueOf(String.valueOf(maxValue));
                    String values = String.format("%s - %s",String.valueOf(minValue),String.valueOf(maxValue));
                    Global.getSingleton().Show((TextView) rowView.findViewById(R.id.txt_eta), values);
                }
            });
            SeekBar seekbar = findViewById(R.id.distSeekbar1);
            seekbar.setProgress(RangeMax);
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress is taken directly as kilometres, e.g. 5 shows "5 Km".
                    RangeMax = progress;
                    String DistValue = String.format("%d Km", RangeMax);
                    Global.getSingleton().Show(findViewById(R.id.txt_range), DistValue);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons must be assigned before Femmina, Maschio or Entrambi run, since each of
            // them restyles all three; any Sesso other than F, M or FM leaves the layout styling
            // as is.
            btn_maschio = findViewById(R.id.btn_maschio);
            btn_femmina = findViewById(R.id.btn_femmina);
            btn_entrambi= findViewById(R.id.btn_entrambi);
            if (Sesso.equals("F")) { Femmina(null); }
            if (Sesso.equals("M")) { Maschio(null); }
            if (Sesso.equals("FM")) { Entrambi(null); }
            getCitta = findViewById(R.id.txt_indirizzo);
            getCitta.setText(preferences.getString("Citta",""));
            getCitta.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only to ACTION_DOWN makes one Enter press resolve the address once,
                    // and returning true consumes the key.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        getCitta.setText(Global.getSingleton().getLocationFromAddress(getCitta.getText().toString()));
                        return true;
                    }
                    return false;
                }
            });
            getCitta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        // Layout params margins are in pixels.
                        p.topMargin = 0;
                    } else {
                        p.topMargin = 350;
                    }
                }
            });
            unregistrar = KeyboardVisibilityEvent.registerEventListener(
                    this,
                    new KeyboardVisibilityEventListener() {
                        @Override
                        public void onVisibilityChanged(boolean isOpen) {
                            // Closing the keyboard resolves the typed address, as pressing Enter
                            // does.
                            if (!isOpen) {
                                getCitta.setText(Global.getSingleton().getLocationFromAddress(getCitta.getText().toString()));
                            }
                        }
                    });
            // Resolves the stored city once on opening as well.
            getCitta.setText(Global.getSingleton().getLocationFromAddress(getCitta.getText().toString()));
            Filter_Open=true;
        } else {
            closeFilter(null);
        }
    }

    /**
     * Sends the city and Global.Lat and Global.Lon in the background; errors and the response are
     * ignored.
     */
    private void update_Citta(final String Citta) {
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    JSONParser jParser = new JSONParser();
                    String url = Global.Http_Address + "update_city.php";
                    params.add(new BasicNameValuePair("id_rif", String.valueOf(Global.Id_Utente_Rif)));
                    params.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente)));
                    params.add(new BasicNameValuePair("citta", Citta));
                    // %.6f follows the default locale, which may use a decimal comma, so it is
                    // swapped for a dot: 45,123456 becomes 45.123456.
                    params.add(new BasicNameValuePair("latitude", String.format("%.6f", Global.Lat).replace(",", ".")));
                    params.add(new BasicNameValuePair("longitude", String.format("%.6f", Global.Lon).replace(",", ".")));
                    jParser.makeHttpRequest(url, "POST", params);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Closes the overlay without saving or reloading the list.
     */
    public void removeFilter(View view) {
        if (Filter_Open) {
            unregistrar.unregister();
            parentLinearLayout.removeView(rowView);
            Filter_Open = false;
        }
    }

    public void closeFilter(View view){
        if (Filter_Open) {
            update_Citta(getCitta.getText().toString());
            // commit() writes synchronously, so the values are on disk before the list is
            // reloaded.
            SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("MinEta", MinEta);
            editor.putInt("MaxEta", MaxEta);
            editor.putInt("Range", RangeMax);
            editor.putString("Citta",getCitta.getText().toString());
            // Stored as float, so only about 7 significant digits are kept, e.g. 45.1234567 is
            // read back as roughly 45.12346.
            editor.putFloat("Latitudine",(float) Global.Lat);
            editor.putFloat("Longitudine",(float) Global.Lon);
            editor.putString("Sesso",Sesso);
            editor.commit();
            unregistrar.unregister();
            parentLinearLayout.removeView(rowView);
            Filter_Open = false;
            new RemoteDataTask().execute();
        }
        // Called with null from openFilter, in which case the keyboard is left as is.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setGridViewHeaderAndFooter() {
        //inflating the Header and Footer
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The same layout is inflated twice because one View cannot be both header and footer.
        View header = layoutInflater.inflate(R.layout.header_gridview,
                null, false);
        View footer = layoutInflater.inflate(R.layout.header_gridview,
                null, false);
        simpleGrid.addHeaderView(header);
        simpleGrid.addFooterView(footer, null, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_cliente);

        // The phone state grant from this request is not seen by onRequestPermissionsResult, so
        // Get_UUID below succeeds only if the permission was already granted.
        Check_Permissions();

        final TextView badge = (TextView) this.findViewById(R.id.badge);
        show_badge(badge);

        parentLinearLayout = (RelativeLayout) findViewById(R.id.parentLinearLayout);
        Menu_Open = false;

        // Filter values must be loaded before RemoteDataTask runs, as it reads these fields; Sesso
        // must be set before openFilter compares it.
        SharedPreferences preferences=getSharedPreferences("settings", Context.MODE_PRIVATE);
        MinEta = preferences.getInt("MinEta", 18);
        MaxEta = preferences.getInt("MaxEta", 60);
        RangeMax = preferences.getInt("Range", 5);
        Sesso = preferences.getString("Sesso","M");

        // ImageLoader must be initialised before any of its use.
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        // Runs before RemoteRegisterDeviceTask, which sends Global.Uuid as "deviceuid".
        Get_UUID();

        new RemoteRegisterDeviceTask().execute();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        simpleGrid = (GridViewWithHeaderAndFooter) findViewById(R.id.simpleGridView); // init GridView
        simpleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes contentList directly, so positions 0 and 1 are the two
                // placeholder entries with ID "0".
                HashMap<String, Object> ilItem = contentList.get(position);
                Intent i = new Intent(getApplicationContext(), user_profile.class);
                i.putExtra("id", ilItem.get("ID").toString());
                startActivity(i);
            }
        });

        // Header and footer are added here, before RemoteDataTask sets the adapter; the grid
        // library accepts them only before setAdapter.
        setGridViewHeaderAndFooter();

        new RemoteDataTask().execute();
        Global.PushTask = true;

        if (Global.First) {
            Global.First = false;
         }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the app: it relaunches this activity with CLEAR_TOP and finishes the
        // current instance.
        Intent intent = new Intent(this, menu_cliente.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Once a second, looks for a pending message in the "auth" preferences and shows it only
        // while Global.PushTask is true, which onPause clears and onCreate and onRestart set.
        pushTimer = new Timer();
        TimerTask myTask = new TimerTask() {
            @Override
            public void run() {
                if (Global.PushTask) {
                    SharedPreferences sharedPrefs = getSharedPreferences("auth", Context.MODE_PRIVATE);
                    final String Messaggio = sharedPrefs.getString("message", "");
                    if (Messaggio.length()>0) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The message is captured before the stored value is cleared, so clearing
                        // does not affect the delayed launch.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent dialogIntent = new Intent(menu_cliente.this, show_message.class);
                                dialogIntent.putExtra("message",Messaggio);
                                // NEW_TASK is needed because the launch may run after this
                                // activity has gone to the background.
                                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(dialogIntent);
                            }
                        }, 1000);
                        // Clearing the stored message right away makes each message show only
                        // once.
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("message", "");
                        editor.commit();
                    }
                }
            }
        };
        pushTimer.scheduleAtFixedRate(myTask, 0, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        Global.PushTask = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        show_badge((TextView) findViewById(R.id.badge));
        Global.PushTask = true;
        // A registered user with no Id_Utente ends this screen.
        if ((Global.Id_Utente==0) && (Global.Registered)) {
            finish();
        }
    }

    public void Profilo(View view)
    {
        // Registered users open the profile and this screen is finished; others are sent to
        // registration and this screen stays.
        if (Global.Registered) {
            Intent i = new Intent(this, profilo.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            startActivity(new Intent(getApplicationContext(), registra.class));
        }
    }

    public void Pagamento(View view)
    {
        startActivity(new Intent(getApplicationContext(), pagamento.class));
    }

    public void Lista_Chat(View view)
    {
        if (Global.Registered) {
            Intent i = new Intent(this, lista_chat.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            Global.getSingleton().Show_Message(this, "Effettuate la registrazione per accedere alle funzionalità complete");
        }
    }

    /**
     * Precondition: openFilter has already run, since locationManager and getCitta are set there.
     */
    public void Location(View view) {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            Global.getSingleton().Show_Message(this, "Permessi di localizzazione non concessi");
        } else {
            locationManager.UpdateLocation();
            double lat = locationManager.getLatitude();
            double lon = locationManager.getLongitude();
            Global.Lat = lat;
            Global.Lon = lon;
            String address = Global.getSingleton().getAddress();
            getCitta.setText(address);
        }
    }

    public void old_Location(View view) {
        GetLocation();
        moveMenu = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up);
        rowView.startAnimation(moveMenu);
        parentLinearLayout.removeView(rowView);
        Filter_Open = false;
        new RemoteDataTask().execute();
    }

    public void Options(View view) {
        Intent i = new Intent(this, options.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Returns false only when permission had to be requested; any other outcome, including a
     * failure, returns true.
     */
    private boolean GetLocation() {
    try {
        LocationManager lManager= (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String bestProvider = lManager.getBestProvider(new Criteria(), true);
        int accessFinePermission= ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION);

        if(accessFinePermission != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 1);
            return false;
         }
         // Registers this activity for GPS updates with no time or distance threshold, so
         // onLocationChanged keeps overwriting Global.Lat and Global.Lon.
         lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,this);
         Location location = lManager.getLastKnownLocation(bestProvider);
            int nbItem = 0;
            do {
                try {
                    Global.Lat = location.getLatitude();
                    Global.Lon = location.getLongitude();
                    break;
                } catch (Exception e) {
                    nbItem++;
                    if (nbItem > 3) {
                        break;
                    } else {
                        Thread.sleep(1000);
                        location = lManager.getLastKnownLocation(bestProvider);
                    }
                }
            } while (true);
        }
        catch (Exception e)
        {
            Global.getSingleton().Show_Message(this,"Attivare i servizi di localizzazione:");
            return true;
         }
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        Global.Lat = location.getLatitude();
        Global.Lon = location.getLongitude();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("Latitude","disable");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("Latitude","enable");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("Latitude","status");
    }

    /**
     * Each of these three buttons stores its Sesso code and fills the chosen button while the
     * other two get the bordered grey style; they need the filter overlay open so the buttons are
     * assigned.
     */
    public void Maschio(View view) {
        Sesso = "M";
        btn_femmina.setBackgroundResource(R.drawable.circle_button_borded);
        btn_femmina.setTextColor(Color.parseColor("#ffbcbcbc"));
        btn_maschio.setBackgroundResource(R.drawable.circle_button);
        btn_maschio.setTextColor(Color.parseColor("#ffffffff"));
        btn_entrambi.setBackgroundResource(R.drawable.circle_button_borded);
        btn_entrambi.setTextColor(Color.parseColor("#ffbcbcbc"));
    }

    public void Femmina(View view) {
        Sesso = "F";
        btn_maschio.setBackgroundResource(R.drawable.circle_button_borded);
        btn_maschio.setTextColor(Color.parseColor("#ffbcbcbc"));
        btn_femmina.setBackgroundResource(R.drawable.circle_button);
        btn_femmina.setTextColor(Color.parseColor("#ffffffff"));
        btn_entrambi.setBackgroundResource(R.drawable.circle_button_borded);
        btn_entrambi.setTextColor(Color.parseColor("#ffbcbcbc"));
    }

    public void Entrambi(View view) {
     Sesso = "FM";
        btn_maschio.setBackgroundResource(R.drawable.circle_button_borded);
        btn_maschio.setTextColor(Color.parseColor("#ffbcbcbc"));
        btn_femmina.setBackgroundResource(R.drawable.circle_button_borded);
        btn_femmina.setTextColor(Color.parseColor("#ffbcbcbc"));
        btn_entrambi.setBackgroundResource(R.drawable.circle_button);
        btn_entrambi.setTextColor(Color.parseColor("#ffffffff"));
    }

    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {
        boolean EmptyList;

        @Override
        protected Void doInBackground(Void... params) {
            EmptyList = true;
            // A fresh list is built on each run; the two placeholder rows always come first,
            // before any fetched users.
            contentList = new ArrayList<>();

            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("ID", "0");
            hashMap.put("FOTO", "");
            hashMap.put("NOME", "");
            contentList.add(hashMap);
            HashMap<String, Object> hashMap1 = new HashMap<>();
            hashMap1.put("ID", "0");
            hashMap1.put("FOTO", "");
            hashMap1.put("NOME", "");
            contentList.add(hashMap1);

            JSONObject json = new JSONObject();
            List<NameValuePair> params2 = new ArrayList<NameValuePair>();
            String url = Global.Http_Address + "get_users.php";
            params2.add(new BasicNameValuePair("lat", String.valueOf(Global.Lat)));
            params2.add(new BasicNameValuePair("lon", String.valueOf(Global.Lon)));
            params2.add(new BasicNameValuePair("range", String.valueOf(RangeMax)));
            params2.add(new BasicNameValuePair("min", String.valueOf(MinEta)));
            params2.add(new BasicNameValuePair("max", String.valueOf(MaxEta)));
            params2.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente_Rif)));
            params2.add(new BasicNameValuePair("sesso", Sesso));
            // If the request fails or returns no JSON, the exceptions below are caught and only
            // the placeholders remain; a failure midway keeps the users already added.
            json = jParser.makeHttpRequest(url, "POST", params2);
            try {
                String jSuccess = json.getString("success").toString();
                // Only a success value of "1" adds users.
                if (jSuccess.contentEquals("1")) {
                    EmptyList = false;
                    JSONArray jUsers = json.getJSONArray("items");
                    for (int i = 0; i < jUsers.length(); i++) {
                        JSONObject user = jUsers.getJSONObject(i);
                        final HashMap<String, Object> map = new HashMap<>();
                        map.put("ID", user.getString("id"));
                        map.put("FOTO", user.getString("foto"));
                        // The label is the decrypted name and the age, e.g. "<name>, 30".
                        map.put("NOME", String.format("%s, %s", Global.getSingleton().Decrypt(user.getString("nome")), user.getString("age")));
                        contentList.add(map);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown here on the UI thread and dismissed in onPostExecute.
            progressDialog = ProgressDialog.show(menu_cliente.this, "", "Un attimo di pazienza....", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void args) {
            progressDialog.dismiss();
            try {
                simpleGrid.setFocusable(false);
                // Each column is half the screen width, e.g. 1080 px gives 540 px.
                int halfWidth = screenWidth / 2;
                simpleGrid.setColumnWidth(halfWidth);
                // The width is read back from the grid so the adapter gets the value the grid
                // actually uses.
                int columnWidth = simpleGrid.getColumnWidth();
                UserAdapter userAdapter = new UserAdapter(menu_cliente.this, contentList, columnWidth);
                simpleGrid.setAdapter(userAdapter);
                userAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Registers the device, its push token from the "auth" preferences (empty if absent) and the
     * user with registerDevice.php; the response is not acted on.
     */
    private class RemoteRegisterDeviceTask extends AsyncTask<Void, Void, Void> {
        JSONParser jParser = new JSONParser();

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            List<NameValuePair> params2 = new ArrayList<NameValuePair>();
            // The app version is reported as the fixed value "18".
            Global.version = String.valueOf(18);
            String DeviceName = android.os.Build.BRAND + " " + android.os.Build.MODEL;
            String DeviceVersion = android.os.Build.VERSION.RELEASE;
            SharedPreferences sharedPrefs = getSharedPreferences("auth", Context.MODE_PRIVATE);
            final String DeviceToken = sharedPrefs.getString("token", "");
            String url = Global.Http_Address + "registerDevice.php";
            params2.add(new BasicNameValuePair("devicename", DeviceName));
            params2.add(new BasicNameValuePair("devicetoken", DeviceToken));
            params2.add(new BasicNameValuePair("devicemodel", "ANDROID"));
            params2.add(new BasicNameValuePair("deviceuid", Global.Uuid));
            params2.add(new BasicNameValuePair("appversion", Global.version));
            params2.add(new BasicNameValuePair("deviceversion", DeviceVersion));
            params2.add(new BasicNameValuePair("id_utente", Integer.toString(Global.Id_Utente_Rif)));
            params2.add(new BasicNameValuePair("type", Integer.toString(Global.Stato_Utente)));
            json = jParser.makeHttpRequest(url, "GET", params2);
            // check for success tag
            if (json != null) {
                try {
                    json.getString("success").toString().equalsIgnoreCase("1");
                } catch (Exception ex) {
                }
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void args) {
        }
    }

    public void Ricerca(View view) {
        Intent i = new Intent(this, ricerca.class);
        startActivity(i);
     }
}
