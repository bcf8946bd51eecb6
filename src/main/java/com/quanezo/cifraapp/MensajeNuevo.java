/*
 * Runs the screen for writing a new message with a subject, a body and a recipient list, where the
 * recipients are shown as one collapsible group. Recipients come in through the static
 * destinatariosRealesRecibidos list, which is set through the public static setter. When a result
 * with request code 1 and RESULT_OK arrives, they are merged without duplicates into
 * destinatariosRealesAlmacenados, and group 0 is refreshed. The send menu item checks the three
 * fields, disables itself and posts a request built from the stored recipients' ids. On success a
 * confirmation closes itself and then finishes the activity; on failure the item is enabled again
 * and an error dialog is shown. Pressing back asks for confirmation whenever the draft holds any
 * data.
 */
package com.quanezo.cifraapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.quanezo.cifraapp.adapters.AdapterExpandableListMensajeNuevo;
import com.quanezo.cifraapp.models.Configuracion;
import com.quanezo.cifraapp.models.Usuario;
import com.quanezo.cifraapp.models.mensajenuevo.PeticionEnviarMensaje;
import com.quanezo.cifraapp.models.mensajenuevo.RespuestaMensajeEnviado;
import com.quanezo.cifraapp.net.ApiListener;
import com.quanezo.cifraapp.views.ExpandableListConAjusteDeAltura;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MensajeNuevo extends AppCompatActivity {


    private Configuracion conf;
    private EditText textoMensaje, asuntoMensaje;
    private MenuItem itemEnviar;
    private AdapterExpandableListMensajeNuevo adapterExpandableListMensajeNuevo;

    private ExpandableListConAjusteDeAltura expandableListConAjusteDeAltura;
    /**
     * Holds the ids from the last request that was built; it is overwritten on every send attempt.
     */
    private List<Integer> idsDestinatarios;

    /**
     * Only index 0 is ever read or written, so the list always has exactly one group.
     */
    private List<String> titulosGrupos = new ArrayList<>();

    /**
     * Maps a group title to that group's child users, and the adapter reads from it. A key is
     * added for each distinct first-recipient name that was shown.
     */
    private HashMap<String, List<Usuario>> datosAdapter = new HashMap<>();
    /**
     * Static, so it is shared by every instance of this activity and outlives a single one until
     * onDestroy clears it.
     */
    private static List<Usuario> destinatariosRealesRecibidos = new ArrayList<>();
    /**
     * Recipients gathered for this draft. After the first selection it refers to the same list
     * object as destinatariosRealesRecibidos, because of the plain assignment in
     * obtenerDatosDelSelectorDeDestinatarios.
     */
    private List<Usuario> destinatariosRealesAlmacenados = new ArrayList<>();

    public static List<Usuario> getDestinatariosRealesRecibidos() {
        return destinatariosRealesRecibidos;
    }

    public static void setDestinatariosRealesRecibidos(List<Usuario> destinatariosRealesRecibidos) {
        MensajeNuevo.destinatariosRealesRecibidos = destinatariosRealesRecibidos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensaje_nuevo);
        conf = ConfiguracionHolder.getConfiguracion();
        setupNotificacionesPush();
        setupTituloActivity();
        setupLayout();
        setupListaDesplegable();
    }

    /**
     * Titles group 0 with the first stored recipient's full name and maps that name to the whole
     * stored list. For example, stored [A, B] gives the title "A's full name" with children [A,
     * B]. It does nothing while nothing is stored, which is the case when it is called from
     * onCreate.
     */
    private void setupListaDesplegable() {
        if (destinatariosRealesAlmacenados.size() != 0) {
            if (titulosGrupos != null) {
                titulosGrupos.set(0, destinatariosRealesAlmacenados.get(0).getNombreCompleto());

                datosAdapter.put(destinatariosRealesAlmacenados.get(0).getNombreCompleto(), destinatariosRealesAlmacenados);

                // The adapter holds references to titulosGrupos and datosAdapter, so this
                // notification alone is enough to redraw it with the edited data.
                adapterExpandableListMensajeNuevo.notifyDataSetChanged();
            }
        }
    }

    private void setupLayout() {
        asuntoMensaje = findViewById(R.id.editMensajeNuevoAsunto);
        textoMensaje = findViewById(R.id.textoMensajeNuevo);
        expandableListConAjusteDeAltura = findViewById(R.id.listaDesplegableMensajeNuevo);

        setupAdapterExpandableList(expandableListConAjusteDeAltura);

    }

    /**
     * The single empty title gives index 0 a value, so the later titulosGrupos.set(0, ...) call
     * has a slot to replace instead of throwing IndexOutOfBoundsException.
     */
    private void setupAdapterExpandableList(ExpandableListConAjusteDeAltura expandableList) {
        titulosGrupos = new ArrayList<>();
        titulosGrupos.add("");
        adapterExpandableListMensajeNuevo = new AdapterExpandableListMensajeNuevo(this, titulosGrupos, datosAdapter);
        expandableList.setAdapter(adapterExpandableListMensajeNuevo);

        encogerExpandableOnFocusChange(expandableList);
    }

    private void encogerExpandableOnFocusChange(final ExpandableListConAjusteDeAltura expandableListConAjusteDeAltura) {
        //Encogemos la lista desplegable de los destinatarios cuando la lista pierde el foco

        expandableListConAjusteDeAltura.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                //Si se ha ido el foco
                if (!hasFocus) {
                    // The list only ever has group 0, so losing focus always folds the recipient
                    // list away.
                    expandableListConAjusteDeAltura.collapseGroup(0);
                }
            }
        });

        // Handles expand and collapse by hand so that a group with no children, such as the
        // initial empty group, never opens.
        expandableListConAjusteDeAltura.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                if (parent.isGroupExpanded(groupPosition)) {
                    expandableListConAjusteDeAltura.collapseGroup(groupPosition);
                }
                //Si el grupo no esta expandido y tiene hijos
                else if (!parent.isGroupExpanded(groupPosition) && (adapterExpandableListMensajeNuevo.getChildrenCount(groupPosition) != 0)) {
                    expandableListConAjusteDeAltura.expandGroup(groupPosition);
                }

                //Si el group header view no tiene el foco, se lo asignamos a la lista
                if (!v.hasFocus())
                    parent.requestFocus();
                //Para que no abra el child
                return true;
            }
        });
    }


    private void setupTituloActivity() {
        //Ponemos el titulo a la ventana
        String string = getResources().getString(R.string.tituloActivityMensajeNuevo);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(string);
        }
    }

    /**
     * Registers this activity with the application object through setObj. Any exception, such as a
     * failed cast of getApplication(), is logged to Crashlytics and swallowed, so the screen still
     * opens. It is called again from onRestart so that the registration points back at this
     * activity after it returns to the foreground.
     */
    private void setupNotificacionesPush() {
        try {
            cifraeduand app = (cifraeduand) getApplication();
            app.setObj(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }


    }

    /**
     * Keeps the input order, so duplicate users in the input give duplicate ids.
     */
    private List<Integer> obtenerIdsDestinatarios(List<Usuario> destinatariosReales) {

        List<Integer> idsDestinatarios = new ArrayList<>();

        for (Usuario usuarioDestinatario : destinatariosReales) {
            idsDestinatarios.add(usuarioDestinatario.getId());
        }
        return idsDestinatarios;
    }

    /**
     * Returns true only when new recipients were stored, and onActivityResult relies on this to
     * decide whether to rebuild the list. Empty input and a merge that adds nothing both return
     * false.
     */
    private boolean obtenerDatosDelSelectorDeDestinatarios() {
        boolean alguienSeleccionado = false;

        if (noSeRecibenDatosDelSelector()) { //Si no se reciben datos del selector de destinatarios -> No cambiamos nada
            return alguienSeleccionado;
        }

        //Si se reciben datos nuevos del selector y esta no tiene ningun dato almacenado -> Almacenamos directamente
        else if (seRecibenDatosDelSelectorYNoHayDatosAlmacenados()) {
            // This stores a reference, not a copy, so both fields now name the same list.
            destinatariosRealesAlmacenados = destinatariosRealesRecibidos;
            return true;
        }

        //Si se reciben datos del selector y ya hay datos almacenados -> Mezclamos sin duplicados
        else if (hayDatosAlmacenadosYSeRecibenDatosDelSelector()) {
            return mezclarDatosSinDuplicados();

        }

        return alguienSeleccionado;
    }

    /**
     * Mutates the received list in place and relies on Usuario.equals. For example, stored [A, B]
     * and received [B, C] leave received as [C], make stored [A, B, C] and return true. Received
     * [A] becomes empty, and the call returns false.
     */
    private boolean mezclarDatosSinDuplicados() {
        boolean alguienSeleccionado = false;
        //Borramos todos los elementos que pueden estar duplicados en la lista que reciben los datos del selector
        destinatariosRealesRecibidos.removeAll(destinatariosRealesAlmacenados);

        //Si se han seleccionado nuevos destinatarios los añadimos a la lista
        if (recibidosNuevosDestinatarios(destinatariosRealesRecibidos)) {
            destinatariosRealesAlmacenados.addAll(destinatariosRealesRecibidos);
            alguienSeleccionado = true;

        }
        return alguienSeleccionado;
    }

    private boolean recibidosNuevosDestinatarios(@NonNull List<Usuario> recibidos) {
        return (recibidos.size() != 0);
    }

    private boolean noSeRecibenDatosDelSelector() {
        return (destinatariosRealesRecibidos.size() == 0);
    }

    private boolean seRecibenDatosDelSelectorYNoHayDatosAlmacenados() {
        return ((destinatariosRealesAlmacenados.size() == 0) && (destinatariosRealesRecibidos.size() != 0));
    }

    private boolean hayDatosAlmacenadosYSeRecibenDatosDelSelector() {
        return ((destinatariosRealesAlmacenados.size() != 0) && (destinatariosRealesRecibidos.size() != 0));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        setupNotificacionesPush();
    }

    /**
     * Enables or disables the given item but mutates the icon of itemEnviar, so itemEnviar must
     * already be assigned. mutate() keeps later state changes from affecting other users of the
     * same drawable.
     */
    public void activarBoton(Boolean estadoBoton, MenuItem item) {
        item.setEnabled(estadoBoton);
        Drawable d = itemEnviar.getIcon();
        if (d != null) {
            d.mutate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_enviar, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu is prepared. It caches the item that activarBoton reads through
        // itemEnviar, so the send flow depends on it running first, and it enables the item each
        // time.
        itemEnviar = menu.findItem(R.id.menu_enviar_MensajeNuevo);
        activarBoton(true, itemEnviar);
        return super.onPrepareOptionsMenu(menu);
    }

    private PeticionEnviarMensaje crearObjetoPeticionEnviarMensaje() {
        // Reads the subject and body text at call time and turns the stored recipients into an id
        // list for the request.
        PeticionEnviarMensaje peticionEnviarMensaje = new PeticionEnviarMensaje();
        //Cogemos todas las id de los destinatarios que han sido seleccionados
        idsDestinatarios = obtenerIdsDestinatarios(destinatariosRealesAlmacenados);
        //Setteamos todos los datos necesarios para el envío del mensaje
        peticionEnviarMensaje.setAsunto(asuntoMensaje.getText().toString());
        peticionEnviarMensaje.setTexto(textoMensaje.getText().toString());
        peticionEnviarMensaje.setUsuario_ids(idsDestinatarios);
        return peticionEnviarMensaje;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Comprobamos que sea el selector de mensajes
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The list is redrawn only when the merge actually stored someone new.
                if (obtenerDatosDelSelectorDeDestinatarios())
                    setupListaDesplegable();
            }
            if (resultCode == RESULT_CANCELED) {
                System.out.println("El selector no ha añadido datos");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuSeleccionado = item.getItemId();

        if (menuSeleccionado == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (menuSeleccionado == R.id.menu_enviar_MensajeNuevo) {
            enviarMensajeSiLosCamposEstanCompletos();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks recipients, then subject, then body, and shows only the first missing one's toast.
     * The checks are for exact emptiness, so a subject made of spaces passes.
     */
    private void enviarMensajeSiLosCamposEstanCompletos() {

        if (destinatariosRealesAlmacenados.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.DestinatariosObligatorios, Toast.LENGTH_SHORT).show();
        } else if (asuntoMensaje.getText().toString().isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.AsuntoObligatorio, Toast.LENGTH_SHORT).show();
        } else if (textoMensaje.getText().toString().isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.MensajeObligatorio, Toast.LENGTH_SHORT).show();
        } else {
            enviarMensajeNuevo();
        }
    }

    /**
     * Timeline: the dialog is shown and, after 2500 ms, dismissed if it is still open. Its dismiss
     * listener then posts finish() 500 ms later, so the screen closes about 3 s after a send. If
     * the user dismisses the dialog earlier, the finish also comes earlier.
     */
    private void confirmacionEnvioMensaje() {
        final AlertDialog dialog = new AlertDialog.Builder(MensajeNuevo.this).create();
        dialog.setTitle(R.string.tituloConfirmacionMensajeEnviado);
        //Cargamos la animación
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimacionAlertDialog;
        dialog.setMessage(getResources().getString(R.string.mensajeConfirmacionMensajeEnviado));
        dialog.setIcon(getResources().getDrawable(R.drawable.ic_check_verde_24dp));
        dialog.show();

        // Created on the main thread, so both runnables run on the UI thread, where dismissing the
        // dialog and finishing the activity are allowed.
        final Handler h = new Handler();

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };

        //Quitamos el activity del mensaje
        final Runnable salirVentana = new Runnable() {
            @Override
            public void run() {
                MensajeNuevo.this.finish();
            }
        };

        //Cerramos el alert dialog tras un delay

        h.postDelayed(r, 2500);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //Cuando se cierra el alertDialog se cierra esta ventana tras un medio segundo
                h.postDelayed(salirVentana, 500);
            }
        });
    }

    private void enviarMensajeNuevo() {
        // Disabled while the request runs, so the message is posted once.
        activarBoton(false, itemEnviar);

        // The request body comes from crearObjetoPeticionEnviarMensaje, which is evaluated before
        // the call is made. The endpoint path is resolved through Util.ConfiguracionUrls.
        VolleyUtils.apiPostRequest(this, Util.ConfiguracionUrls.getApiUrl("mensajes/enviar"), crearObjetoPeticionEnviarMensaje(), new ApiListener<RespuestaMensajeEnviado>(RespuestaMensajeEnviado.class) {

            @Override
            public void onSuccess(RespuestaMensajeEnviado response) {
                // The user may have left and discarded the draft meanwhile.
                if (isFinishing()) {
                    return;
                }
                confirmacionEnvioMensaje();

            }

            @Override
            public void onFailure(VolleyError error) {
                // There is no dialog once the activity is finishing. Otherwise the send item is
                // enabled again so that the user can retry.
                if (isFinishing()) {
                    return;
                }
                activarBoton(true, itemEnviar);
                mensajeErrorAlEnviarElMensaje();

            }
        });
    }

    /**
     * Shows an error with a single OK button that only closes the dialog, so the draft stays
     * intact for a retry.
     */
    private void mensajeErrorAlEnviarElMensaje() {
        AlertDialog.Builder errorAlEnviarMensajePopUp = new AlertDialog.Builder(MensajeNuevo.this);
        errorAlEnviarMensajePopUp.setTitle(R.string.tituloErrorAlEnviarMensaje);
        errorAlEnviarMensajePopUp.setMessage(R.string.mensajeErrorAlEnviarMensaje);
        errorAlEnviarMensajePopUp.setIcon(getResources().getDrawable(R.drawable.ic_clear_red_24dp));
        errorAlEnviarMensajePopUp.setNegativeButton("OK", null);
        AlertDialog errorAlEnviarMensajeAlert = errorAlEnviarMensajePopUp.create();
        errorAlEnviarMensajeAlert.getWindow().getAttributes().windowAnimations = R.style.AnimacionAlertDialog;
        errorAlEnviarMensajeAlert.show();
    }

    @Override
    public void onBackPressed() {
        if (comprobarSiHayDatosMensaje()) {
            dialogoConfirmacionPerderCambios();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any non-empty subject, any non-empty body or at least one stored recipient counts as draft
     * data. The checks stop at the first hit.
     */
    private boolean comprobarSiHayDatosMensaje() {
        if (asuntoMensaje.getText().toString().length() > 0) {
            return true;
        } else if (textoMensaje.getText().toString().length() > 0) {
            return true;
        } else if (destinatariosRealesAlmacenados != null) {
            return (destinatariosRealesAlmacenados.size() > 0);
        }
        return false;
    }

    /**
     * "Yes" discards the draft by finishing the activity; "No" has no listener and only closes the
     * dialog.
     */
    private void dialogoConfirmacionPerderCambios() {
        new AlertDialog.Builder(MensajeNuevo.this)
                .setTitle(R.string.tituloDialogConfirmacionSalirMensajeNuevo)
                .setMessage(R.string.mensajeDialogConfirmacionSalirMensajeNuevo)
                .setPositiveButton(R.string.Si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.No, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the shared static list so that the next instance does not start with stale
        // recipients. Because the stored list may be that same object, this also empties it.
        destinatariosRealesRecibidos.clear();
    }
}
