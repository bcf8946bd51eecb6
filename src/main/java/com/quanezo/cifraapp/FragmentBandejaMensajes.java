/*
 * Lists the user's received or sent messages as rows in a scrolling layout. It fetches them page
 * by page with GET requests of 30 items and appends one row per message. onCreateView chooses the
 * received tray, adds a scroll listener that asks for the next page whenever the list reaches its
 * bottom, and fires the first request. The toolbar dialog and the search view switch tray or
 * query; each resets the shared page counter and search text and clears the rows. Tapping a row
 * fetches its conversation, stores it in a static field of ConversacionActivity and starts that
 * activity.
 */
package com.quanezo.cifraapp;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.quanezo.cifraapp.models.Configuracion;
import com.quanezo.cifraapp.models.ListaConversacion;
import com.quanezo.cifraapp.models.ListaMensajes;
import com.quanezo.cifraapp.models.Mensaje;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class FragmentBandejaMensajes extends Fragment{

    /**
     * The scroll container whose first child holds the rows; its height, its child's height and
     * its scroll offset decide when the next page loads.
     */
    private ScrollView scrollBandejaRecibidos;
    /**
     * Both list fields are looked up in the activity by the same id, R.id.listaMensajes, so they
     * can refer to the same layout. Each stays null until the first row of its tray is added,
     * which is why limpiarFragment checks for null.
     */
    private LinearLayout listaMensajesRecibidos;
    private LinearLayout listaMensajesEnviados;
    /**
     * Kept in a field so onDestroyView can remove the same listener instance that onCreateView
     * added.
     */
    private ViewTreeObserver.OnScrollChangedListener observer;
    /**
     * Holds "Recibidos" or "Enviados", the only values set in this class. It picks the endpoint
     * for plain loads, for searches and for the reload on closing the search, and it is passed on
     * to the conversation screen.
     */
    private String tipoBandeja;
    /**
     * Set to true when the configured role text contains "profesor". Nothing here sets it back to
     * false, so once true it stays true for this fragment instance.
     */
    private Boolean isRolProfesor = false;
    private Toolbar toolbar;
    /**
     * Replaced with an empty object before each list request and passed as the body argument of
     * the GET call.
     */
    private JSONObject jsonParam;
    /**
     * Refreshed from ConfiguracionHolder before every list request and used for the request
     * headers and the conversation intent. iniciarActivityMen reads whatever value the last list
     * request left here.
     */
    private String Authorization;
    private Configuracion conf;
    /**
     * Shown before each request and handed to the response callback; it is also hidden explicitly
     * when building rows throws.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the most recently parsed page; each response overwrites it.
     */
    private ListaMensajes mensajes;
    /**
     * Next page number to request, starting at 1. Every response that parses increments it,
     * including an empty page or a page whose rows failed to build. A parse failure returns before
     * the increment, so the same page is requested again on the next bottom scroll. Switching
     * tray, submitting a search and closing the search reset it to 1.
     */
    private int nPaginaCargada = 1;
    private Menu menu;
    private SearchView buscador;
    private MenuItem itemBuscador;
    /**
     * Empty or null means plain tray loading. A non-empty value makes bottom scrolls fetch further
     * pages of that search instead. It is set only by a submitted query of at least 3 characters.
     */
    private String textoBuscarMensajes;
    /**
     * Formats send times as day/month/year and 24-hour hour:minute in a Spanish locale; one
     * instance is reused for every row.
     */
    private final SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es", "Es"));

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework would not call onCreateOptionsMenu, which is where the search
        // view gets wired.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // conf must be set before the first request at the end of this method, because
        // recuperarDatosLoginOnCreate reads the user's role from it.
        conf = ConfiguracionHolder.getConfiguracion();
        String spinnerTexto = getString(R.string.spinnerActDatos);
        progressDialog = Util.createDialogSpinner(getActivity(), spinnerTexto);

        // The toolbar belongs to the host activity, not to this fragment's layout, so the listener
        // set here stays on it after this view is gone. That is why the handler checks isAdded
        // before doing anything.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fragment that was replaced or removed no longer owns the toolbar.
                if (!isAdded()) {
                    return;
                }
                AlertDialog.Builder dlgAlert;
                dlgAlert = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater;
                inflater = getActivity().getLayoutInflater();
                View vlayout;
                vlayout = inflater.inflate(R.layout.dialog_bandeja_mensajes, null);

                final TextView mostrarRecibidos = vlayout.findViewById(R.id.mensajesRecibidos);
                final TextView mostrarEnviados = vlayout.findViewById(R.id.mensajesEnviados);

                dlgAlert.setView(vlayout);
                // The dialog is final so both option listeners below can dismiss it after starting
                // their load.
                final AlertDialog dialog = dlgAlert.create();

                mostrarRecibidos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Old rows are cleared and the page and search text reset before the
                        // request. Page 1 of the chosen tray is then appended to an empty list, not
                        // after the other tray's rows, and later pages are plain pages too.
                        limpiarFragment();
                        toolbar.setTitle("Recibidos");
                        tipoBandeja = "Recibidos";
                        nPaginaCargada = 1;
                        textoBuscarMensajes = "";
                        peticionJsonMensajesRecibidos();
                        dialog.dismiss();
                    }
                });
                // Same reset sequence as for received messages, pointed at the sent endpoint.
                mostrarEnviados.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        limpiarFragment();
                        toolbar.setTitle("Enviados");
                        tipoBandeja = "Enviados";
                        nPaginaCargada = 1;
                        textoBuscarMensajes = "";
                        peticionJsonMensajesEnviados();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }//Fin del onClick
        });



        final View vista = inflater.inflate(R.layout.fragment_bandeja_mensajes, container, false);
        // The listener is built before scrollBandejaRecibidos is assigned. It reads that field
        // only when a scroll happens, and by then the view has been found.
        observer = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Scroll events are ignored while this fragment's view is not on screen.
                if (vista.isShown()) {
                    int height = scrollBandejaRecibidos.getHeight();
                    // cuenta is the largest possible scroll offset: content height minus visible
                    // height. For example, rows 2000 px tall in an 800 px window give 1200, and
                    // the next page loads only when getScrollY() is exactly 1200. If the rows are
                    // shorter than the window, cuenta is negative and never matches, so no further
                    // page loads by scrolling.
                    int cuenta = (scrollBandejaRecibidos.getChildAt(0).getHeight() - height);
                    if (cuenta == scrollBandejaRecibidos.getScrollY()) {
                        // With a saved search text the next page of that search is fetched;
                        // otherwise the next page of the plain tray is fetched. Both read
                        // nPaginaCargada, which the previous response has already advanced.
                        switch (tipoBandeja) {
                            case "Recibidos":
                                if(TextUtils.isEmpty(textoBuscarMensajes)) {
                                    peticionJsonMensajesRecibidos();
                                }else{
                                    buscarMensajes(textoBuscarMensajes);
                                }
                                break;
                            case "Enviados":
                                if(TextUtils.isEmpty(textoBuscarMensajes)){
                                    peticionJsonMensajesEnviados();
                                }else{
                                    buscarMensajes(textoBuscarMensajes);
                                }
                                break;
                        }
                    }

                }
            }
        };
        //Aqui añadi el observer
        scrollBandejaRecibidos = vista.findViewById(R.id.scrollBandejaRecibidos);
        // The listener is registered on the tree observer reached through the scroll view, and
        // onDestroyView removes it from there.
        scrollBandejaRecibidos.getViewTreeObserver().addOnScrollChangedListener(observer);

        //Aqui definimos por defecto que se muestren los recibidos
        tipoBandeja = "Recibidos";
        //Por ultimo terminamos con lo mostrado en los recibidos
        peticionJsonMensajesRecibidos();

        return vista;
    }

    /**
     * Wires the menu's SearchView once; a recreated menu brings a new one, which is wired again.
     * itemBuscador must already be set, because its action view is read here.
     */
    private void activarBuscador() {
        if (buscador != itemBuscador.getActionView()) {
            buscador = (SearchView) itemBuscador.getActionView();
            buscador.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // When the list sits exactly at its bottom, this one-pixel move leaves
                        // scrollY one below cuenta. The scroll event it fires therefore does not
                        // load another page.
                        scrollBandejaRecibidos.scrollTo(0, scrollBandejaRecibidos.getScrollY() - 1);
                    }
                }
            });
            buscador.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing the search drops the query, clears the rows and reloads page 1 of
                    // the current tray as a plain listing. Returning false keeps the SearchView's
                    // default close behaviour.
                    nPaginaCargada = 1;
                    textoBuscarMensajes = "";
                    limpiarFragment();
                    switch(tipoBandeja){
                        case "Recibidos" :
                            peticionJsonMensajesRecibidos();
                            break;
                        case "Enviados" :
                            peticionJsonMensajesEnviados();
                            break;
                    }

                    return false;
                }
            });
            buscador.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Queries shorter than 3 characters are ignored, with no request and no reset.
                    // For example, "ab" does nothing, while "abc" loads page 1 of the matches.
                    if ((query != null) & (query.length() >= 3)) {
                        textoBuscarMensajes = query;
                        nPaginaCargada = 1;
                        buscarMensajes(textoBuscarMensajes);
                        // Rows are cleared after the request is issued; the new rows are added
                        // only in the response callback.
                        limpiarFragment();
                        // Empties the box without submitting it again, while textoBuscarMensajes
                        // keeps the query for later pages. Returning false lets the SearchView run
                        // its default submit handling.
                        buscador.setQuery(null, false);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every change to the query text empties the list; the tray stays empty until
                    // a submit or close loads rows again.
                    limpiarFragment();
                    return false;
                }
            });
        }

    }

    /**
     * Empties both row containers. Either may still be null if its tray has not shown a row yet,
     * and both may be the same layout.
     */
    private void limpiarFragment() {
        if (listaMensajesEnviados != null) {
           listaMensajesEnviados.removeAllViews();
        }if (listaMensajesRecibidos != null) {
           listaMensajesRecibidos.removeAllViews();
        }
    }

    /**
     * Fetches the conversation of one message and opens ConversacionActivity with it. idMensaje
     * comes from Integer.toString on the message id, so parseInt below turns it back into the same
     * int.
     */
    private void iniciarActivityMen(final String idMensaje) {
        JSONObject jsonParam = new JSONObject();
        String url = Util.ConfiguracionUrls.getApiUrl("mensajes/conversacion/" + idMensaje);
        Util.showpDialogGeneral(progressDialog);
        // Uses the Authorization left by the last list request; this method does not refresh it.
        VolleyUtils.accesoApiCifra(getActivity(), Request.Method.GET, url, "Conversacion", jsonParam, VolleyUtils.defaultHeaders(Authorization), new VolleyJSONResponseCallbackBase(getActivity(), false, progressDialog) {
            @Override
            public void onSuccess(JSONObject response, String tag) {
                super.onSuccess(response, tag);
                // The screen may have been left while the request ran.
                if (!isAdded()) {
                    return;
                }
                Intent i = new Intent(getActivity(), ConversacionActivity.class);
                i.putExtra("datosusuariologin", Authorization);
                i.putExtra("isRolProfesor", isRolProfesor);
                i.putExtra("idmen", Integer.parseInt(idMensaje));
                i.putExtra("tipo", "MensajeListado");
                i.putExtra("cadvolver", "Mensajes");
                i.putExtra("tipoMensajeRecibido", tipoBandeja);
                try {
                    // The parsed conversation is handed over through a static field, not the
                    // intent, and is in place before startActivity runs. On a parse failure the
                    // field is set to null, an error is shown and the activity is not started.
                    ConversacionActivity.listaConversacion = Util.GSON.fromJson(response.toString(), ListaConversacion.class);
                } catch (JsonSyntaxException e) {
                    Crashlytics.logException(new Exception("Error creando objeto del json de conversación", e));
                    ConversacionActivity.listaConversacion = null;
                    Util.mostrarMensaje(getActivity(), R.string.errFatalMensajeEditar);
                    return;
                }
                startActivity(i);
            }
        });
    }

    /**
     * Searches the current tray for contenido, one page of 30 at nPaginaCargada. For example, tray
     * "Recibidos", text "hola mundo" and page 2 give
     * mensajes/recibidos?content=hola%20mundo&page=2&length=30 for getApiUrl. Uri.encode escapes
     * spaces and reserved characters so the text cannot break the query string.
     */
    private void buscarMensajes(String contenido){
        String apiUrl;
        if (tipoBandeja.contains("Recibidos")) {
            apiUrl = "mensajes/recibidos";
        } else if (tipoBandeja.contains("Enviados")) {
            apiUrl = "mensajes/enviados";
        } else {
            // Any tray value other than the two known names stops here with an exception, before a
            // request is made.
            throw new RuntimeException("No se está indicando correctamente la url para buscarEnMensajesRecibidos()");
        }
        // Refreshes Authorization and the role flag before the headers are built from them.
        recuperarDatosLoginOnCreate();
        jsonParam = new JSONObject();
        String param1 = "content=" + Uri.encode(contenido);
        String pages = "page=" + Integer.toString(nPaginaCargada);
        String url = Util.ConfiguracionUrls.getApiUrl(apiUrl + "?" + param1 + "&" + pages + "&length=30");
        Util.showpDialogGeneral(progressDialog);
        VolleyUtils.accesoApiCifra(getActivity(), Request.Method.GET, url, "buscarEnRecibidos", jsonParam, VolleyUtils.defaultHeaders(Authorization), new VolleyJSONResponseCallbackBase(getActivity(), false, progressDialog) {

            @Override
            public void onSuccess(JSONObject response, String tag) {
                super.onSuccess(response, tag);
                // The screen may have been left while the request ran.
                if (!isAdded()) {
                    return;
                }
                try {
                    mensajes = Util.GSON.fromJson(response.toString(), ListaMensajes.class);
                } catch (JsonSyntaxException e) {
                    Crashlytics.logException(new Exception("Error creando objeto del json de Listado (mensajesRecibidos)", e));
                    ConversacionActivity.listaConversacion = null;
                    Util.mostrarMensaje(getActivity(), R.string.errFatalMensajeEditar);
                    return;
                }
                try {
                    if (tipoBandeja.contains("Recibidos")) {
                        // An empty page 1 means nothing matched, while an empty later page means
                        // the results ran out. Both cases only show a toast and still advance the
                        // page counter.
                        if (mensajes.getData().size() != 0) {
                            for (final Mensaje mensajeRecibido : mensajes.getData()) {
                                cargarVistaMensajeRecibido(mensajeRecibido);
                            }
                        } else {
                            if (nPaginaCargada == 1) {
                                Toast.makeText(getActivity(), "No hemos encontrado lo que buscabas.", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "No hay más datos", Toast.LENGTH_SHORT).show();
                            }

                        }
                    } else if (tipoBandeja.contains("Enviados")) {
                        if (mensajes.getData().size() != 0) {
                            for (final Mensaje mensajeEnviado : mensajes.getData()) {
                                cargarVistaMensajeEnviado(mensajeEnviado);
                            }
                        } else {
                            if (nPaginaCargada == 1) {
                                Toast.makeText(getActivity(), "No hemos encontrado lo que buscabas.", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "No hay más datos", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Util.hideDialogGeneral(progressDialog);
                    Util.mostrarExcepcion(getActivity(), e);
                }
                // Advancing after the rows are added means the next bottom scroll asks for the
                // following page of this same search.
                nPaginaCargada++;
            }
        });
    }

    /**
     * Loads the next page of received messages and appends one row per message. For example, the
     * first call after a reset requests page=1&length=30; its response sets nPaginaCargada to 2,
     * so the next bottom scroll requests page 2.
     */
    private void peticionJsonMensajesRecibidos() {
        recuperarDatosLoginOnCreate();
        jsonParam = new JSONObject();
        String pages = "page=" + Integer.toString(nPaginaCargada);
        String url = Util.ConfiguracionUrls.getApiUrl("mensajes/recibidos?" + pages + "&length=30");
        Util.showpDialogGeneral(progressDialog);
        VolleyUtils.accesoApiCifra(getActivity(), Request.Method.GET, url, "Recibidos", jsonParam, VolleyUtils.defaultHeaders(Authorization), new VolleyJSONResponseCallbackBase(getActivity(), false, progressDialog) {

            @Override
            public void onSuccess(JSONObject response, String tag) {
                super.onSuccess(response, tag);
                // The screen may have been left while the request ran.
                if (!isAdded()) {
                    return;
                }
                try {
                    mensajes = Util.GSON.fromJson(response.toString(), ListaMensajes.class);
                } catch (JsonSyntaxException e) {
                    Crashlytics.logException(new Exception("Error creando objeto del json de Listado (mensajesRecibidos)", e));
                    ConversacionActivity.listaConversacion = null;
                    Util.mostrarMensaje(getActivity(), R.string.errFatalMensajeEditar);
                    return;
                }
                try {
                    if (mensajes.getData().size() != 0) {
                        for (final Mensaje mensajeRecibido : mensajes.getData()) {
                            cargarVistaMensajeRecibido(mensajeRecibido);
                        }
                    } else {
                        // Unlike a search, an empty page here shows the same "no more data" toast
                        // whether it is the first page or a later one.
                        Toast.makeText(getActivity(), "No hay más datos", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Util.hideDialogGeneral(progressDialog);
                    Util.mostrarExcepcion(getActivity(), e);
                }
                nPaginaCargada++;
            }
        });
    }

    /**
     * Follows the same flow as the received loader, against the sent endpoint, and builds rows
     * that show recipients instead of a sender.
     */
    private void peticionJsonMensajesEnviados() {
        recuperarDatosLoginOnCreate();
        jsonParam = new JSONObject();
        String pages = "page="+Integer.toString(nPaginaCargada);
        String url = Util.ConfiguracionUrls.getApiUrl("mensajes/enviados?"+pages+"&length=30");
        Util.showpDialogGeneral(progressDialog);
        VolleyUtils.accesoApiCifra(getActivity(), Request.Method.GET, url,"Enviados", jsonParam, VolleyUtils.defaultHeaders(Authorization), new VolleyJSONResponseCallbackBase(getActivity(), false, progressDialog) {

            @Override
            public void onSuccess(JSONObject response, String tag) {
                super.onSuccess(response, tag);
                // The screen may have been left while the request ran.
                if (!isAdded()) {
                    return;
                }
                try {
                    mensajes = Util.GSON.fromJson(response.toString(), ListaMensajes.class);
                } catch (JsonSyntaxException e) {
                    Crashlytics.logException(new Exception("Error creando objeto del json de Enviados (mensajesEnviados)", e));
                    ConversacionActivity.listaConversacion = null;
                    Util.mostrarMensaje(getActivity(), R.string.errFatalMensajeEditar);
                    return;
                }
                try {
                    if (mensajes.getData().size() != 0) {
                        for (final Mensaje mensajeEnviado : mensajes.getData()) {
                            cargarVistaMensajeEnviado(mensajeEnviado);
                        }
                    } else {
                        Toast.makeText(getActivity(), "No hay más datos", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Util.hideDialogGeneral(progressDialog);
                    Util.mostrarExcepcion(getActivity(), e);
                }
                nPaginaCargada++;
            }
        });
    }

    /**
     * Fetches drafts from a single URL with no page or length parameters, appends their rows to
     * the same list layout, and increments nPaginaCargada like the other loaders.
     */
    private void peticionJsonMensajesBorradores() {
        recuperarDatosLoginOnCreate();
        jsonParam = new JSONObject();
        String url = Util.ConfiguracionUrls.getApiUrl("mensajes/borradores/");
        Util.showpDialogGeneral(progressDialog);
        VolleyUtils.accesoApiCifra(getActivity(), Request.Method.GET, url, "Borradores", jsonParam, VolleyUtils.defaultHeaders(Authorization), new VolleyJSONResponseCallbackBase(getActivity(), false, progressDialog) {

            @Override
            public void onSuccess(JSONObject response, String tag) {
                super.onSuccess(response, tag);
                // The screen may have been left while the request ran.
                if (!isAdded()) {
                    return;
                }
                try {
                    mensajes = Util.GSON.fromJson(response.toString(), ListaMensajes.class);
                } catch (JsonSyntaxException e) {
                    Crashlytics.logException(new Exception("Error creando objeto del json de Borradores (mensajesBorradores)", e));
                    ConversacionActivity.listaConversacion = null;
                    Util.mostrarMensaje(getActivity(), R.string.errFatalMensajeEditar);
                    return;
                }
                try {
                    if (mensajes.getData().size() != 0) {
                        for (final Mensaje mensajeBorrador : mensajes.getData()) {
                            cargarVistaMensajeBorrador(mensajeBorrador);
                        }
                    } else {
                        Toast.makeText(getActivity(), "No hay más datos", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Util.hideDialogGeneral(progressDialog);
                    Util.mostrarExcepcion(getActivity(), e);
                }
                nPaginaCargada++;
            }
        });
    }

    /**
     * Builds one row for a received message and appends it to the list. The list layout is looked
     * up through the activity on every call and kept in listaMensajesRecibidos so limpiarFragment
     * can clear it.
     */
    private void cargarVistaMensajeRecibido(final Mensaje mensajeRecibido) {
        listaMensajesRecibidos = getActivity().findViewById(R.id.listaMensajes);
        //metemos recursos
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is passed as parent only for layout parameters; with false the row is attached
        // by the addView call at the end.
        View child = inflater.inflate(R.layout.list_item_mens, listaMensajesRecibidos, false);
        final TextView menTitulo = child.findViewById(R.id.menTitulo);
        TextView menRemitente = child.findViewById(R.id.menRemitente);
        TextView menFecha = child.findViewById(R.id.menFecha);
        ImageView menAtt = child.findViewById(R.id.menAtachment);
        final ImageView menNewNotif = child.findViewById(R.id.menNewNotif);
        //esto muestra o oculta el adjunto del mensaje
        if (mensajeRecibido.isTiene_adjuntos() == true) {
            menAtt.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without
            // attachments line up.
            menAtt.setVisibility(View.INVISIBLE);
        }
        String image_uri = "@drawable/your_image";
        int imageResource = getResources().getIdentifier(image_uri, "drawable", getActivity().getPackageName());
        //esto es para la insignia de no leido
        if (mensajeRecibido.isLeido() == false) {
            menNewNotif.setVisibility(View.VISIBLE);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ojospupilahdpi);
            Drawable bitmapDrawable = Util.createRoundedBitmapImageDrawableWithBorder(getActivity(), bitmap);
            menNewNotif.setImageDrawable(bitmapDrawable);
        } else {
            menNewNotif.setVisibility(View.INVISIBLE);
        }

        //seteamos textos
        menTitulo.setText(mensajeRecibido.getAsunto());
        menRemitente.setText(mensajeRecibido.getRemitente());
        // getSent_at() goes to SimpleDateFormat.format, which accepts only a Date or a Number.
        menFecha.setText(formatoFecha.format(mensajeRecibido.getSent_at()));


        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //al pulsar se oculta el icono de no leido
                if (mensajeRecibido.isLeido() == false) {
                    menNewNotif.setVisibility(View.INVISIBLE);
                }
                iniciarActivityMen(Integer.toString(mensajeRecibido.getId()));
            }
        });
        listaMensajesRecibidos.addView(child);
    }

    /**
     * Builds a row for a sent message; the field that holds the sender in received rows shows the
     * recipients, under the label "Para:".
     */
    private void cargarVistaMensajeEnviado(final Mensaje mensajeEnviado) {
        listaMensajesEnviados = getActivity().findViewById(R.id.listaMensajes);
        //metemos recursos
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View child = inflater.inflate(R.layout.list_item_mens, listaMensajesEnviados, false);
        final TextView menTitulo = child.findViewById(R.id.menTitulo);
        TextView menRemitente = child.findViewById(R.id.menRemitente);
        TextView menFecha = child.findViewById(R.id.menFecha);
        TextView menDe = child.findViewById(R.id.menDe);
        ImageView menAtt = child.findViewById(R.id.menAtachment);
        //esto muestra o oculta el adjunto del mensaje
        if (mensajeEnviado.isTiene_adjuntos() == true) {
            menAtt.setVisibility(View.VISIBLE);
        } else {
            menAtt.setVisibility(View.INVISIBLE);
        }
        String image_uri = "@drawable/your_image";
        int imageResource = getResources().getIdentifier(image_uri, "drawable", getActivity().getPackageName());

        //seteamos textos
        menTitulo.setText(mensajeEnviado.getAsunto());
        menFecha.setText(formatoFecha.format(mensajeEnviado.getSent_at()));
        menDe.setText("Para:");
        //Aqui ponemos todo lo relativo a los destinatarios para cada mensaje
        String destinatarios = "";
        // Joins the recipients' full names with " | ". For example, three recipients A, B and C
        // give "A | B | C", a single recipient gives just its name, and an empty list leaves an
        // empty string.
        for (int i = 0; i < mensajeEnviado.getDestinatarios().size(); i++) {
            if (mensajeEnviado.getDestinatarios().size() != 1) {
                if (i < (mensajeEnviado.getDestinatarios().size() - 1)) {
                    destinatarios += mensajeEnviado.getDestinatarios().get(i).getNombreCompleto() + " | ";
                } else {
                    destinatarios += mensajeEnviado.getDestinatarios().get(i).getNombreCompleto();
                }
            } else {
                destinatarios += mensajeEnviado.getDestinatarios().get(i).getNombreCompleto();
            }
        }
        menRemitente.setText(destinatarios);


        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iniciarActivityMen(Integer.toString(mensajeEnviado.getId()));
            }
        });
        listaMensajesEnviados.addView(child);
    }

    /**
     * Builds a draft row from the same item layout but sets no date. The list layout is held only
     * in a local variable, not in a field.
     */
    private void cargarVistaMensajeBorrador(final Mensaje mensajeBorrador) {
        LinearLayout listaMensajesBorradores = getActivity().findViewById(R.id.listaMensajes);
        //metemos recursos
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View child = inflater.inflate(R.layout.list_item_mens, listaMensajesBorradores, false);
        final TextView menTitulo = child.findViewById(R.id.menTitulo);
        TextView menRemitente = child.findViewById(R.id.menRemitente);
        TextView menFecha = child.findViewById(R.id.menFecha);
        ImageView menAtt = child.findViewById(R.id.menAtachment);
        final ImageView menNewNotif = child.findViewById(R.id.menNewNotif);
        //esto muestra o oculta el adjunto del mensaje
        if (mensajeBorrador.isTiene_adjuntos() == true) {
            menAtt.setVisibility(View.VISIBLE);
        } else {
            menAtt.setVisibility(View.INVISIBLE);
        }
        String image_uri = "@drawable/your_image";
        int imageResource = getResources().getIdentifier(image_uri, "drawable", getActivity().getPackageName());
        //esto es para la insignia de no leido
        if (mensajeBorrador.isLeido() == false) {
            menNewNotif.setVisibility(View.VISIBLE);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ojospupilahdpi);
            Drawable bitmapDrawable = Util.createRoundedBitmapImageDrawableWithBorder(getActivity(), bitmap);
            menNewNotif.setImageDrawable(bitmapDrawable);
        } else {
            menNewNotif.setVisibility(View.INVISIBLE);
        }

        //seteamos textos
        menTitulo.setText(mensajeBorrador.getAsunto());
        menRemitente.setText(mensajeBorrador.getRemitente());

        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iniciarActivityMen(Integer.toString(mensajeBorrador.getId()));

            }
        });
        listaMensajesBorradores.addView(child);
    }

    /**
     * Runs before each list request, so the headers always use the authorization currently held by
     * ConfiguracionHolder. The role test is a case-sensitive substring match on the configured
     * type's text.
     */
    private void recuperarDatosLoginOnCreate(){
        //Recuperamos la autorizacion del login
        Authorization = ConfiguracionHolder.getAutorizacion();
        //Aqui extraigo si es profesor
        String rolUsuario = conf.getTipo().toString();
        if (rolUsuario.contains("profesor")) {
            isRolProfesor = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stores the menu and sets itemBuscador before activarBuscador runs. The framework calls
        // this whenever it builds the options menu.
        this.menu = menu;
        inflater.inflate(R.menu.menu_search_fragment_mensajes, menu);
        itemBuscador = menu.findItem(R.id.menuSearchFragmentMensajes);
        activarBuscador();

    }

    @Override
    public void onDestroyView() {
        // The listener was added to the window's observer, which outlives this view.
        scrollBandejaRecibidos.getViewTreeObserver().removeOnScrollChangedListener(observer);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // ADJUST_PAN makes the window pan to keep the focused field visible when the keyboard
        // opens, instead of resizing the layout. It is a setting of the activity's window, so it
        // is applied again on each resume.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
