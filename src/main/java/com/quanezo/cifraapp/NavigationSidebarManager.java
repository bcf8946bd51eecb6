/*
 * Sets up the side navigation drawer of a host activity. It finds the NavigationView, routes item
 * selection to the activity itself, fills in the version label, and shows or hides the grades,
 * agenda and receipts entries according to permission flags from the shared Configuracion. The
 * constructor does all of this work, and the static factory only calls it.
 */
package com.quanezo.cifraapp;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.TextView;

import com.quanezo.cifraapp.models.Configuracion;
import com.google.android.material.navigation.NavigationView;

import java.util.List;


public class NavigationSidebarManager {

    private Configuracion conf;

    private Activity activity;
    private NavigationView navigationView;
    private List<String> tipoUsuario;

    /**
     * The activity must contain views with the ids navigation_sidebar and versionText and must
     * implement NavigationView.OnNavigationItemSelectedListener; otherwise setup fails with a cast
     * or null error.
     */
    public NavigationSidebarManager(Activity activity, List<String> tipoUsuario) {
        this.activity = activity;
        this.tipoUsuario = tipoUsuario;
        initializeNavigation();
    }

    private void initializeNavigation() {
        conf = ConfiguracionHolder.getConfiguracion();

        navigationView = activity.findViewById(R.id.navigation_sidebar);

        // This cast throws ClassCastException at runtime when the activity does not implement the
        // listener interface.
        navigationView.setNavigationItemSelectedListener((NavigationView.OnNavigationItemSelectedListener)activity);

        // Need to set null to tint property in order to make the icons show themselves in original colors
        navigationView.setItemIconTintList(null);

        TextView tv = activity.findViewById(R.id.versionText);
        tv.setText("Versión 2.3.00.01");

        if (!TextUtils.isEmpty(tipoUsuario.toString()))
            visualizarSegunTipoUsuario();
    }

    /**
     * Each of the three entries is set to visible or hidden explicitly, so the result does not
     * depend on the menu's default visibility. For example, if puedeVerAgenda() is false,
     * nav_agenda is hidden while the other two follow their own flags.
     */
    private void visualizarSegunTipoUsuario() {
        Menu menu_lateral = navigationView.getMenu();

        //Si tiene permitido ver calificaciones-> Lo visualizamos
        if (conf.puedeVerCalificaciones()) {
            menu_lateral.findItem(R.id.nav_calificaciones).setVisible(true);
        } else {
            menu_lateral.findItem(R.id.nav_calificaciones).setVisible(false);
        }

        //Si tiene permitido ver agenda->Lo visualizamos
        if (conf.puedeVerAgenda()) {
            menu_lateral.findItem(R.id.nav_agenda).setVisible(true);
        } else {
            menu_lateral.findItem(R.id.nav_agenda).setVisible(false);
        }

        //Si tiene permitido ver recibos -> Lo visualizamos
        if (conf.puedeVerFacturas()) {
            menu_lateral.findItem(R.id.nav_recibos).setVisible(true);
        } else {
            menu_lateral.findItem(R.id.nav_recibos).setVisible(false);
        }
    }

    public static NavigationSidebarManager inicializarNavigationSidebar(Activity activity,List<String> tipoUsuario) {
        return new NavigationSidebarManager(activity, tipoUsuario);
    }

    public Activity getActivity() {
        return activity;
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }
}
