/*
 * Gives JSON request callbacks shared default handling: both outcomes hide the optional progress
 * dialog, and a failure may also finish the owning activity before the Volley error is shown
 * through it. Subclasses override these methods and call super to keep that cleanup.
 */
package com.quanezo.cifraapp;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public abstract class VolleyJSONResponseCallbackBase implements VolleyJSONObjectResponseCallback {

    private Activity activity;
    private ProgressDialog progressDialog;
    private boolean cerrarActivityOnError = false;

    public VolleyJSONResponseCallbackBase(Activity activity, boolean cerrarActivityOnError, ProgressDialog progressDialog) {
        this.activity = activity;
        this.cerrarActivityOnError = cerrarActivityOnError;
        this.progressDialog = progressDialog;
    }

    public VolleyJSONResponseCallbackBase(Activity activity, boolean cerrarActivityOnError) {
        // Without a dialog argument the field stays null, so both handlers skip the hide step.
        this(activity, cerrarActivityOnError, null);
    }

    @Override
    public void onSuccess(JSONObject jsonObject, String tagAux) {
        if (progressDialog != null) {
            Util.hideDialogGeneral(progressDialog);
        }
    }

    @Override
    public void onFailure(VolleyError e) {
        if (progressDialog != null) {
            Util.hideDialogGeneral(progressDialog);
        }
        if (cerrarActivityOnError) {
            activity.finish();
        }
        Util.mostrarErrorVolley(activity, e);
    }
}
