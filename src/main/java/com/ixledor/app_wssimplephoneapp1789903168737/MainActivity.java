/*
 * Hosts an AppView as the whole screen: onCreate asks for microphone access on Android 6.0 and
 * later when it is not yet granted, then creates and shows the view, and onDestroy hands teardown
 * on to the view.
 */
package com.ixledor.app_wssimplephoneapp1789903168737;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.ixledor.generatedapp.AppView;

public final class MainActivity extends Activity {
    private AppView appView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request RECORD_AUDIO dangerous permission at runtime on Android 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The request returns at once, so the view below is created and shown before the
                // user answers.
                requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, 1001);
            }
        }

        appView = new AppView(this);
        setContentView(appView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appView != null) {
            appView.onDestroy();
        }
    }
}
