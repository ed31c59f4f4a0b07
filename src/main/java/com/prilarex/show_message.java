/*
 * Shows one message, passed in the "message" extra, as a full-window dialog that fades in. Tapping
 * the dialog's layout fades it out, and 500 ms later dismisses it and finishes the activity.
 * onDestroy also dismisses the dialog kept in shown.
 */
package com.prilarex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class show_message extends Activity {
    /**
     * The last dialog built by Show_Message, kept so that onDestroy can dismiss it.
     */
    private Dialog shown;

public void Back(View view) {
       finish();
    }

    /**
     * Builds the dialog over context from the custom_2 layout and shows it. tipo 2 swaps the
     * background image for base_verde; any other value keeps the layout's own. The animations and
     * the inflater come from this activity, so it must already be created.
     */
    public void Show_Message(Context context,String message_txt,int tipo  ) {
        final Animation in= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        final Animation out= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        shown = dialog;
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final RelativeLayout.LayoutParams textParams1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        dialog.setContentView(li.inflate(R.layout.custom_2, null), textParams1);
        dialog.setTitle("Lo-Ver");

        if (tipo==2) {
            final ImageView image = (ImageView) dialog.findViewById(R.id.imageFondo);
            image.setBackgroundResource(R.drawable.base_verde);
        }
        final Window window = dialog.getWindow();
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // With no dimming and a transparent window background, only the inflated layout is
        // visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView message = (TextView) dialog.findViewById(R.id.text);
        message.setText(message_txt);

       RelativeLayout Layout = (RelativeLayout)dialog.findViewById(R.id.Layout);
        Layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewGroup group =
                    (ViewGroup) dialog.getWindow().getDecorView();
                // The decor view's first child holds the content, so animating it fades the whole
                // message.
                View view = group.getChildAt(0);
                view.startAnimation(out);
                final Handler handler = new Handler();
                   // The 500 ms delay gives the fade-out time to run before the dialog goes.
                   handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // close once the fade-out animation has finished
                            dialog.dismiss();

                            finish();
                        }
                    }, 500);
            }

        });

        dialog.show();
        // The fade-in starts after show, once the decor view exists.
        ViewGroup group =
                (ViewGroup) dialog.getWindow().getDecorView();
        View view = group.getChildAt(0);
        view.startAnimation(in);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_msg);

        // Opens with type 1, which keeps the layout's default background.
        Show_Message(this, getIntent().getStringExtra("message"),1);
      }

    @Override
    protected void onDestroy() {
        // the dialog goes with the screen
        shown.dismiss();
        super.onDestroy();
    }

 }
