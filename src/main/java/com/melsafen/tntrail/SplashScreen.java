package com.melsafen.tntrail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreen extends Activity {

    Context mContext;
    Handler mHandler = new Handler();
    Runnable mLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        mContext = this;

        // Runs on the main thread after SPLASH_TIME_OUT ms. Leaving the screen before then removes
        // it in onStop, and coming back posts it again in onRestart.
        mHandler.postDelayed(mLaunch = new Runnable() {

            /*
             * Showing splash screen with a timer.
             */

            @Override
            public void run() {
                // This method will be executed once the timer is over

                if (isLoggedIn()) {

                    Intent i = new Intent(SplashScreen.this, MainActivity.class);
                    // Tells MainActivity it was opened from the splash screen.
                    i.putExtra("Activity", "SplashScreen");
                    startActivity(i);
                } else {
                    Intent i = new Intent(SplashScreen.this, LoginActivity.class);
                    startActivity(i);
                }

                // close this activity
                RailUtil.logger(RailConstant.TAG_SS, "Before finish");
                // Finishing here keeps back from the next screen from returning to the splash.
                finish();
            }
        }, RailConstant.SPLASH_TIME_OUT);
    }

    @Override
    protected void onStop() {
        mHandler.removeCallbacks(mLaunch);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mHandler.postDelayed(mLaunch, RailConstant.SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        RailUtil.logger(RailConstant.TAG_SS, "ENTER onDestroy");
        super.onDestroy();
    }

    private boolean isLoggedIn() {
        RailUtil.logger(RailConstant.TAG_SS, "Entering isLoggedIn()");
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.user_login_status), Context.MODE_PRIVATE);
        // Reads the same file as RailUtil.getOrgID. A missing flag counts as logged out.
        boolean status = sharedPref.getBoolean("isLoggedIn", false);
        RailUtil.logger(RailConstant.TAG_SS, "return " + status);
        return status;

    }
}
