/*
 * Shared base for the app's screens. onCreate logs under a settable tag and turns on the action
 * bar's up arrow. At most one progress dialog is held at a time: each show dismisses the one
 * before it, and hide always forgets it.
 */
package com.solnolio.scaseeder.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * Common base of the screens: the action bar's home item, the progress dialog and the toasts.
 * The screens call setContentView before super.onCreate.
 */
public class BaseActivity extends Activity {

    /**
     * This is the tag for the onCreate log, so setScreenName must run before super.onCreate for
     * the log to carry the screen's own name.
     */
    private String screenName = BaseActivity.class.getSimpleName();
    private ProgressDialog mProgressDialog;

    public void setScreenName(String name) {
        screenName = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(screenName, "onCreate");
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar, so the up arrow is set only
        // when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void showProgressDialog(Context context, boolean cancelable) {
        showDialog(context, "Connecting...", cancelable);
    }

    public void showInitProgressDialog(Context context, boolean cancelable) {
        showDialog(context, "Initializing...", cancelable);
    }

    private void showDialog(Context context, String message, boolean cancelable) {
        // Any dialog still showing is dismissed first, so the field never loses track of a visible
        // dialog.
        hideProgressDialog();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a second hide does
        // nothing.
        mProgressDialog = null;
    }

    public void showToastShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
