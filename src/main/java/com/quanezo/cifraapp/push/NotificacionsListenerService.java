/*
 * Receives Firebase Cloud Messaging pushes and turns data messages into local notifications, with
 * behaviour that depends on whether the app is in the foreground. onMessageReceived asks the
 * cifraeduand application object which screen is current and stores it in the matching screen
 * field. It then routes to showNotificationsInForeground for a brief title-only notice, or to
 * showNotifications for a tappable notification that opens MainActivity. The message type, id,
 * NotificationManager and registration token are passed to the application object through its
 * setters. TareaBackGroundPush posts a prebuilt notification off the main thread, and
 * onPostExecute calls lanzarPush to post it again if the first attempt did not succeed.
 */
package com.quanezo.cifraapp.push;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quanezo.cifraapp.Agenda;
import com.quanezo.cifraapp.Calificaciones;
import com.quanezo.cifraapp.Comunicaciones;
import com.quanezo.cifraapp.ConversacionActivity;
import com.quanezo.cifraapp.DatosUsuario;
import com.quanezo.cifraapp.DetalleAutorizar;
import com.quanezo.cifraapp.DetalleCalificacion;
import com.quanezo.cifraapp.DetalleEnviar;
import com.quanezo.cifraapp.DetalleGeneral;
import com.quanezo.cifraapp.DetalleRecibos;
import com.quanezo.cifraapp.MainActivity;
import com.quanezo.cifraapp.MensajeNuevo;
import com.quanezo.cifraapp.R;
import com.quanezo.cifraapp.Recibos;
import com.quanezo.cifraapp.SolicitudInfoAlumno;
import com.quanezo.cifraapp.Timeline;
import com.quanezo.cifraapp.Tutelados;
import com.quanezo.cifraapp.Util;
import com.quanezo.cifraapp.cifraeduand;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.ExecutionException;

/**
 * The service instance can live across several messages, so the screen fields below are shared
 * state that onMessageReceived clears and refills on each call.
 */
public class NotificacionsListenerService extends FirebaseMessagingService {

    /**
     * Filled from the data payload of the current message and overwritten by the next one.
     */
    String title, message, idNot;
    /**
     * At most one of these screen references is set after dispatch in onMessageReceived; the
     * notification helpers test them in order to decide which screen's UI thread to use.
     */
    Comunicaciones objCom;
    Agenda objAge;
    MainActivity objMac;
    Timeline objTln;
    Calificaciones objCal;
    Recibos objRec;
    DetalleRecibos objDrc;
    DatosUsuario objDus;
    DetalleAutorizar objDau;
    DetalleCalificacion objDcl;
    DetalleEnviar objDen;
    DetalleGeneral objDgn;
    MensajeNuevo objMnv;
    ConversacionActivity objCon;
    SolicitudInfoAlumno objSia;
    Tutelados objTut;
    /**
     * Raw current-screen object from the application, kept only so its toString can be matched
     * against screen names.
     */
    Object objGenric;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics is set up here, with reporting explicitly enabled, so the Crashlytics.log
        // calls in onMessageReceived have an initialised kit to write to.
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
    }

    @Override
    public void onNewToken(String s) {
        // Each new registration token replaces the one held by the application object.
        super.onNewToken(s);
        ((cifraeduand) getApplication()).setCadenaPush(s);
    }

    @SuppressLint("WrongThread")
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Cleared first so that a screen found on an earlier message cannot leak into the handling
        // of this one.
        objCom=null;
        objAge=null;
        objMac=null;
        objTln=null;
        objCal=null;
        objRec=null;
        objDrc=null;
        objDus=null;
        objDau=null;
        objDcl=null;
        objDen=null;
        objDgn=null;
        objMnv=null;
        objCon=null;
        objSia=null;
        objTut=null;
        //Si la app esta en primer plano recuperamos el objeto actual y lo asignamos al objeto de push correspondiente
        if(getIsForeground()){
            // Only one screen reference is set per message: the if/else chain stops at the first
            // name that matches.
            objGenric = ((cifraeduand) getApplication()).getObj();
            if(objGenric!=null) {
                String clase=objGenric.toString();
                // Matching uses contains on the toString text, which by default starts with the
                // class name, so the order matters: DetalleRecibos is tested before Recibos
                // because "DetalleRecibos" also contains "Recibos".
                if(clase.contains("Comunicaciones")){
                    objCom = (Comunicaciones) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("Agenda")){
                    objAge = (Agenda) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("Timeline")){
                    objTln = (Timeline) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("Calificaciones")){
                    objCal = (Calificaciones) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("DetalleRecibos")){
                    objDrc = (DetalleRecibos) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("Recibos")){
                    objRec = (Recibos) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("MainActivity")){
                    objMac = (MainActivity) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("DatosUsuario")){
                    objDus = (DatosUsuario) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("DetalleAutorizar")){
                    objDau = (DetalleAutorizar) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("DetalleCalificacion")){
                    objDcl = (DetalleCalificacion) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("DetalleEnviar")){
                    objDen = (DetalleEnviar) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("DetalleGeneral")){
                    objDgn = (DetalleGeneral) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("MensajeNuevo")){
                    objMnv = (MensajeNuevo) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("ConversacionActivity")){
                    objCon = (ConversacionActivity) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("SolicitudInfoAlumno")){
                    objSia = (SolicitudInfoAlumno) ((cifraeduand) getApplication()).getObj();
                }else if(clase.contains("Tutelados")){
                    objTut = (Tutelados) ((cifraeduand) getApplication()).getObj();
                }
            }
        }else{
            // In the background no screen is current, so only the Comunicaciones reference held by
            // the application is used; every other screen field stays null.
            objCom = ((cifraeduand) getApplication()).getObjCom();
        }
        // objCom decides the log text here and, later, whether the foreground path refreshes
        // communications.
        if(objCom!=null) {
            Crashlytics.log("Recibido mensaje push, objeto " + objCom.getClass().getSimpleName());
        }else{
            Crashlytics.log("Recibido mensaje push, objeto nulo");
        }
        // A message with a notification payload is only logged on the Comunicaciones UI thread; no
        // local notification is built for it.
        if (remoteMessage.getNotification()!=null) {
            try {
                if(objCom!=null) {
                    objCom.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("WEB:", "Cambio en WEB: Recibida push del tipo: PUSH-NOTIFICATION");
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(objMac==null){//Si es distinta de Home se envía la push
            try {
                // Keys title, type, message and id are read from the data map; a missing key
                // yields null, which then flows into the notification text and the application
                // setters.
                title=remoteMessage.getData().get("title");
                String tipo = remoteMessage.getData().get("type");
                message=remoteMessage.getData().get("message");
                idNot=remoteMessage.getData().get("id");
                // Foreground is checked a second time here, and this check decides between the
                // short in-app notice and the full notification.
                if(getIsForeground()){//Aplicación primer plano
                    showNotificationsInForeground(title, message, tipo, idNot);
                }else {//Si está en segundo plano ó no ejecutándose
                    ((cifraeduand) getApplication()).setPushTipo(tipo);
                    ((cifraeduand) getApplication()).setPushId(idNot);
                    ((cifraeduand) getApplication()).setIsForeground(false);

                    // Type and id are stored before the notification is shown, and
                    // setIsForeground(false) records that this push arrived while the app was not
                    // in front.
                    showNotifications(title, message);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a short notice whose title is "title: message"; for example, "Aviso" and "Hoy" give
     * "Aviso: Hoy". After posting, it either refreshes the communications screen or schedules
     * removal of the notice.
     */
    private void showNotificationsInForeground(String title, String message, String tipo, String idNot) {
        String mensajeNot = title+": "+message;
        NotificationManager notifManag2;
        notifManag2 = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
        // On Oreo and later a notification must belong to a channel, so channel my_channel_id_02
        // is created with sound and vibration turned off before the builder refers to it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_id_02", "Mis notificaciones", importance);//ID, nombre, prioridad
            notificationChannel.setDescription("Canal descripcion02");//Descripcion
            notificationChannel.enableLights(true);//Luz
            notificationChannel.setLightColor(Color.RED);//Color de luz
            notificationChannel.setVibrationPattern(null);//Patrón de vibración
            notificationChannel.enableVibration(false);//Vibración
            notificationChannel.setSound(null, null); //si no se quiere sonido se le pasa null
            if (notifManag2 != null) {
                notifManag2.createNotificationChannel(notificationChannel);
            }

            // setTimeoutAfter(1000) makes the system remove this notice by itself one second after
            // it is posted.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannel.getId());
            notificationBuilder.setDefaults(8)
                    .setVibrate(null)
                    .setSmallIcon(getNotificationIcon())
                    .setTimeoutAfter(1000)
                    .setContentTitle(mensajeNot);

            if (notifManag2 != null) {
                // Id 1 is shared by every notify call in this class, so each new notification
                // replaces the one already shown.
                notifManag2.notify(1, notificationBuilder.build());
            }
            if(objCom!=null) {
                lanzarActualizarComunicaciones(tipo, idNot, notifManag2);
            }
        } else {
            // Before Oreo there is no timeout, so after posting, the notice is removed by
            // cancelarNotif, run on the current screen's UI thread.
            Notification.Builder nuevoBuilder = new Notification.Builder(this);

            nuevoBuilder.setSmallIcon(getNotificationIcon())
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(mensajeNot);
            // Every branch below except the communications refresh schedules cancelarNotif from
            // the first non-null screen reference; if none is set, the notice is left in place.
            notifManag2.notify(1, nuevoBuilder.build());
            if(objCom!=null) {
                lanzarActualizarComunicaciones(tipo, idNot, notifManag2);
            }else if(objAge!=null){
                // runOnUiThread is used because this method runs on the messaging service thread,
                // and cancelarNotif needs a thread where it can schedule its delayed callback.
                objAge.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objTln!=null){
                objTln.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objCal!=null){
                objCal.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objRec!=null){
                objRec.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objDrc!=null){
                objDrc.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objMac!=null){
                objMac.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objDus!=null){
                objDus.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objDau!=null){
                objDau.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objDcl!=null){
                objDcl.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objDen!=null){
                objDen.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objDgn!=null){
                objDgn.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objMnv!=null){
                objMnv.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objCon!=null){
                objCon.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objSia!=null){
                objSia.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }else if(objTut!=null){
                objTut.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelarNotif(notifManag2);
                    }
                });
            }
        }

    }

    /**
     * Refreshes the communications screen only when the device is unlocked; while the keyguard is
     * active nothing is stored and nothing is refreshed.
     */
    private void lanzarActualizarComunicaciones(final String tipo, final String idNot, final NotificationManager notifManag) {
        //Recuperar keyguardmanager
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean pantallaBloqueada = true;
        // A null KeyguardManager leaves pantallaBloqueada true, so a missing service is handled
        // like a locked screen.
        if ( keyguardManager != null && !keyguardManager.inKeyguardRestrictedInputMode()) {
            pantallaBloqueada = false;
        }
        // Type, id and manager are handed to the application before the refresh so that
        // actualizarComunicacionesHome can read them.
        if(!pantallaBloqueada) {
            ((cifraeduand) getApplication()).setPushTipo(tipo);
            ((cifraeduand) getApplication()).setPushId(idNot);
            ((cifraeduand) getApplication()).setPushManager(notifManag);
            final Comunicaciones com = objCom;
            // The local copy gives the lambda a fixed reference to the screen, even if a later
            // message resets objCom while the UI task is still waiting.
            com.runOnUiThread(() -> com.actualizarComunicacionesHome(tipo, idNot));

        }

    }

    /**
     * Waits through Util.delay with an argument of 5 and then clears every notification this app
     * has posted, not only the one just shown.
     */
    private void cancelarNotif(final NotificationManager notifManag2) {
        // The callback runs later, so the null check sits inside it and is made at the moment of
        // cancellation.
        Util.delay(5, new Util.DelayCallback() {
            @Override
            public void afterDelay() {
                if(notifManag2!=null) {
                    notifManag2.cancelAll();
                }
            }
        });
    }

    /**
     * Builds the full notification used when the app is not in front: title and text, default
     * sound, vibration and lights, the launcher bitmap as large icon, and a tap that opens
     * MainActivity.
     */
    private void showNotifications(String title, String message) {

        NotificationManager notifManag;
        notifManag = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_id_01", "Mis notificaciones", importance);//ID, nombre, prioridad
            notificationChannel.setDescription("Canal descripcion");//Descripcion
            notificationChannel.enableLights(true);//Luz
            notificationChannel.setLightColor(Color.RED);//Color de luz
            notificationChannel.enableVibration(true);//Vibración
            if (notifManag != null) {
                notifManag.createNotificationChannel(notificationChannel);
            }
        }

        // The builder names my_channel_id_01 directly; on Oreo and later the block above has
        // already created that channel, and older versions ignore the channel id.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_id_01")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setColor(getResources().getColor(R.color.transparente))
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setContentInfo("");

        // The manager is stored on the application so that code elsewhere can reach the posted
        // notification after this method returns.
        if(notifManag!=null) {
            ((cifraeduand) getApplication()).setPushManager(notifManag);
        }

        // actividad holds MainActivity's simple name, and the equals test below compares it with
        // the literal "MainActivity" before the tap intent is built.
        String actividad = MainActivity.class.getSimpleName();
        if(actividad!=null){
            if(actividad.equals("MainActivity")) {
                try {
                    Intent intent = new Intent(NotificacionsListenerService.this, MainActivity.class);
                    intent.putExtra("pulsado", true);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                    // push and refreshes its extras, so a tap always carries pulsado=true.
                    PendingIntent pendingIntent = PendingIntent.getActivity(NotificacionsListenerService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(pendingIntent);

                    if (notifManag != null) {
                        Notification notification = notificationBuilder.build();
                        // Plain assignment replaces every flag the builder set, leaving
                        // FLAG_AUTO_CANCEL as the only flag, so a tap dismisses the notification.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notifManag.notify(1, notification);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else{//App cerrada
            //Preparar tarea background para mostrar notificación
            if (notifManag != null) {
                // The service, builder and manager are passed in this exact order because
                // doInBackground reads them back by index 0, 1 and 2 with casts.
                new TareaBackGroundPush().execute(this, notificationBuilder, notifManag);
            }else{
                ((cifraeduand) getApplication()).setErrorPushOnCloseApp(true);
            }
        }

    }

    /**
     * From Lollipop on the transparent drawable is used as the small icon; earlier versions get
     * the full-colour drawable.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.cifratransparentemdpi : R.drawable.ciframdpi;
    }

    /**
     * Blocks the calling thread until Util.ForegroundCheckTask finishes, and returns false if the
     * wait is interrupted or the task throws.
     */
    private Boolean getIsForeground() {
        Boolean isForeground = false;
        try {
            // get() waits for the AsyncTask's result, so this call is synchronous even though the
            // check runs through an AsyncTask.
            isForeground = new Util.ForegroundCheckTask().execute(this).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return isForeground;
    }

    /**
     * Static, so it holds no hidden reference to the service; the service reaches it only through
     * the Object arguments passed to execute.
     */
    public static class TareaBackGroundPush extends AsyncTask<Object, Void, Boolean> {
        Object objBg;
        NotificationCompat.Builder notificationBuilderBg;
        NotificationManager notificationManagerBg;
        boolean enviadaPushBg;

        public TareaBackGroundPush(){
           enviadaPushBg=false;
        }

        /**
         * Same icon rule as getNotificationIcon, repeated here because a static nested class
         * cannot call the outer instance method.
         */
        int getNotificationIconBg() {
            boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
            return useWhiteIcon ? R.drawable.cifratransparentemdpi : R.drawable.ciframdpi;
        }

        /**
         * Fallback post run from onPostExecute: it rebuilds the tap intent, reapplies the
         * auto-cancel, defaults, timestamp and icon settings, and notifies with id 1, logging to
         * Crashlytics if the post is impossible or fails.
         */
        void lanzarPush(){
            try {
                // Needs objBg to be the service instance, which holds for the only caller shown,
                // showNotifications; any other object makes the cast throw, and the catch below
                // logs that.
                NotificacionsListenerService notificacionsListenerService=(NotificacionsListenerService)objBg;
                Intent intent = new Intent(notificacionsListenerService, MainActivity.class);
                intent.putExtra("pulsado", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(notificacionsListenerService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilderBg.setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(getNotificationIconBg())
                        .setContentInfo("");
                // A null manager is only logged; no exception is raised, so the task ends silently
                // apart from the Crashlytics entry.
                if (notificationManagerBg != null) {
                    Notification notification = notificationBuilderBg.build();
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notificationManagerBg.notify(1, notification);
                }else{
                    Crashlytics.log("notificationManagerBg es null, no se pudo mostrar la notificación");
                }
            }catch (Exception e){
                Crashlytics.logException(new Exception("Error al lanzar la notificación del push", e));
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean entro=true;
            // Index order is fixed by the execute call in showNotifications: 0 is the Context, 1
            // the builder, 2 the manager.
            objBg=objects[0];
            notificationBuilderBg=(NotificationCompat.Builder) objects[1];
            notificationManagerBg=(NotificationManager) objects[2];
            int intentos=0;
            // entro is cleared at the start of each pass and set again only by a failed check, so
            // a successful post or an exception inside the try ends the loop.
            while (entro){
                entro=false;
                String actividad = MainActivity.class.getSimpleName();
                if(actividad!=null) {
                    if (actividad.equals("MainActivity")) {
                        try {
                            Intent intent = new Intent((Context) objects[0], MainActivity.class);
                            intent.putExtra("pulsado", true);
                            PendingIntent pendingIntent = PendingIntent.getActivity((Context) objects[0], 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            ((NotificationCompat.Builder) objects[1]).setContentIntent(pendingIntent);

                            NotificationManager notifManag2 = (NotificationManager) objects[2];
                            if (notifManag2 != null) {
                                Notification notification = ((NotificationCompat.Builder) objects[1]).build();
                                notification.flags = Notification.FLAG_AUTO_CANCEL;
                                notifManag2.notify(1, notification);

                                enviadaPushBg = true;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // Sleeping one second between checks spaces the attempts; an interrupt is
                        // printed and the retry still counts.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        entro=true;
                        intentos++;
                    }
                }else{
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    entro=true;
                    intentos++;
                }
                //Terminar de intentarlo después de 5 s para que no se quede en un bucle infinito
                if(intentos>5){
                    entro=false;
                }
            }
            // true only when notify was actually called; an exception or a null manager leaves it
            // false.
            return enviadaPushBg;
        }

        /**
         * Runs on the main thread after doInBackground; a false result triggers the single
         * fallback post.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The result is the primitive value from doInBackground, so the unboxing here cannot
            // see null.
            if(!result){
                lanzarPush();
            }
        }
    }

}
