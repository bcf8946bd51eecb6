/*
 * Checks that a session saved through ConfiguracionHolder comes back from storage with the same
 * id, name and authorization header, and that nothing stored gives null. Robolectric gives each
 * test a fresh application, so the second test starts with nothing saved.
 */
package com.quanezo.cifraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanezo.cifraapp.models.Configuracion;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionHolderTest {

    @Test
    public void unaSesionGuardadaVuelveConLaMismaAutorizacion() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Configuracion conf = Util.GSON.fromJson("{\"id\":7,\"nombre\":\"Ana\",\"token\":\"abc\"}", Configuracion.class);
        ConfiguracionHolder.setConfiguracion(conf, ctx);
        String autorizacion = ConfiguracionHolder.getAutorizacion();
        // The expected header is the token, a colon, then 64 lowercase hex characters, so the
        // check holds for token abc whatever the hex part is.
        assertTrue(autorizacion, autorizacion.matches("Token token=abc:[0-9a-f]{64}"));

        Field f = ConfiguracionHolder.class.getDeclaredField("autorizacion");
        f.setAccessible(true);
        // Nulling the static field drops the in-memory header, so the reload below must rebuild it
        // from what setConfiguracion stored.
        f.set(null, null);
        Configuracion cargada = ConfiguracionHolder.cargarConfiguracion(ctx);
        assertEquals(Integer.valueOf(7), cargada.getId());
        assertEquals("Ana", cargada.getNombre());
        assertEquals(autorizacion, ConfiguracionHolder.getAutorizacion());
    }

    @Test
    public void sinNadaGuardadoDaNull() {
        assertNull(ConfiguracionHolder.cargarConfiguracion(RuntimeEnvironment.getApplication()));
    }
}
