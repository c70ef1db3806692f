package com.lanrolor.voxcomobile.lifecycle;

import android.app.Activity;
import android.content.Intent;

import com.lanrolor.voxcomobile.activities.login.LoginActivity;

//Class to manage activity instance lifecycle management.
//Can be used to check that the app is properly initialized during activity onCreate.
//Typical app initalization happens in LoginActivity, which is the initial startup point.
public class Instance {
    /**
     * Static, so it lasts only while the process does; a new process starts uninitialized and
     * check sends the user to login.
     */
    private static boolean initialized;

    public static void initialize() {
        //todo: actually validate vs persistence.
        initialized = true;
    }

    //redirects to the login screen and finishes the activity if not properly initialized.
    public static void check(Activity activity) {
        // The calling activity is finished right after starting login, so it is not left on the
        // back stack.
        if (!initialized) {
            Intent i = new Intent(activity, LoginActivity.class);
            activity.startActivity(i);
            activity.finish();
        }
    }
}
