/*
 * Keeps app-wide state on the Application object: a logo, a communications object, push
 * notification data and five lists of string maps, each reachable from any component through plain
 * getters and setters. The list fields are created once and never replaced. Their setters copy new
 * contents in, so references obtained earlier from the getters see the updates. MultiDex is
 * installed as the base context attaches, so classes in secondary dex files can load.
 */
package com.quanezo.cifraapp;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.multidex.MultiDex;

import java.util.ArrayList;
import java.util.HashMap;

// EXTENDEMOS A LA CLASE APPLICATION PARA PODER TENER VARIABLES GLOBALES
public class cifraeduand extends Application {

    Bitmap centroLogo;
    Comunicaciones objCom;
    Object obj;
    String uuidPush;
    /**
     * isForeground and isPulsadaPush start as null, unlike errorPushOnCloseApp, so unboxing their
     * getters' results into boolean before a setter runs throws NullPointerException.
     */
    Boolean isForeground;
    Boolean errorPushOnCloseApp = false;
    //VALORES VARIABLES PUSH
    Boolean isPulsadaPush;
    String tokenPush;
    String tipoNotif;
    String idNotif;
    NotificationManager notificationManager;
    //FIN
    ArrayList<HashMap<String, String>> arrTuteladosSave = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> arrDatosContactosUsuariosSave = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> arrDatosContactosGruposSave = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> arrDatosRecibosSave = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> arrPermisosSave = new ArrayList<HashMap<String, String>>();

    public Bitmap getCentroLogo() {
        return centroLogo;
    }

    public void setCentroLogo(Bitmap value) {
        this.centroLogo = value;
    }

    public Comunicaciones getObjCom() {
        return objCom;
    }

    public void setObjCom(Comunicaciones value) {
        this.objCom = value;
    }


    /**
     * Untyped slot: callers must cast what they read back to whatever they stored.
     */
    public Object getObj() {
        return obj;
    }

    public void setObj(Object value) {
        this.obj = value;
    }

    public Boolean getIsForeground() {
        return isForeground;
    }

    public void setIsForeground(Boolean value) {
        this.isForeground = value;
    }

    public Boolean getErrorPushOnCloseApp() {
        return errorPushOnCloseApp;
    }

    public void setErrorPushOnCloseApp(Boolean value) {
        this.errorPushOnCloseApp = value;
    }
    //EMPEZAMOS METODOS PARA SETEAR Y DEVOLVER VALORES PUSH

    public Boolean getIsPulsadaPush() {
        return isPulsadaPush;
    }

    public void setIsPulsadaPush(Boolean value) {
        this.isPulsadaPush = value;
    }

    public String getCadenaPush() {
        // Returns tokenPush; the push methods' names differ from the fields they read and write.
        return tokenPush;
    }

    public void setCadenaPush(String value) {
        this.tokenPush = value;
    }

    public String getPushTipo() {
        return tipoNotif;
    }

    public void setPushTipo(String value) {
        this.tipoNotif = value;
    }


    public NotificationManager getPushManager() {
        return notificationManager;
    }

    public void setPushManager(NotificationManager value) {
        this.notificationManager = value;
    }


    public String getPushId() {
        return idNotif;
    }

    public void setPushId(String value) {
        this.idNotif = value;
    }

    //FIN METODOS PARA SETEAR VALORES PUSH
    public void setUUIDPush(String value) {
        this.uuidPush = value;
    }

    //TUTELADOS
    public void setTutelados(ArrayList<HashMap<String, String>> value) {
        // Clears then copies, keeping the same list instance. Passing the list getTutelados
        // returned empties it before addAll, leaving it empty, and a null value throws after the
        // clear.
        arrTuteladosSave.clear();
        arrTuteladosSave.addAll(value);
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller alter the shared
     * state.
     */
    public ArrayList<HashMap<String, String>> getTutelados() {
        return arrTuteladosSave;
    }

    /**
     * Same clear-and-copy rule as setTutelados; the other three list setters below follow it too.
     */
    public void setContactosUsuarios(ArrayList<HashMap<String, String>> value) {
        arrDatosContactosUsuariosSave.clear();
        arrDatosContactosUsuariosSave.addAll(value);
    }

    public ArrayList<HashMap<String, String>> getContactosUsuarios() {
        return arrDatosContactosUsuariosSave;
    }

    public void setContactosGrupos(ArrayList<HashMap<String, String>> value) {
        arrDatosContactosGruposSave.clear();
        arrDatosContactosGruposSave.addAll(value);
    }

    public ArrayList<HashMap<String, String>> getContactosGrupos() {
        return arrDatosContactosGruposSave;
    }

    public void setDetalleRecibos(ArrayList<HashMap<String, String>> value) {
        arrDatosRecibosSave.clear();
        arrDatosRecibosSave.addAll(value);
    }

    public ArrayList<HashMap<String, String>> getDetalleRecibos() {
        return arrDatosRecibosSave;
    }

    public void setPermisos(ArrayList<HashMap<String, String>> value) {
        arrPermisosSave.clear();
        arrPermisosSave.addAll(value);
    }

    public ArrayList<HashMap<String, String>> getPermisos() {
        return arrPermisosSave;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs right after the base context is attached, before onCreate, so multidex classes are
        // available when the app starts.
        MultiDex.install(this);
    }
}
