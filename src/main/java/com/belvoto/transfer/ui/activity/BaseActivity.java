package com.belvoto.transfer.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

/** Base of the transfer screens: context, finished/background state, profile changes, screen kept on in a session. */
public abstract class BaseActivity extends Activity implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    protected Context context;
    protected boolean finished;
    protected boolean inBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    /** The content is built: show the profile now and follow its changes from here on. */
    protected void onContentReady() {
        // Registered only once the content exists, so onProfileChanged never runs before the views
        // it redraws are built. A subclass that never calls this gets no updates.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // Called once directly, since registering does not report the current values.
        onProfileChanged();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the three profile keys; other preference changes are ignored.
        if ("user_name".equals(key) || "avatar_index".equals(key) || "avatar_path".equals(key)) {
            onProfileChanged();
        }
    }

    /** The user's name or avatar changed: subclasses redraw what shows them. */
    protected void onProfileChanged() {
    }

    /** A peer joined: the screen stays on while files move. */
    protected void onSessionStarted() {
        // Nothing in this class clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        unnamed.PermissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // inBackground is true from onStop until the next onStart, while the activity is not
        // visible.
        inBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        inBackground = true;
    }

    @Override
    protected void onDestroy() {
        // Also runs when onContentReady never registered; unregistering a listener that is not
        // registered does nothing.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
