/*
 * Shows the received-messages inbox on the shared Comunicaciones screen. onCreate lets the
 * superclass build the screen first. setupActivity then marks messages as the active section,
 * checks the Mensajes bottom tab, hides the notifications list and inflates the inbox layout into
 * its container. setupRecibidos next places a FragmentBandejaMensajes in contenedor_fragments
 * under the title "Recibidos". The container's top and bottom margins are set after the first
 * layout pass measures the toolbar and bottom bar. The options menu shows the new-message item
 * only when the "mensajes" permission in the stored Configuracion equals "W".
 */
package com.quanezo.cifraapp;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.quanezo.cifraapp.models.Configuracion;

public class BandejaMensajesActivity extends Comunicaciones {

    private Configuracion conf;
    RelativeLayout contenedorBandejaMensajes;

    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setupActivity reads toolbar, bottomNavigationView and other fields this class does not
        // declare, so the superclass setup runs before it.
        super.onCreate(savedInstanceState);

        setupActivity();

        setupRecibidos();

        // conf is only read in onPrepareOptionsMenu, so it must be assigned before the options
        // menu is prepared.
        conf = ConfiguracionHolder.getConfiguracion();

    }

    private void setupRecibidos(){

        FragmentBandejaMensajes fragment = new FragmentBandejaMensajes();

        toolbar.setTitle("Recibidos");

        FragmentTransaction transaction=getFragmentManager().beginTransaction();

        // replace removes any fragment already in contenedor_fragments before adding this one, and
        // the tag lets it be looked up later by name.
        transaction.replace(R.id.contenedor_fragments,fragment,"fragmentBandejaMensajes");

        transaction.commit();

    }

    private void setupActivity(){

        // This class declares its own toolbar field, which hides the inherited one; setupRecibidos
        // and the layout listener use this copy.
        toolbar = super.toolbar;

        super.resizeListView();

        super.actualizarBarraTitulo(Util.ctesCifra.Mensajes);

        iconoSelecionTipoBandeja.setVisibility(View.VISIBLE);


        super.lanzarContactos();

        // Exactly one section flag is true here, marking messages as the active section.
        ActivadoNot = false;
        ActivadoMen = true;
        ActivadoCir = false;
        ActivadoCom = false;

        super.actualizarBadge();

        //Actualizar bottomBar
        bottomNavigationView.getMenu().findItem(R.id.menutab_mensajes).setChecked(true);

        //Ocultar listado Notificaciones
        ListView lstNot = findViewById(R.id.listadoNotComunic);
        lstNot.setVisibility(View.GONE);

        //Cargar la bandeja de mensajes
        contenedorBandejaMensajes = findViewById(R.id.contenedorBandejaMensajes);
        // Inflated with no parent, so it is attached by the addView call at the end of this
        // method.
        bandejaMensajesActivity = getLayoutInflater().inflate(R.layout.activity_bandeja_mensajes, null);

        // getHeight returns zero before the first measure and layout, so the heights are read in a
        // global layout callback.
        ViewTreeObserver vto = vistaHome.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bottomNavigationMenuView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    bottomNavigationView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    bottomNavigationView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int TOOLBAR_HEIGHT = toolbar.getHeight();
                    int BOTTOM_NAV_HEIGHT = bottomNavigationMenuView.getHeight();

                    // Copies the container's current params and replaces only the margins: a 56px
                    // toolbar and a 48px bottom bar give 0, 56, 0, 48.
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(contenedorBandejaMensajes.getLayoutParams());
                    rlp.setMargins(0, TOOLBAR_HEIGHT, 0, BOTTOM_NAV_HEIGHT);
                    contenedorBandejaMensajes.setLayoutParams(rlp);
                }
            });
        }
        contenedorBandejaMensajes.addView(bandejaMensajesActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition animation when this screen is
        // left.
        overridePendingTransition(0, 0);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        nuevoMensaje = menu.findItem(R.id.menu_nuevomensaje);

        // The user type selects a branch, but every branch applies the same test: "W" shows the
        // new-message item, and any other value hides it.
        if (conf.getTipo().toString().contains("profesor")){

            if (conf.getPermisos().get("mensajes").equals("W")){

                nuevoMensaje.setVisible(true);

            }else{

                nuevoMensaje.setVisible(false);

            }

        }else  if (conf.getTipo().toString().contains("padre")){

            if (conf.getPermisos().get("mensajes").equals("W")){

                nuevoMensaje.setVisible(true);

            }else{

                nuevoMensaje.setVisible(false);

            }
        }else{

            if (conf.getPermisos().get("mensajes").equals("W")){

                nuevoMensaje.setVisible(true);

            }else{

                nuevoMensaje.setVisible(false);

            }
        }

        // Search and settings are hidden on this screen whatever the permissions are.
        itemBuscar = menu.findItem(R.id.menuSearch);
        itemBuscar.setVisible(false);
        botonSalir = menu.findItem(R.id.action_settings);
        botonSalir.setVisible(false);

        // Returning true lets the menu be shown.
        return true;
    }

}
