package com.obvirio.chariso3rdrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Dialogs for GameServicePlugin.
 */
public class BaseGameUtils {

    /** A message with an OK button, built but not shown. */
    public static Dialog makeSimpleDialog(Activity activity, String text) {
        // The null listener means OK only dismisses the dialog, and the caller has to show it.
        return new AlertDialog.Builder(activity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }
}
