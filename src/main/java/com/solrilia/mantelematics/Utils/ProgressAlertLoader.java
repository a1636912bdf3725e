/*
 * Shows a non-cancelable progress dialog over an activity and returns it, so the caller keeps the
 * handle and passes it to hideProgress once its request answers.
 */
package com.solrilia.mantelematics.Utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Blocking progress dialog shown while a request is running.
 */
public class ProgressAlertLoader {

    public static ProgressDialog showProgress(Activity activity) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Cargando...");
        progress.setCancelable(false);
        progress.show();
        return progress;
    }

    public static void hideProgress(ProgressDialog progress) {
        progress.dismiss();
    }
}
