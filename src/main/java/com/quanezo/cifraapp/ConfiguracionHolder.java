/*
 * Keeps the app's login configuration in static fields, together with an API authorization header
 * derived from it, and persists it as JSON in private SharedPreferences. setConfiguracion is the
 * single path that fills the header: it signs a fixed payload with the configuration's token,
 * builds the header string and saves the configuration. cargarConfiguracion reads the saved JSON
 * back and feeds it through setConfiguracion, so a successful load also recomputes the header and
 * rewrites the stored copy.
 */
package com.quanezo.cifraapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanezo.cifraapp.models.Configuracion;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

public class ConfiguracionHolder {

    /**
     * Shared by every caller in the process; it stays null until setConfiguracion or a successful
     * cargarConfiguracion runs.
     */
    private static Configuracion configuracion;

    /**
     * Value has the form "Token token=<token>:<signature>" and is rebuilt whenever the
     * configuration is replaced.
     */
    private static String autorizacion;

    private static String firma;

    //para evitar que se pueda crear una instancia externa de esta clase
    private ConfiguracionHolder() {}

    public static void setConfiguracion(Configuracion configuracion, Context ctxt){
        ConfiguracionHolder.configuracion = configuracion;
        // The signature must be computed before the header string below, which embeds it.
        firma = generarFirmaApi(ConfiguracionHolder.configuracion.getToken());
        autorizacion = "Token token="+ConfiguracionHolder.configuracion.getToken()+":" + firma;
        guardarConfiguracion(ctxt);
    }

    public static Configuracion getConfiguracion(){
        return ConfiguracionHolder.configuracion;
    }

    public static String getAutorizacion(){
        return ConfiguracionHolder.autorizacion;
    }

    /**
     * If the parsed object is null, setConfiguracion throws a NullPointerException on getToken;
     * that lands in the catch, so the method returns null instead of a configuration without a
     * header.
     */
    public static Configuracion cargarConfiguracion(Context ctxt) {
        try {
            SharedPreferences settings = ctxt.getSharedPreferences("Configuracion", ctxt.MODE_PRIVATE);
            // The fallback text is only used when nothing was saved under this key, and it is
            // handed to Gson like stored JSON.
            String configJson = settings.getString("Configuracion", "Data is not saved");

            Gson gson = new Gson();
            ConfiguracionHolder.configuracion = gson.fromJson(configJson, Configuracion.class);
            ConfiguracionHolder.setConfiguracion(configuracion, ctxt);  //para hacer el cálculo de la autorizacion
            return ConfiguracionHolder.configuracion;
        } catch (Exception e) {
            Crashlytics.logException(new Exception("Error intentando cargar de disco el fichero de login, lo borramos si es que existe", e));
            return null;
        }
    }
    private static void guardarConfiguracion(Context ctxt) {
        try {
            SharedPreferences.Editor editor = ctxt.getSharedPreferences("Configuracion", ctxt.MODE_PRIVATE).edit();
            editor.putString("Configuracion", new Gson().toJson(getConfiguracion()));
            // apply() queues the write in the background without reporting failure, so the catch
            // only sees errors raised while building the edit.
            editor.apply();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Computes HMAC-SHA256 over the UTF-8 bytes of Util.ConfiguracionUrls.getDataFirma(), keyed
     * with the token's UTF-8 bytes. Any failure, including a null token, is rethrown unchecked, so
     * setConfiguracion stops before changing the header or saving.
     */
    private static String generarFirmaApi(String token) {
        String datFirma = Util.ConfiguracionUrls.getDataFirma();
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(token.getBytes("UTF-8"), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            byte[] dataenc = sha256_HMAC.doFinal(datFirma.getBytes("UTF-8"));
            // The 32-byte MAC becomes 64 lowercase hexadecimal characters.
            byte [] charSum =Hex.encode(dataenc);
            return new String(charSum);

        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
