/*
 * Shows another user's profile, chosen by the "id" intent extra, with a swipeable photo gallery
 * and actions for chat, heart, block and report. onCreate sets up touch and scroll handling and
 * then starts three independent flows: RemoteDataTask loads the profile fields and, when it
 * finishes, starts RemoteGalleryDataTask, which fills menuList, shows the first photo, starts
 * RemoteGetUSerLock and builds the dot indicator; getMatch loads the heart state; show_badge
 * refreshes the unread badge once a second. The fields Lock, Heart, MenuIndex and menuList carry
 * state between these steps: Chat reads Lock, setMatch reads Heart, and the swipe handlers move
 * MenuIndex through menuList before calling ShowMenu. Every task that shows a progress dialog
 * stores it in the shared progressDialog field and dismisses it in its own onPostExecute.
 */
package com.prilarex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class user_profile extends AppCompatActivity implements UserInterface, SwipeRefreshLayout.OnRefreshListener{
    /**
     * One parser instance is shared by every request in this activity; all calls to it run off the
     * UI thread, from AsyncTask.doInBackground or AsyncTask.execute runnables.
     */
    JSONParser jParser = new JSONParser();

    /**
     * Holds whichever dialog was shown last; each task's onPreExecute overwrites it and that
     * task's onPostExecute dismisses it.
     */
    private Dialog progressDialog;
    /**
     * Filled from the get_user response (from its last item when there are several); Foto is the
     * gallery fallback and Nome and Foto are passed to the chat screen.
     */
    private String Nome, Foto, SessoUtente;
    /**
     * Index into menuList of the photo on screen; the swipe handlers wrap it so it stays between 0
     * and size-1.
     */
    private int MenuIndex;
    private RelativeLayout parentLinearLayout;
    View rowView;
    int screenHeight,screenWidth;
    /**
     * Horizontal distance of the current swipe; 0 means the gesture started by the last
     * ACTION_DOWN has not yet been evaluated.
     */
    private float  Direction;
    ImageView imgSfondo;
    ArrayList<HashMap<String, Object>> contentList;
    /**
     * Gallery entries: each map has "foto" (URL string), "downloaded" ("0" or "1") and, once
     * loaded, "image" holding the Bitmap.
     */
    ArrayList<HashMap<String, Object>> menuList;
    /**
     * Non-null while the badge refresh timer runs; onStop cancels it and sets it back to null so
     * show_badge can start a new one.
     */
    private Timer badgeRenew;
    boolean Menu_Open,Filter_Open;
    Animation moveMenu;
    /**
     * Lock is set from get_blacklist and toggled by RemoteSetUSerLock; Heart is set from get_heart
     * and toggled by setMatch. Both are written on background threads.
     */
    boolean Lock,Heart;
    /**
     * Target profile id as a string, sent as a parameter in every request.
     */
    String Id_User;
    /**
     * Returned by the scroll view's touch listener: while true that listener consumes the scroll
     * view's touch events, so the ScrollView does not scroll. The photo's ACTION_DOWN sets it true
     * and swipe evaluation or ShowMenu sets it back to false.
     */
    private boolean scrollable;
    private SwipeRefreshLayout swipeLayout;

    @Override
    public void onRefresh() {
        // Pull-to-refresh does not reload anything: it stops the spinner and closes the activity.
        swipeLayout.setRefreshing(false);
        Back(null);
    }

    /**
     * One dot button per gallery entry, created in createDotIndicator; entries stay null until
     * then.
     */
    private Button [] bt;


    @SuppressLint("ClickableViewAccessibility")
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        // Nine slots; createDotIndicator fills index i for each menuList entry i.
        bt = new Button[9];
        scrollable=false;
        parentLinearLayout = findViewById(R.id.parentLinearLayout);
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        final CustomScrollView scrollView = findViewById(R.id.scrollView);
        // Returning true consumes the event and blocks scrolling, so a horizontal swipe on the
        // photo does not also move the page.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return scrollable;
            }
        });
            // Offsets are tied to the initial offset of 250: scrolling above offset 50 closes the
            // screen, and any release with the offset under 250 snaps back. Example: drag up to
            // 120 and lift, so release is true and 300 ms later the view returns to 250; drag to
            // 40 and the activity finishes.
            scrollView.setOnScrollViewListener(new CustomScrollView.OnScrollViewListener() {

                // Starts false. At exactly t == 250 neither assignment below runs, so it keeps its
                // previous value.
                boolean release;
                @Override
                public void onScrollChanged(CustomScrollView v, int l, int t, int oldl, int oldt) {
                    Log.d("SCROLL",String.valueOf(t));
                    Log.d("SCROLL",String.valueOf(oldt));
                    if(t<50) Back(null);
                    if(t>250) release=false;
                    if(t<250) release=true;
                }

                @Override
                public void touchUp() {
                    // The 300 ms delay lets the touch and fling finish before the snap back to
                    // 250.
                    if(release)
                        scrollView.postDelayed(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, 250);
                            }
                        }, 300L);
                }

                @Override
                public void scrollUp() {
                }

                @Override
                public void scrollDown() {

                }

                @Override
                public void  touchDown(){

                }

            });
        // Posted so it runs after the first layout, when the content is tall enough to scroll to
        // 250; the strip above 250 is the pull zone used by the listener above.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, 250);
            }
        });




        Menu_Open=false;

        // Parsed with Integer.valueOf further down, so a missing or non-numeric extra throws
        // during onCreate.
        Id_User=getIntent().getStringExtra("id");

        RelativeLayout swipe = (RelativeLayout) findViewById(R.id.swipe);
        // Hidden until the gallery task knows there are at least two photos.
        swipe.setVisibility(View.INVISIBLE);

        MenuIndex=0;

        menuList = new ArrayList<HashMap<String, Object>>();

        imgSfondo=(ImageView) findViewById(R.id.imgView);
        // Detects one horizontal swipe per gesture on the photo; Direction is fixed by the first
        // MOVE or UP event after ACTION_DOWN.
        imgSfondo.setOnTouchListener(new View.OnTouchListener() {
            int downX, downY, upX, upY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Resetting Direction to 0 allows exactly one evaluation for this new
                        // gesture; scrollable true keeps the scroll view still meanwhile.
                        Direction=0;
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        scrollable=true;
                        Log.d("SCROLL","Scrollabe true");
                        return true;
                    }
                    // UP and MOVE both break out of the switch and reach the evaluation below.
                    case MotionEvent.ACTION_UP:
                        break;

                    case MotionEvent.ACTION_MOVE: {
                        Log.d("SCROLL","Action Scroll");
                        break;
                    }
                    default:
                        // Other actions, such as cancel, are consumed without evaluating the
                        // swipe.
                        return true;
                }

                // Both release and move evaluate the horizontal swipe
                upX = (int) event.getX();
                upY = (int) event.getY();

                // Only the first evaluated event counts. Example: down at x=300, first move at
                // x=290 gives Direction -10, so Decrease_Menu runs once and later moves in the
                // same gesture are ignored. A delta of -1, 0 or 1 changes nothing, and a delta of
                // exactly 0 leaves Direction at 0 so the next event tries again.
                if(Direction==0)
                {
                    Direction = upX - downX;
                    // Scrolling is allowed again as soon as the swipe has been evaluated, even if
                    // the finger is still down.
                    scrollable=false;
                    Log.d("SCROLL","Scrollabe false");
                    // A leftward drag (negative delta) calls Decrease_Menu, which moves forward in
                    // menuList; a rightward drag calls Increase_Menu, which moves backward.
                    if(Direction<-1)
                    {
                        Decrease_Menu(null);
                    }
                    if(Direction>1)
                    {
                        Increase_Menu(null);
                    }
                }

                return true;
            }
        });

            // When viewing one's own profile, the toolbar and lock bar are hidden.
            int id = Integer.valueOf(Id_User).intValue();
            if (id == Global.Id_Utente_Rif)
            {
                LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolBar);
                LinearLayout lockbar = (LinearLayout) findViewById(R.id.lockBar);
                toolbar.setVisibility(View.INVISIBLE);
                lockbar.setVisibility(View.INVISIBLE);
            }

        // The profile request, the heart lookup and the badge timer all start here and run
        // independently of each other.
        new RemoteDataTask().execute();
        getMatch();
        show_badge((TextView) findViewById(R.id.badge));
    }

   /**
    * The null check keeps more than one timer from running; onStop clears it so onRestart can
    * start a fresh Timer, because a cancelled Timer cannot be scheduled again.
    */
   private void show_badge(TextView badge) {
        if (badgeRenew == null) {
            badgeRenew = new Timer();
            // First run is immediate (delay 0), then every 1000 ms. Each tick goes through a
            // background executor only to post the view update back to the UI thread.
            badgeRenew.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A count of 0 hides the badge; any other value is printed
                                        // in decimal and shown.
                                        if (Global.UnreadMsg == 0) {
                                            badge.setText("0");
                                            badge.setVisibility(View.INVISIBLE);
                                        } else {
                                            badge.setText(String.format("%d", Global.UnreadMsg));
                                            badge.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                //Do nothing
                            }
                        }
                    });
                }
            }, 0, 1000);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the timer here keeps it from updating the badge while the screen is not
        // visible.
        if (badgeRenew!=null)
       {
           badgeRenew.cancel();
           badgeRenew=null;
       }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        show_badge((TextView) findViewById(R.id.badge));
    }

    /**
     * Closes the screen. The View parameter lets it act as a click handler; internal callers pass
     * null.
     */
    public void Back(View view)
        {
            finish();
        }

    /**
     * Loads the profile with get_user.php. On success "1", doInBackground builds one map per item,
     * so map ends up holding the last item. If the request fails or success is not "1", map stays
     * null, the exception in onPostExecute is swallowed, and no field is shown and the gallery
     * task never starts.
     */
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {
        HashMap<String, Object> map;
        boolean EmptyList;

        @Override
        protected Void doInBackground(Void... params) {
            EmptyList=true;
            contentList = new ArrayList<HashMap<String, Object>>();
            // Retrieve JSON Objects from the given URL address

            JSONObject json = new JSONObject();
            List<NameValuePair> params1 = new ArrayList<NameValuePair>();

            // Sends the target id, the viewer's stored coordinates and the viewer's own id, which
            // the server uses for the DISTANZA value.
            String url = Global.Http_Address+"get_user.php";
            // Filters--------------------------------------------------------
            params1.add(new BasicNameValuePair("id_rif", Id_User));
            params1.add(new BasicNameValuePair("lat", String.valueOf(Global.Lat)));
            params1.add(new BasicNameValuePair("lon", String.valueOf(Global.Lon)));
            params1.add(new BasicNameValuePair("user_id_rif", String.valueOf(Global.Id_Utente_Rif)));
            //--------------------------------------------------------------------
            json = jParser.makeHttpRequest(url, "POST", params1);
            try {
                // Only the exact string "1" counts as success; a missing key throws and is caught
                // below, leaving map null.
                if (json.getString("success").toString().contentEquals("1"))
                {
                    EmptyList = false;
                    // Locate the NodeList name
                    JSONArray items = json.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        map = new HashMap<String, Object>();
                        map.put("ID", item.getString("id"));
                        map.put("FOTO", item.getString("foto"));
                        // NOME and PROFESSIONE go through Global's Decrypt; every other field is
                        // stored as received.
                        map.put("NOME", Global.getSingleton().Decrypt(item.getString("nome")));
                        map.put("PROFESSIONE", Global.getSingleton().Decrypt(item.getString("professione")));
                        map.put("ETA", item.getString("age"));
                        map.put("INFO", item.getString("info"));
                        map.put("PESO", item.getString("peso"));
                        map.put("ALTEZZA", item.getString("altezza"));
                        map.put("SESSO", item.getString("sesso"));
                        map.put("DISTANZA", item.getString("distanza"));
                        map.put("CODE", item.getString("code"));

                        // Copied into fields because Chat and the gallery fallback need them after
                        // this task ends.
                        Foto=item.getString("foto");
                        Nome=Global.getSingleton().Decrypt(item.getString("nome"));
                        SessoUtente=item.getString("sesso");


                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Non-cancelable progress dialog (the last argument is indeterminate), shown on the UI
            // thread before the request starts.
            progressDialog = ProgressDialog.show(user_profile.this,
                    "", "Un attimo di pazienza....", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            try
            {
                // Name first, then age, joined by a comma and a space.
                String AgeAndName =  String.format("%s, %s", map.get("NOME").toString(), map.get("ETA").toString());

                Global.getSingleton().Show(findViewById(R.id.txt_nome),AgeAndName);
                Global.getSingleton().Show(findViewById(R.id.txt_prof),map.get("PROFESSIONE").toString());
                Global.getSingleton().Show(findViewById(R.id.txt_altezza),String.format("%s cm",map.get("ALTEZZA").toString()));
                Global.getSingleton().Show(findViewById(R.id.txt_peso),String.format("%s Kg",map.get("PESO").toString()));
                Global.getSingleton().Show(findViewById(R.id.txt_info),map.get("INFO").toString());
                // Any value other than "F" is shown as "M".
                if (map.get("SESSO").toString().equals("F"))
                    Global.getSingleton().Show(findViewById(R.id.txt_sesso),"F");
                else
                    Global.getSingleton().Show(findViewById(R.id.txt_sesso),"M");

                // The gallery starts only after the profile is shown, because its empty-gallery
                // fallback relies on Foto set by this task.
                new RemoteGalleryDataTask().execute();

                try {
                    // Formatted to one decimal with the default locale, for example "12.345" gives
                    // "12.3 km" (or "12,3 km" where comma is the decimal separator). A value that
                    // cannot be parsed leaves the field blank.
                    double distanza = Double.valueOf(map.get("DISTANZA").toString());
                    String Distanza=String.format("%.1f km", distanza);
                    Global.getSingleton().Show(findViewById(R.id.txt_distanza),Distanza);
                }
                catch (Exception e)
                {
                    Global.getSingleton().Show(findViewById(R.id.txt_distanza),"");
                }

                ImageView img_code = (ImageView) findViewById(R.id.img_code);
                // CODE "0" hides img_code; any other value shows it.
                if (map.get("CODE").toString().equals("0"))
                    img_code.setVisibility(View.INVISIBLE);
                else
                    img_code.setVisibility(View.VISIBLE);


            }
            catch (Exception e)
            {
            }

        }
    }

    /**
     * Gets the photo list with get_gallery.php and appends each item to menuList with "downloaded"
     * set to "0". Nothing clears menuList first, so entries only accumulate.
     */
    private class RemoteGalleryDataTask extends AsyncTask<Void, Void, Void> {
        boolean EmptyList;
        @Override
        protected Void doInBackground(Void... params) {
            EmptyList=true;
            // Retrieve JSON Objects from the given URL address

            JSONObject json = new JSONObject();
            List<NameValuePair> params1 = new ArrayList<NameValuePair>();

            String url = Global.Http_Address+"get_gallery.php";
            // Filters--------------------------------------------------------
            params1.add(new BasicNameValuePair("id", Id_User));
            //--------------------------------------------------------------------
            json = jParser.makeHttpRequest(url, "POST", params1);
            try {
                if (json.getString("success").toString().contentEquals("1")) {
                    EmptyList = false;
                    // Locate the NodeList name
                    JSONArray items = json.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        HashMap<String, Object> map = new HashMap<String, Object>();

                        map.put("foto", item.getString("foto"));
                        map.put("downloaded", "0");
                        // Only the URL is stored here; ShowMenu downloads each bitmap the first
                        // time its entry is shown.
                        menuList.add(map);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(user_profile.this,
                    "", "Caricamento gallery in corso...", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(Void result) {

            progressDialog.dismiss();

            // With no gallery photos, the profile picture becomes the single entry, so ShowMenu
            // has something to display and MenuIndex 0 stays valid.
            if (menuList.size()==0)
            {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("foto", Foto);
                map.put("downloaded", "0");
                menuList.add(map);
            }
            // Reset so the first entry is shown. ShowMenu runs before createDotIndicator, so its
            // showDot call sees only null buttons and changes nothing.
            MenuIndex=0;
            ShowMenu();
            RelativeLayout swipe = (RelativeLayout) findViewById(R.id.swipe);
            // The swipe hint is useful only with two or more photos.
            if (menuList.size()<2) swipe.setVisibility(View.INVISIBLE);
            else
            swipe.setVisibility(View.VISIBLE);


            // Lock state is fetched only now, so Chat pressed before this finishes sees Lock still
            // false. The dots are built after menuList reaches its final size.
            new RemoteGetUSerLock().execute();
            createDotIndicator();

        }
    }

    /**
     * Adds one 25×25-pixel button with 5-pixel side margins per entry to dotBase, then marks entry
     * 0 active.
     */
    private void createDotIndicator() {
        ImageView img_swipe = (ImageView) findViewById(R.id.img_swipe);
        img_swipe.setVisibility(View.INVISIBLE);


        LinearLayout dotsBase= (LinearLayout) findViewById(R.id.dotBase);
        for ( int i=0;i<menuList.size();i++)
        {
            bt[i]=new Button(this);
            bt[i].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) bt[i].getLayoutParams();
            // LayoutParams sizes are raw pixels, so the dots appear at different physical sizes on
            // different screen densities.
            par.height=25;
            par.width=25;
            par.setMargins(5,0,5,0);
            bt[i].setLayoutParams(par);
            bt[i].setBackgroundResource(R.drawable.non_active_dot);
            dotsBase.addView(bt[i]);
        }
        // The first dot is highlighted to match MenuIndex, which the gallery task has just reset
        // to 0.
        showDot(0);
    }

    /**
     * Clears every dot, then marks the one at pos. The null checks cover calls made before
     * createDotIndicator has filled bt.
     */
    private void showDot(int pos)
    {
        for ( int i=0;i<menuList.size();i++)
            if (bt[i] != null) bt[i].setBackgroundResource(R.drawable.non_active_dot);

        if (bt[pos] != null)
            bt[pos].setBackgroundResource(R.drawable.active_dot);
    }

    public void Menu(View view)
    {
    }

    public void closeMenu(View view)
    {

    }


    /**
     * Moves backward, wrapping from 0 to the last entry; with 3 photos, index 0 becomes 2.
     */
    public void Increase_Menu(View view)
    {
        MenuIndex--;
        if (MenuIndex<0) MenuIndex=menuList.size()-1;
        ShowMenu();
    }

    /**
     * Moves forward, wrapping past the last entry to 0; with 3 photos, index 2 becomes 0.
     */
    public void Decrease_Menu(View view)
    {
        MenuIndex++;
        if (MenuIndex>menuList.size()-1) MenuIndex=0;
        ShowMenu();
    }

    /**
     * Fades out the current photo and then shows menuList[MenuIndex]: a cached bitmap is shown at
     * once, otherwise it is downloaded on a new thread and shown when done. It also updates the
     * dots and the three-step img_swipe indicator.
     */
    void ShowMenu()
    {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        // Re-enables page scrolling after a swipe has changed the photo.
        scrollable=false;

        // With an empty list nothing is shown; only the fadeOut listener is attached.
        if (menuList.size()>0) {
            imgSfondo.startAnimation(fadeOut);
            final HashMap<String, Object> map = menuList.get(MenuIndex);
            final String Url = map.get("foto").toString();

            // "1" means a bitmap is already stored under "image" for this entry.
            if (map.get("downloaded").equals("1")) {
                imgSfondo.setImageBitmap((Bitmap) map.get("image"));
                imgSfondo.startAnimation(fadeIn);
            } else {
                // An empty URL starts no download, so the photo stays blank after the fade out.
                if (Url.length() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // a potentially  time consuming task
                            final Bitmap bitmap = Global.getSingleton().LoadFromUrl(Url);
                            // The bitmap is cached on the UI thread, and shown only if its photo is
                            // still the current one. As a result, "downloaded" and "image" are only
                            // written there, and later visits reuse the cached bitmap.
                            imgSfondo.post(new Runnable() {
                                public void run() {
                                    map.put("image", bitmap);
                                    map.put("downloaded", "1");
                                    if (menuList.get(MenuIndex) != map) return;
                                    imgSfondo.setImageBitmap(bitmap);
                                    imgSfondo.startAnimation(fadeIn);
                                }
                            });
                        }
                    }).start();
                }
            }

            final ImageView img_swipe = (ImageView) findViewById(R.id.img_swipe);
            showDot(MenuIndex);
            // Integer percent of the way through the list. With more than 2 photos, 0–33 selects
            // points_1, 34–65 selects points_2 and 66 or more selects points_3. For 4 photos,
            // indices 0..3 give 0, 25, 50 and 75, which select points_1, points_1, points_2 and
            // points_3.
            int percent = MenuIndex*100 / menuList.size();
           if (menuList.size()>2)
            {
            if (percent<=33)
                img_swipe.setImageDrawable(getResources().getDrawable(R.drawable.points_1));
           if ((percent>33)&&(percent<66))
              img_swipe.setImageDrawable(getResources().getDrawable(R.drawable.points_2));
          if ((percent>=66))
            img_swipe.setImageDrawable(getResources().getDrawable(R.drawable.points_3));
           }
            else
           {
               // With one or two photos there are only two states: first photo or not.
               if (MenuIndex==0)
                   img_swipe.setImageDrawable(getResources().getDrawable(R.drawable.points_1));
               else
                   img_swipe.setImageDrawable(getResources().getDrawable(R.drawable.points_3));
           }

        }


        // Attached in the same UI-thread call, before the fade out can end; when it ends the image
        // is cleared until a bitmap arrives.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                imgSfondo.setImageBitmap(null);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });


    }







    /**
     * Opens the chat only when three checks pass in order: the viewer is registered, Lock is false
     * and canChat returns true. Each failing check shows its own message.
     */
    public void Chat(View view)
    {
        // The dangling else pairs with the nearest if, so the last message belongs to this
        // registration check and the one above it to the Lock check.
        if (Global.Registered)
            if (!Lock)
            {
                if (canChat())
                {
                    Intent i = new Intent(getApplicationContext(), chat_main.class);
                    i.putExtra("FromId",String.valueOf(Global.Id_Utente_Rif));
                    i.putExtra("ToId",Id_User);
                    i.putExtra("nome",Nome);
                    i.putExtra("foto",Foto);
                    startActivity(i);
                }
                else
                {
                    // Shows the message and waits 2000 ms so it can be read, then opens the
                    // subscription list with Abbonamento=1 and closes this screen.
                    Global.getSingleton().Show_Message(this,"Crediti insufficenti, acquista un pacchetto");
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(getApplicationContext(), lista_abbonamenti.class);
                                    intent.putExtra("Abbonamento",1);
                                    startActivity(intent);
                                    finish();
                                }
                            },
                            2000);
                }
            }
            else Global.getSingleton().Show_Message(this,"L'utente ti ha bloccato, non puoi inviare messaggi");
        else Global.getSingleton().Show_Message(this,"Effettuate la registrazione per accedere alle funzionalità complete");

    }


    /**
     * Returns true with no checks, so Chat goes straight to the chat screen whenever the viewer is
     * registered and Lock is false.
     */
    private boolean canChat()
    {
        return true;
    }

    /**
     * Lista_Chat and Profilo need registration; both use CLEAR_TOP and finish this screen so it
     * does not stay in the back stack.
     */
    public void Lista_Chat(View view)
    {
        if (Global.Registered) {
            Intent i = new Intent(this,lista_chat.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            this.finish();
        }
        else Global.getSingleton().Show_Message(this,"Effettuate la registrazione per accedere alle funzionalità complete");
    }

    public void Profilo(View view)
    {
        if (Global.Registered) {
            Intent i = new Intent(this,profilo.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            this.finish();
        }
        else Global.getSingleton().Show_Message(this,"Effettuate la registrazione per accedere alle funzionalità complete");
    }

    /**
     * Unlike the two handlers above, it does not check registration.
     */
    public void Options(View view)
    {
        Intent i = new Intent(this,options.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        this.finish();
    }



    /**
     * Sends the opposite of the current Lock state; see RemoteSetUSerLock.
     */
    public void Blocca(View view)
    {
       new RemoteSetUSerLock().execute();
    }

    /**
     * Reporting changes no local state; only the result message depends on the server reply.
     */
    public void Segnala(View view)
    {
        new RemoteSegnalaLock().execute();
    }

    /**
     * Toggles the heart based on the current Heart value; see setMatch.
     */
    public void Piace(View view)
    {
        setMatch();
    }

    /**
     * Loads the heart state: it first shows heart_off and sets Heart false, then switches both to
     * on if get_heart.php returns success "1". Any failure leaves the off state.
     */
    private void getMatch()
    {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                final Button Piace = (Button) findViewById(R.id.btn_piace);
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        Piace.setBackgroundDrawable(getResources().getDrawable(R.drawable.heart_off));
                    }
                });
                // Reset before the request, so a request that fails or returns another value means
                // no heart.
                Heart=false;

                JSONObject json = new JSONObject();
                List<NameValuePair> params1 = new ArrayList<NameValuePair>();
                String url = Global.Http_Address+"get_heart.php";
                    params1.add(new BasicNameValuePair("id",Integer.toString(Global.Id_Utente_Rif)));
                    params1.add(new BasicNameValuePair("id_heart",Id_User));
                    json = jParser.makeHttpRequest(url, "POST", params1);
                try {

                    // View changes go through runOnUiThread because this runnable runs on a
                    // background executor.
                    if (json.getString("success").toString().contentEquals("1")) {

                        Heart=true;
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                Piace.setBackgroundDrawable(getResources().getDrawable(R.drawable.heart_on));
                            }
                        });

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Sends gest_heart.php with type "2" when Heart is true and "1" when it is false. On success
     * "1" it flips Heart and shows the matching icon and message; the button is set to heart_off
     * before the request regardless of the result.
     */
    private void setMatch()
    {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {


                final Button Piace = (Button) findViewById(R.id.btn_piace);
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        Piace.setBackgroundDrawable(getResources().getDrawable(R.drawable.heart_off));
                    }
                });

                JSONObject json = new JSONObject();
                List<NameValuePair> params1 = new ArrayList<NameValuePair>();
                String url = Global.Http_Address+"gest_heart.php";
                params1.add(new BasicNameValuePair("id",Integer.toString(Global.Id_Utente_Rif)));
                params1.add(new BasicNameValuePair("id_heart",Id_User));

                // The type follows the state before the request, for example Heart false gives
                // type "1", and after success Heart becomes true.
                if (Heart)
                    params1.add(new BasicNameValuePair("type","2"));
                else
                    params1.add(new BasicNameValuePair("type","1"));

                json = jParser.makeHttpRequest(url, "POST", params1);

                try {

                    // Heart changes only on success "1", so a failed request leaves it unchanged.
                    if (json.getString("success").toString().contentEquals("1")) {
                        if  (Heart)
                                Heart=false;
                        else
                               Heart=true;

                        // The icon and message are chosen from the state after the flip.
                        if (Heart)
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    Piace.setBackgroundDrawable(getResources().getDrawable(R.drawable.heart_on));
                                    Global.getSingleton().Show_Message(user_profile.this,"Hai messo un cuore all'utente");
                                }
                            });
                        else
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    Piace.setBackgroundDrawable(getResources().getDrawable(R.drawable.heart_off));
                                    Global.getSingleton().Show_Message(user_profile.this,"Hai tolto il cuore all'utente");
                                }
                            });


                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }



            }
        });

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Required by UserInterface; it does nothing on this screen.
     */
    @Override
    public void ItemClick(int position) {

    }

    /**
     * Toggles the block on the server through gest_blacklist.php and flips Lock only when the
     * reply is success "1". Esito records that, so onPostExecute shows the message and updates the
     * button label only after a successful change.
     */
    private class RemoteSetUSerLock extends AsyncTask<Void, Void, Void> {
        boolean Esito;

        @Override
        protected Void doInBackground(Void... params) {
            Esito = false;
            JSONObject json = new JSONObject();
            List<NameValuePair> params1 = new ArrayList<NameValuePair>();


            String url = Global.Http_Address+"gest_blacklist.php";

            params1.add(new BasicNameValuePair("id_lock", Id_User));
            params1.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente_Rif)));
            // Type "2" is sent when Lock is already true and "1" when it is false, mirroring
            // setMatch.
            if (Lock)
                params1.add(new BasicNameValuePair("type","2"));
                else
            params1.add(new BasicNameValuePair("type","1"));

            json = jParser.makeHttpRequest(url, "POST", params1);

            try {
                if (json.getString("success").toString().contentEquals("1")) {
                  // Flipped on the background thread before onPostExecute reads it to choose the
                  // message and label.
                  Lock=!Lock;
                    Esito = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(user_profile.this,
                    "", "Aggiornamento in corso...", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(Void result) {

            progressDialog.dismiss();



            // On failure the progress dialog closes without any message and the button label stays
            // as it was.
            if (Esito)
            {
                Button button_blocco = (Button) findViewById(R.id.btn_blocco);
                if (Lock) {
                    Global.getSingleton().Show_Message(user_profile.this,"Utente bloccato con successo");
                    button_blocco.setText("Sblocca");
                } else {
                    Global.getSingleton().Show_Message(user_profile.this,"Utente sbloccato con successo");
                    button_blocco.setText("Blocca");
                }

           }

        }
    }

    /**
     * Posts a report for this profile to gest_segnalazioni.php; Esito only decides whether the
     * success message is shown.
     */
    private class RemoteSegnalaLock extends AsyncTask<Void, Void, Void> {
        boolean Esito;

        @Override
        protected Void doInBackground(Void... params) {
            Esito = false;
            JSONObject json = new JSONObject();
            List<NameValuePair> params1 = new ArrayList<NameValuePair>();

            String url = Global.Http_Address+"gest_segnalazioni.php";
            params1.add(new BasicNameValuePair("id_lock", Id_User));
            params1.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente_Rif)));
            // Uses the same id_lock/id parameter pair as the block requests.
            json = jParser.makeHttpRequest(url, "POST", params1);

            try {
                if (json.getString("success").toString().contentEquals("1")) {
                    Esito = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(user_profile.this,
                    "", "Aggiornamento in corso...", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(Void result) {

            progressDialog.dismiss();



            // No message is shown when the request fails.
            if (Esito)
            {
                Global.getSingleton().Show_Message(user_profile.this,"Utente segnalato con successo");
            }

        }
    }

    /**
     * Reads the current lock state from get_blacklist.php after the gallery has loaded, without a
     * progress dialog, and sets the block button label from it.
     */
    private class RemoteGetUSerLock extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Defaults to false, so a failed request or any reply other than success "1" shows the
            // unlocked label.
            Lock=false;
            JSONObject json = new JSONObject();
            List<NameValuePair> params1 = new ArrayList<NameValuePair>();
            String url = Global.Http_Address+"get_blacklist.php";
            params1.add(new BasicNameValuePair("id_lock", Id_User));
            params1.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente_Rif)));
            json = jParser.makeHttpRequest(url, "POST", params1);
            try {
                if (json.getString("success").toString().contentEquals("1")) {
                    // Also enables the Lock check in Chat.
                    Lock = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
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
        protected void onPostExecute(Void result) {

            // The same two labels are used by RemoteSetUSerLock, so the button text always matches
            // the latest known Lock value.
            Button button_blocco = (Button) findViewById(R.id.btn_blocco);
            if (Lock) {
                button_blocco.setText("Sblocca");
            } else {
                button_blocco.setText("Blocca");
            }

        }
    }
}
