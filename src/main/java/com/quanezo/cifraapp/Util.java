/*
 * Groups static helpers used across the app's screens: it builds server URLs from one overridable
 * base, shows dialogs and toasts, ends the login session, marks communications as read, downloads
 * and opens attachments, and makes circular avatar images. Network work goes through VolleyUtils
 * with the headers from defaultHeaders, and failures become toasts through mostrarErrorVolley. Two
 * preference files are used: "Instalacion" holds the installation id and survives logout, while
 * "Configuracion" is wiped by vaciarFicheroLogin. A download first needs the write-storage
 * permission; when it is missing, the request is made with PERMISO_ESCRITURA and the caller must
 * start the download again.
 */
package com.quanezo.cifraapp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.quanezo.cifraapp.models.Fichero;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.Normalizer;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers shared by the whole app: server URLs, dialogs, messages, images and downloads.
 */
public class Util {

    /** Request code of the storage permission asked before a download (see ConversacionActivity). */
    static final int PERMISO_ESCRITURA = 1417;

    // Gson's default Date adapter also reads ISO 8601 dates such as sent_at.
    public static final Gson GSON = new Gson();

    /**
     * Every server address is built on getBaseUrl, so the one system property moves API calls,
     * login and attachment URLs together.
     */
    public static class ConfiguracionUrls {

        // Read on every call, so tests can point the app at their own server.
        public static String getBaseUrl() {
            // The value should not end in "/", because every path added to it already starts with
            // "/" and a trailing slash would double it.
            return System.getProperty("cifra.server.url", "http://127.0.0.1:8080");
        }

        public static String getApiUrl(String path) {
            // For path "mensajes/leido/5" the result is the base followed by
            // "/api/v1/mensajes/leido/5".
            return getBaseUrl() + "/api/v1/" + path;
        }

        /**
         * Builds exactly the same string that getApiUrl builds for the same argument.
         */
        public static String getLoginUrl(String action) {
            return getBaseUrl() + "/api/v1/" + action;
        }

        /** Message signed with the user token (HMAC-SHA256) in the authorization header. */
        public static String getDataFirma() {
            return "cifraapp";
        }
    }

    public static class ctesCifra {
        public static final String Mensajes = "Mensajes";
        public static final String Notificaciones = "Notificaciones";
        public static final String Circulares = "Circulares";
        public static final String Inicio = "Inicio";
        public static final String ComunicVacias = "No hay comunicaciones";
        public static final String urlDocGoogle = "https://docs.google.com/viewer?url=";
    }

    /**
     * Invoked once, on the main thread, by delay.
     */
    public interface DelayCallback {
        void afterDelay();
    }

    //region Dialogos

    /** Builds the spinner; callers show it with showpDialogGeneral. */
    public static ProgressDialog createDialogSpinner(Context context, String mensaje) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(mensaje);
        return progressDialog;
    }

    public static void showpDialogGeneral(ProgressDialog progressDialog) {
        progressDialog.show();
    }

    public static void hideDialogGeneral(ProgressDialog progressDialog) {
        progressDialog.dismiss();
    }

    /** Information dialog with an OK button; the listener (may be null) runs when it closes. */
    public static void crearAlertDialogoConfirmacion(Context context, @StringRes int titulo, @StringRes int mensaje,
                                                     DialogInterface.OnDismissListener dismissListener) {
        // A null listener on OK still closes the dialog, and the dismiss listener runs after any
        // close, including back or a tap outside.
        new AlertDialog.Builder(context)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dismissListener)
                .show();
    }

    //endregion

    //region Mensajes

    public static void mostrarMensaje(Context context, @StringRes int mensaje) {
        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
    }

    public static void mostrarExcepcion(Context context, Exception e) {
        e.printStackTrace();
        Toast.makeText(context, context.getString(R.string.util_error_excepcion, e.getMessage()), Toast.LENGTH_LONG).show();
    }

    public static void mostrarErrorVolley(Context context, VolleyError error) {
        String mensaje;
        // A null networkResponse means no HTTP reply arrived, as with no connection or a timeout;
        // otherwise the status code, for example 500, goes into the message.
        if (error.networkResponse != null) {
            mensaje = context.getString(R.string.util_error_servidor, error.networkResponse.statusCode);
        } else {
            mensaje = context.getString(R.string.util_error_conexion);
        }
        Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show();
    }

    //endregion

    //region Sesion

    /** Stable per-installation id, kept in its own preferences file so logout does not change it. */
    public static String id(Context context) {
        // Kept apart from "Configuracion", which vaciarFicheroLogin clears, so the id lasts across
        // logouts.
        SharedPreferences prefs = context.getSharedPreferences("Instalacion", Context.MODE_PRIVATE);
        String id = prefs.getString("uuid", null);
        if (id == null) {
            // Only the first call creates the id; apply writes it in the background, and the value
            // is returned at once without waiting for the write.
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", id).apply();
        }
        return id;
    }

    /** Clears what ConfiguracionHolder saved, so the next start shows the login form. */
    public static boolean vaciarFicheroLogin(Context context) {
        // commit writes synchronously and returns false if the write failed, so the file is
        // already empty when the next screen reads it.
        return context.getSharedPreferences("Configuracion", Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static void abrirPantallaLogin(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the current task, so back
        // cannot return to a screen of the ended session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public static void mostrarRelogin(Activity activity) {
        Toast.makeText(activity, R.string.util_relogin, Toast.LENGTH_LONG).show();
        // The session is cleared before the login screen starts, so MainActivity finds no saved
        // user and shows the form.
        vaciarFicheroLogin(activity);
        abrirPantallaLogin(activity);
    }

    /** The user may write and reply to messages when the "mensajes" permission is "W". */
    public static boolean isPermisosMensajes(Context context) {
        // Any other value, including "R" or a missing key, gives false; calling equals on the
        // literal also handles a null entry.
        return "W".equals(ConfiguracionHolder.getConfiguracion().getPermisos().get("mensajes"));
    }

    //endregion

    //region Comunicaciones

    /** Fire-and-forget POST that marks a notification, message or circular as read. */
    public static void marcarComunicLeida(String tipo, int id, String authorization, Context context) {
        // "Mensaje" maps to "mensajes" and "Circular" to "circulares"; any other type falls to
        // "notificaciones", so tipo "Circular" with id 7 posts to circulares/leido/7.
        String ruta = tipo.equals("Mensaje") ? "mensajes" : tipo.equals("Circular") ? "circulares" : "notificaciones";
        // The body is an empty JSON object; only the id in the path marks the item.
        VolleyUtils.accesoApiCifra(context, Request.Method.POST, ConfiguracionUrls.getApiUrl(ruta + "/leido/" + id),
                "leido", new JSONObject(), VolleyUtils.defaultHeaders(authorization),
                new VolleyJSONObjectResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, String tagAux) {
                    }

                    @Override
                    public void onFailure(VolleyError e) {
                        // A failure is only logged; the user sees no message and nothing is
                        // retried.
                        Log.e("Util", "No se pudo marcar como leido " + tipo + " " + id, e);
                    }
                });
    }

    /** Turns a type code ("ausencia-justificada") into a title ("Ausencia justificada"); other text is kept. */
    public static String formatearTipoNotificacion(String texto) {
        // Only lowercase letters and digits in words joined by single "-" or "_" pass; empty text,
        // spaces, capitals or a trailing separator return the text unchanged.
        if (!texto.matches("[a-z0-9]+([-_][a-z0-9]+)*")) {
            return texto;
        }
        String titulo = texto.replaceAll("[-_]", " ");
        // Only the first letter is capitalized: "ausencia_injustificada" becomes "Ausencia
        // injustificada".
        return titulo.substring(0, 1).toUpperCase() + titulo.substring(1);
    }

    //endregion

    //region Ficheros

    public static void previsualizarAdjunto(Context context, Fichero fichero, String authorization) {
        Intent intent = new Intent(context, PreviewActivity.class);
        // Fichero is Serializable, which lets it travel as an intent extra.
        intent.putExtra(PreviewActivity.EXTRA_FICHERO, fichero);
        intent.putExtra(PreviewActivity.EXTRA_AUTHORIZATION, authorization);
        context.startActivity(intent);
    }

    /**
     * Saves the file in the public Downloads folder. Without the storage permission it is asked
     * for (code 1417) and the user downloads again once granted. abrir: open the saved file with
     * an external app afterwards (false from the preview, where the file is already on screen).
     */
    public static void descargarFicheroPermisos(final Context context, final Fichero fichero, String authorization,
                                                final boolean abrir) {
        // Checked on every call, so the method can simply be called again once the user grants
        // access.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The context must be an Activity here, or the cast throws; the answer comes to that
            // activity's permission callback with code 1417.
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISO_ESCRITURA);
            // Nothing is downloaded in this call, even if permission is granted later.
            return;
        }

        VolleyUtils.accesoApiCifraInputStream(context, Request.Method.GET, fichero.getAbsoluteUrl(), "descarga",
                VolleyUtils.defaultHeaders(authorization), new VolleyInputStreamResponseCallback() {
                    @Override
                    public void onSuccess(byte[] response, String tag) {
                        // The whole file arrives in memory as a byte array before anything is
                        // written.
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        // The server's original name is used as given, so a file of the same name
                        // in Downloads is overwritten.
                        File file = new File(dir, fichero.getOriginal_name());
                        try {
                            // The result of mkdirs is ignored; if the folder cannot be made, the
                            // stream below throws and the error toast is shown.
                            dir.mkdirs();
                            FileOutputStream out = new FileOutputStream(file);
                            out.write(response);
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.util_descarga_error, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Reached only after the bytes are written and the stream closed.
                        Toast.makeText(context, context.getString(R.string.util_descarga_ok, file.getName()), Toast.LENGTH_LONG).show();
                        if (abrir) {
                            // The type sent by the server decides which external app is offered.
                            abrirFichero(context, file, fichero.getContent_type());
                        }
                    }

                    @Override
                    public void onFailure(VolleyError volleyError) {
                        // The HTTP status, or a connection error, is shown as a toast; no file is
                        // created.
                        mostrarErrorVolley(context, volleyError);
                    }
                });
    }

    public static void PDFReaderread(Activity activity, String path) {
        // The path must point to a local file; the PDF type is set whatever its extension.
        abrirFichero(activity, new File(path), "application/pdf");
    }

    /** Opens a local file in an external viewer for its type. */
    private static void abrirFichero(Context context, File file, String tipo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), tipo);
        // NEW_TASK lets the viewer start when context is not an Activity, as in the download
        // callback.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.util_sin_visor, Toast.LENGTH_LONG).show();
        }
    }

    //endregion

    //region Imagenes

    /** Circular drawable from base64 image data, or null when it cannot be decoded. */
    public static RoundedBitmapDrawable obtenerImagen(String base64, Context context) {
        Bitmap bitmap;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which maps to the
            // null result.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // decodeByteArray returns null when the bytes are valid base64 but not an image.
        if (bitmap == null) {
            return null;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCircular(true);
        return drawable;
    }

    /** Circular drawable of the bitmap inside a white ring. */
    public static RoundedBitmapDrawable createRoundedBitmapImageDrawableWithBorder(Context context, Bitmap bitmap) {
        int borde = 4;
        // Worked case: a 100x80 bitmap gives lado 80 and an 88x88 output; it is drawn at (-6, 4),
        // so 6 pixels are cut from each side of the width.
        int lado = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap salida = Bitmap.createBitmap(lado + 2 * borde, lado + 2 * borde, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(salida);
        canvas.drawBitmap(bitmap, (salida.getWidth() - bitmap.getWidth()) / 2f,
                (salida.getHeight() - bitmap.getHeight()) / 2f, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borde);
        paint.setColor(Color.WHITE);
        // The ring is centered at (44, 44) with radius 42 and stroke 4, so it covers radii 40 to
        // 44 and its outer edge meets the output edge kept by the circular clip.
        canvas.drawCircle(salida.getWidth() / 2f, salida.getHeight() / 2f, lado / 2f + borde / 2f, paint);
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), salida);
        drawable.setCircular(true);
        return drawable;
    }

    /** Downloads an image into the ImageView and keeps the bitmap. */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView imageView;
        /**
         * Stays null until the task finishes, and also when the download or decoding fails.
         */
        private Bitmap imagenBitmap;

        public DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Runs off the main thread; only the first URL is used and the stream closes in every
            // case.
            try (InputStream in = new URL(urls[0]).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Stored even when null, so getImagenBitmap reports a failed load as null and the view
            // keeps its previous image.
            imagenBitmap = bitmap;
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        public Bitmap getImagenBitmap() {
            return imagenBitmap;
        }
    }

    //endregion

    //region Varios

    /** Runs the callback on the main thread after the given seconds. */
    public static void delay(double segundos, final DelayCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.afterDelay();
            }
        }, (long) (segundos * 1000));
    }

    /** Strips diacritics for accent-insensitive search. */
    public static String eliminarAcentos(String texto) {
        // NFD splits "ó" into "o" plus a combining mark, and \p{M} removes the mark: "canción"
        // becomes "cancion" and "ñ" becomes "n".
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static boolean isNumeric(String texto) {
        // Null, empty, "-1" and "1.5" give false; \d matches only ASCII digits, and length is not
        // limited, so "99999999999" passes although it is too large for an int.
        return texto != null && texto.matches("\\d+");
    }

    public static boolean isTablet(Context context) {
        // True for large and xlarge screens, whose size codes are at least the large value.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void ocultarTeclado(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token belongs to the whole window, so this works whichever view holds
        // focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /** Hides the keyboard when a touch starts outside the focused text field. */
    public static void ocultarTecladoAlTocarFuera(MotionEvent event, Activity activity) {
        View foco = activity.getCurrentFocus();
        // Only the start of a touch is checked; drags, and touches when no EditText has focus, are
        // ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN && foco instanceof EditText) {
            Rect rect = new Rect();
            foco.getGlobalVisibleRect(rect);
            // getGlobalVisibleRect and the raw coordinates both use screen positions, so they can
            // be compared directly.
            if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                foco.clearFocus();
                ocultarTeclado(activity);
            }
        }
    }

    /** Whether this app's process is in the foreground. */
    public static class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Context... params) {
            // The application context is used to read the service and the package name.
            Context context = params[0].getApplicationContext();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procesos = am.getRunningAppProcesses();
            // A null process list counts as not in the foreground.
            if (procesos == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo proceso : procesos) {
                // Only a process named exactly like the package counts, so a process with a
                // ":name" suffix never matches.
                if (proceso.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && proceso.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
            return false;
        }
    }

    //endregion
}
