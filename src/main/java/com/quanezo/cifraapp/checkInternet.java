/*
 * Reports whether the device has a network that is connected or connecting, and records the answer
 * in the connected field.
 */
package com.quanezo.cifraapp;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class checkInternet extends AppCompatActivity {

    private String TAG = checkInternet.class.getSimpleName();
    boolean connected = false;

    public boolean isInternetDisponible(ConnectivityManager connectivityManager) {
        try {
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                this.connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
            } else {
                // A null manager or any exception yields true, so callers that skip work when
                // offline go ahead when the state is unknown.
                this.connected = true;
                Log.d(TAG, "ERROR connectivityManager=null DESACTIVADO CHECK INTERNET");
            }

            return this.connected;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
}
