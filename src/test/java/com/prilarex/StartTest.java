package com.prilarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/** The start: the launcher opens behind the licence check, which refuses with no server to answer. */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensAndTheLicenceCheckEndsTheApp() throws Exception {
        login screen = open(login.class, null);
        assertTrue(screen.findViewById(R.id.txt_user) instanceof EditText);
        assertTrue(screen.findViewById(R.id.txt_pass) instanceof EditText);
        StringBuilder shown = new StringBuilder();
        describe(screen.getWindow().getDecorView(), shown);
        System.out.println("The first screen shows:\n" + shown);
        assertTrue(shown.toString().contains("[button]"));
        exitStatus = null;
        security.getSingleton().onCreate(); // the check of this start, run again to see its own exit
        waitFor(() -> exitStatus != null);
        System.out.println("The licence check ended the app with status " + exitStatus);
        assertEquals(0, (int) exitStatus);
    }

    private static void describe(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) out.append("[field] ").append(((EditText) v).getHint()).append('\n');
        else if (v instanceof Button) out.append("[button] ").append(((Button) v).getText()).append('\n');
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), out);
    }
}
