/*
 * Turns lists of string-keyed maps into rows and pages for the app's list screens. Each
 * ArrayAdapter subclass inflates its row layout once, stores a holder of the row's widgets in the
 * view's tag, and on later calls reuses that holder to rebind whatever map sits at the requested
 * position. SamplePagerAdapter builds one page per evaluation and, when a page becomes primary,
 * filters subjects and their child subjects into a new ListadoCalifAsignaturasSimpleArrayAdapter
 * for the grades ListView. CustomAdapterCheckList writes each row's "marcado" flag back into the
 * caller's maps and enables the send menu item while any row is marked. The static helpers
 * esTutelado and esLogueado let the notifications adapter choose which ward's photo to show.
 */
package com.quanezo.cifraapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Esta clase contiene varios objetos necesarios para cargar los datos de las listas en la aplicación.
 */

public class Adapters extends AppCompatActivity {


    /**
     * Paginador de evaluaciones que carga en la lista las calificaciones de la evaluación mostrada.
     */

    public static class SamplePagerAdapter extends PagerAdapter{

        /**
         * One map per page, in page order; "evaluacion_nombre" is the page title and
         * "evaluacion_id" is the key used to filter asig when that page becomes primary.
         */
        private final ArrayList<HashMap<String,String>> eval;
        /**
         * Top-level subjects of every evaluation together; each entry must carry "evaluacion_id"
         * and "asignatura_id", because setPrimaryItem calls equals on both values.
         */
        private final ArrayList<HashMap<String,String>> asig;
        /**
         * Child subjects, linked to a parent by "asignatura_id_padre" and to an evaluation by
         * "evaluacion_id"; they are only listed when their parent passes the evaluation filter.
         */
        private final ArrayList<HashMap<String,String>> hijas;
        /**
         * List outside the pager that gets a new adapter each time a page becomes primary, so it
         * always shows the current evaluation's grades.
         */
        private final ListView lvAsig;
        private Activity mContext;

        /**
         * The three lists are stored as given, so changes the caller makes to them later show up
         * on the next page build or setPrimaryItem call.
         */
        SamplePagerAdapter(Activity mContext,ArrayList<HashMap<String,String>> eval, ArrayList<HashMap<String,String>> asig ,ArrayList<HashMap<String,String>> hijas ,ListView lvAsig){
            this.mContext = mContext;
            this.eval=eval;
            this.asig=asig;
            this.hijas=hijas;
            this.lvAsig =lvAsig;
        }

        /**
         * The page count equals the number of evaluations; an empty eval list gives a pager with
         * no pages, and then setPrimaryItem is never reached.
         */
        public int getCount() {
            //return the number of pages
            return eval.size();
        }

        /**
         * Builds a bare TextView showing the evaluation name and returns the view itself as the
         * page key, which is why isViewFromObject can compare by identity and destroyItem can cast
         * the key back to TextView.
         */
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            String evalName = eval.get(position).get("evaluacion_nombre");
            //Set de la vista
            TextView textView=new TextView(mContext);
            textView.setText(evalName);
            textView.setTextColor(mContext.getResources().getColor(R.color.colorCifra));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
            // The page fills the whole pager; the text size is given in dip, so it scales with
            // screen density but ignores the user's font scale.
            container.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            return textView;
        }

        /**
         * Removes the same TextView that instantiateItem added, so the key and the view must stay
         * the same object.
         */
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((TextView) object);
        }

        /**
         * Runs whenever the pager settles on a page and rebuilds the grades list for that page's
         * evaluation, creating a new adapter and a new filtered list on every call.
         */
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);

            // Visibility depends on the unfiltered asig list, so when subjects exist for other
            // evaluations but not this one, the list and header stay visible with zero rows.
            if(asig.size()>0) {
                lvAsig.setVisibility(View.VISIBLE);
                mContext.findViewById(R.id.headerCalificaciones).setVisibility(View.VISIBLE);
            } else {
                lvAsig.setVisibility(View.INVISIBLE);
                mContext.findViewById(R.id.headerCalificaciones).setVisibility(View.INVISIBLE);
            }

            //Recibe la posición  de la página que se ha mostrado y se cargará la lista de calificaciones.
            String eval_id = eval.get(position).get("evaluacion_id");

            // Built in the order parent, then its children, then the next parent: for eval_id "2",
            // asig [A(id 10, eval 2), B(id 11, eval 3)] and hijas [H(padre 10, eval 2)], the list
            // becomes [A, H].
            ArrayList<HashMap<String,String>> asig_eval=new ArrayList<>();
            for(HashMap<String,String> a : asig){

                // A subject is kept only if its evaluacion_id equals the current page's id; a map
                // missing that key throws here instead of being skipped.
                if(a.get("evaluacion_id").equals(eval_id)){
                    asig_eval.add(a);
                    for(HashMap<String,String> h : hijas){

                        // A child is added right after its parent only when it names that parent
                        // and belongs to the same evaluation; a child whose parent is in another
                        // evaluation is never listed. Duplicates in hijas produce duplicate rows.
                        if ((a.get("asignatura_id").equals(h.get("asignatura_id_padre")))&& (a.get("evaluacion_id").equals(h.get("evaluacion_id")))){
                            asig_eval.add(h);
                        }
                    }
                }
            }

            // Se cargan en la lista las asignaturas de la evaluación indicada
            ListadoCalifAsignaturasSimpleArrayAdapter adapterCalif = new ListadoCalifAsignaturasSimpleArrayAdapter(mContext, asig_eval);
            // The child rows still carry "asignatura_id_padre", which
            // ListadoCalifAsignaturasSimpleArrayAdapter reads to indent them.
            lvAsig.setAdapter(adapterCalif);

        }

        /**
         * Works because the page key returned by instantiateItem is the view itself.
         */
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view==object;
        }
    }

    /**
     * Adaptador para una lista de destinatarios marcables; habilita la acción de enviar
     * cuando hay al menos uno marcado.
     */
    public static class CustomAdapterCheckList extends BaseAdapter {

        /**
         * Menu action that is enabled and tinted from the current marked state after every tap on
         * a row.
         */
        final MenuItem itemEnviar;
        final Context context;
        final LayoutInflater inflter;
        /**
         * The caller's list, updated in place: taps write "true" or "false" into each map's
         * "marcado" entry, so the caller can read the selection straight from it.
         */
        private final ArrayList<HashMap<String,String>> values;

        CustomAdapterCheckList(Context applicationContext, ArrayList<HashMap<String, String>> nList, MenuItem itemEnviar) {
            this.context = applicationContext;
            this.values = nList;
            this.itemEnviar = itemEnviar;
            inflter = LayoutInflater.from(applicationContext);
        }

        public int getCount() {
            return values.size();
        }
        /**
         * Neither an item object nor a stable id is exposed here; getView reads row data from
         * values by position instead.
         */
        public Object getItem(int i) {
            return null;
        }
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Each map must hold "marcado" as "true" or "false" plus "nombre" and "apellidos"; the
         * full name is joined with one space.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if(inflter!=null) {
                // A fresh row is inflated on every call and the recycled view passed in is
                // ignored, so each row gets its own click listener tied to this position.
                view = inflter.inflate(R.layout.list_item_checked_mensaje_nuevo, parent, false);

                final CheckedTextView simpleCheckedTextView = view.findViewById(R.id.checkedTextViewMensajeNuevo);

                HashMap<String, String> destinatario = values.get(position);
                String nombreCompleto = destinatario.get("nombre") + " " + destinatario.get("apellidos");
                String marcado = destinatario.get("marcado");

                simpleCheckedTextView.setText(nombreCompleto);

                // The checkmark drawable is removed entirely when unmarked, rather than left in an
                // unchecked state, so unmarked rows show no mark at all.
                if (marcado.equals("true")) {
                    simpleCheckedTextView.setCheckMarkDrawable(R.drawable.checkedmdpi);
                    simpleCheckedTextView.setChecked(true);
                } else {
                    simpleCheckedTextView.setCheckMarkDrawable(0);
                    simpleCheckedTextView.setChecked(false);
                }

                // Taps toggle the row directly on the widget, with no notifyDataSetChanged, and
                // then recompute the send action from the whole list.
                simpleCheckedTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (simpleCheckedTextView.isChecked()) {
                            simpleCheckedTextView.setCheckMarkDrawable(0);
                            simpleCheckedTextView.setChecked(false);
                            // Writing the state back into the map is what keeps the mark when the
                            // row is rebuilt after scrolling, since getView restores the check
                            // from "marcado".
                            values.get(position).put("marcado", "false");
                        } else {
                            simpleCheckedTextView.setCheckMarkDrawable(R.drawable.checkedmdpi);
                            simpleCheckedTextView.setChecked(true);
                            values.get(position).put("marcado", "true");
                        }

                        // Scans every entry instead of counting changes, so the result is correct
                        // even if the caller edited "marcado" values elsewhere; one "true" is
                        // enough to enable sending.
                        Boolean hayMarcados = false;
                        for (final Map<String, String> destinatario : values) {
                            String marcado = destinatario.get("marcado");
                            if (marcado.equals("true")) {
                                hayMarcados = true;
                            }
                        }

                        Integer colorIcono;
                        if (hayMarcados) {
                            colorIcono = R.color.colorCifra;
                        } else {
                            colorIcono = R.color.colorFondoGrisMedio;
                        }

                        // Disabling alone does not change the icon's look, so the tint below gives
                        // the visible cue: the brand color when any row is marked, medium grey
                        // when none are.
                        itemEnviar.setEnabled(hayMarcados);
                        final Drawable icono = itemEnviar.getIcon();
                        if (icono != null) {
                            // mutate gives this icon its own drawable state, so the color filter
                            // does not spread to other places that share the same drawable
                            // resource.
                            icono.mutate();
                            icono.setColorFilter(context.getResources().getColor(colorIcono), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                });
            }
            // When the inflater is null, the incoming view is returned unchanged, possibly null.
            return view;
        }
    }

    /**
     * Row adapter for the lines of a receipt, showing student name, service name and the line
     * amount.
     */
    static class ListadoRecibosDetalleSimpleArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        private final Context context;
        private final ArrayList<HashMap<String,String>> values;


        ListadoRecibosDetalleSimpleArrayAdapter(Context context, ArrayList<HashMap<String,String>> values) {
            super(context, R.layout.list_item_detalle_recibos, values);
            this.context = context;
            this.values = values;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            // The inflater comes from the system service on every call; if it is null, nothing is
            // bound and convertView is returned as passed in.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderRecibosDetalle holder;
            if (inflater != null) {
                // A null convertView means a new row: its widgets are looked up once and cached in
                // the tag, and recycled rows reuse that holder instead of calling findViewById
                // again.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_detalle_recibos, parent, false);
                    // well set up the ViewHolder
                    holder = new ViewHolderRecibosDetalle();
                    holder.Nombre = convertView.findViewById(R.id.detalleAlumnoRecibo);
                    holder.Servicio = convertView.findViewById(R.id.detalleServiciooRecibo);
                    holder.Importe = convertView.findViewById(R.id.detalleImporteRecibo);
                    // store the holder with the view.
                    convertView.setTag(holder);
                } else { // just use it
                    holder = (ViewHolderRecibosDetalle) convertView.getTag();
                }

                // Every field defaults to an empty string, so a missing key leaves that widget
                // blank instead of showing text from the recycled row.
                HashMap<String, String> map = values.get(position);
                String nombre = "";
                String apellidos = "";
                String servicio = "";
                String importe = "";

                if (map.containsKey("nombre_usuario")){
                    nombre = map.get("nombre_usuario");
                }

                if (map.containsKey("apellidos_usuario")){
                    apellidos = map.get("apellidos_usuario");
                }

                if (map.containsKey("nombre_servicio")){
                    servicio = map.get("nombre_servicio");
                }

                // The euro sign is only appended when the amount key exists: "12.50" becomes
                // "12.50 €", while a missing amount stays blank with no sign.
                if (map.containsKey("importe_lin")){
                    importe = map.get("importe_lin");
                    importe = importe+" €";
                }


                // Name and surname are always joined with a space, so a row with neither key shows
                // a single space.
                String nomAlumno = nombre+" "+apellidos;

                holder.Nombre.setText(nomAlumno);
                holder.Servicio.setText(servicio);
                holder.Importe.setText(importe);


            }

            return convertView;
        }

    }

    /**
     * Widget cache stored in each receipt line row's tag; its fields are filled once when the row
     * is first inflated.
     */
    private static class ViewHolderRecibosDetalle {
        private TextView Nombre;
        private TextView Servicio;
        private TextView Importe;
    }

    /**
     * Row adapter for the receipt list, showing invoice number, date, amount and payment status.
     */
    static class ListadoRecibosSimpleArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        private final Context context;
        private final ArrayList<HashMap<String,String>> values;


        ListadoRecibosSimpleArrayAdapter(Context context, ArrayList<HashMap<String,String>> values) {
            super(context, R.layout.list_item_recibos, values);
            this.context = context;
            this.values = values;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderRecibos holder;
            if (inflater != null) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_recibos, parent, false);
                    // well set up the ViewHolder
                    holder = new ViewHolderRecibos();
                    holder.Recibo = convertView.findViewById(R.id.recibosListRecibo);
                    holder.Importe = convertView.findViewById(R.id.recibosListImporte);
                    holder.Fecha = convertView.findViewById(R.id.recibosListFecha);
                    holder.Estado = convertView.findViewById(R.id.recibosListEstado);
                    // store the holder with the view.
                    convertView.setTag(holder);
                } else { // just use it
                    holder = (ViewHolderRecibos) convertView.getTag();
                }

                HashMap<String, String> map = values.get(position);
                // The "Factura: " label shows even when "serie_numero" is missing, just with no
                // number after it.
                String num_serie = "Factura: ";
                String fecha = "";
                String importe = "";
                String estado = "";

                if (map.containsKey("serie_numero")){
                    num_serie = "Factura: "+map.get("serie_numero");
                }

                if (map.containsKey("fecha")){
                    fecha = map.get("fecha");
                }

                if (map.containsKey("importe")){
                    importe = map.get("importe");
                    importe = importe+" €";
                }

                // Status is matched case-insensitively, so "Pagado" and "PAGADO" get the same
                // color; any other value gets black. The color is only set when the "estado" key
                // exists.
                if (map.containsKey("estado")){
                    estado = map.get("estado");
                    switch (estado.toLowerCase()){
                        case "pagado":
                            holder.Estado.setTextColor(Color.parseColor("#23C87D"));
                            break;
                        case "pendiente":
                            holder.Estado.setTextColor(Color.parseColor("#FE1D12"));
                            break;
                        default:
                            holder.Estado.setTextColor(Color.parseColor("#000000"));
                    }
                }

                // The amount is set bold on every bind, so recycled rows show it the same way.
                holder.Importe.setTypeface(null, Typeface.BOLD);

                holder.Recibo.setText(num_serie);
                holder.Fecha.setText(fecha);
                holder.Importe.setText(importe);
                holder.Estado.setText(estado);


            }

            return convertView;
        }

    }

    /**
     * Widget cache for a receipt row, stored in the row's tag.
     */
    private static class ViewHolderRecibos {
        private TextView Recibo;
        private TextView Importe;
        private TextView Fecha;
        private TextView Estado;
    }

    /**
     * Adaptador para mostrar el listado de los distintos contactos.
     */

    static class ContactosListSimpleArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        private final Context context;
        private final ArrayList<HashMap<String,String>> values;


        /**
         * The same list goes to the superclass, which supplies the row count, and is kept here for
         * reading rows by position.
         */
        ContactosListSimpleArrayAdapter(Context context, ArrayList<HashMap<String, String>> values) {
            super(context, R.layout.list_item_contactos, values);
            this.context = context;
            this.values = values;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderContactos holder;
            if (inflater != null) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_contactos, parent, false);
                    // well set up the ViewHolder
                    holder = new ViewHolderContactos();
                    holder.contactos = convertView.findViewById(R.id.textViewContactos);

                    // store the holder with the view.
                    convertView.setTag(holder);
                } else { // just use it
                    holder = (ViewHolderContactos) convertView.getTag();
                }

                HashMap<String, String> map = values.get(position);
                String apellidos = "";

                // Surnames get their leading space only when present, so a contact without
                // surnames shows just the name with no trailing space.
                if (map.get("apellidos") != null){
                    apellidos = " "+map.get("apellidos");
                }

                // The "nombre" value is concatenated as is; Java string concatenation renders a
                // null name as the text "null".
                String nombreCompleto = map.get("nombre")+apellidos;

                holder.contactos.setText(nombreCompleto);

            }
            return convertView;
        }

    }

    /**
     * Widget cache for a contact row, stored in the row's tag.
     */
    private static class ViewHolderContactos {
        private TextView contactos;
    }

    /**
     * Adaptador para mostrar un listado de las distintas asignaturas donde se muestran las calificaciones.
     */

    static class ListadoCalifAsignaturasSimpleArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        private final Context context;
        private final ArrayList<HashMap<String,String>> values;


        ListadoCalifAsignaturasSimpleArrayAdapter(Context context, ArrayList<HashMap<String,String>> values) {
            super(context, R.layout.list_item_calificaciones_asig, values);
            this.context = context;
            this.values = values;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderCalificacionesAsig holder;
            if (inflater != null) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_calificaciones_asig, parent, false);
                    // well set up the ViewHolder
                    holder = new ViewHolderCalificacionesAsig();
                    holder.asignaturas = convertView.findViewById(R.id.calificacionesAsig);
                    holder.notas = convertView.findViewById(R.id.calificacionesNota);
                    // store the holder with the view.
                    convertView.setTag(holder);
                } else { // just use it
                    holder = (ViewHolderCalificacionesAsig) convertView.getTag();
                }

                HashMap<String, String> map = values.get(position);

                // Rows with "asignatura_id_padre" are the child subjects that SamplePagerAdapter
                // puts under their parent, and they get 20 more pixels of left padding (38 against
                // 18). setPadding takes raw pixels, so the gap looks smaller on denser screens.
                if(map.containsKey("asignatura_id_padre")){
                    holder.asignaturas.setPadding(38,5,0,0);
                } else {
                    holder.asignaturas.setPadding(18,5,0,0);
                }

                String asignatura = map.get("asignatura");
                String nota = map.get("nota");

                holder.asignaturas.setText(asignatura);
                holder.notas.setText(nota);

                // The color is reset to black before the check below, because a recycled row may
                // still be blue from a previous grade.
                holder.notas.setTextColor(Color.BLACK); // Color principal.

                // Si se trata de la nota media la destacamos en otro color.
                //noinspection ConstantConditions
                if(nota != null) {
                    // Any '*' anywhere in the grade turns it blue: "7.5*" is blue, "7.5" stays
                    // black; a null grade keeps black.
                    if (nota.indexOf('*') != -1) {
                        holder.notas.setTextColor(Color.BLUE);
                    }
                }
            }

            return convertView;
        }

    }

    private static class ViewHolderCalificacionesAsig {
        private TextView asignaturas;
        private TextView notas;
    }

    /**
     * Row adapter for the ward list, showing "name, surnames", bold text for the marked ward, and
     * a photo.
     */
    static class ListadoTuteladosSimpleArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        private final Context context;
        private final ArrayList<HashMap<String,String>> values;


        ListadoTuteladosSimpleArrayAdapter(Context context, ArrayList<HashMap<String, String>> values) {
            super(context, R.layout.list_item_tutelados, values);
            this.context = context;
            this.values = values;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderListadoTutelados holder;
            if (inflater != null) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_tutelados, parent, false);
                    // well set up the ViewHolder
                    holder = new ViewHolderListadoTutelados();
                    holder.tituloTextView = convertView.findViewById(R.id.tuteladoTitulo);
                    holder.iconImageView = convertView.findViewById(R.id.tuteladoImage);
                    // store the holder with the view.
                    convertView.setTag(holder);
                } else { // just use it
                    holder = (ViewHolderListadoTutelados) convertView.getTag();
                }

                HashMap<String, String> map = values.get(position);
                // Name and surname are joined with a comma and space, as in "Ana, Ruiz Gil"; a
                // missing key shows as "null".
                String titulo = map.get("nombre")+", "+map.get("apellidos");

                holder.tituloTextView.setText(titulo);

                String marcado = map.get("marcado");

                // Each map must have "marcado"; only the exact string "true" makes the title bold,
                // and any other value sets normal weight so recycled rows do not stay bold.
                if (marcado.equals("true")) {
                    holder.tituloTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.tituloTextView.setTypeface(null, Typeface.NORMAL);
                }

                String fotoB64 = map.get("foto");

                // Both a real null and the literal text "null" count as having no inline photo;
                // then the row falls back to the "foto_url" path and finally to the default user
                // drawable.
                if (fotoB64 == null || fotoB64.equals("null")) {
                    String baseUrl = Util.ConfiguracionUrls.getBaseUrl();
                    String fotoUrl = map.get("foto_url");

                    if (fotoUrl == null || fotoUrl.equals("null")) {
                        holder.iconImageView.setImageResource(R.drawable.user);
                    } else {
                        // The relative "foto_url" is appended to the configured base URL; Glide
                        // shows the default user drawable while loading and crops the result to a
                        // circle.
                        String finalUrl = baseUrl + fotoUrl;
                        Glide.with(context).load(finalUrl).placeholder(R.drawable.user).apply(RequestOptions.circleCropTransform()).into(holder.iconImageView);
                    }

                }else {
                    // When an inline photo string is present, it is turned into a rounded drawable
                    // by Util.obtenerImagen and set directly, with no Glide request.
                    RoundedBitmapDrawable dr = Util.obtenerImagen(fotoB64, context);
                    holder.iconImageView.setImageDrawable(dr);
                }
            }

            return convertView;
        }

    }

    /**
     * Widget cache for a ward row, stored in the row's tag.
     */
    private static class ViewHolderListadoTutelados {
        private ImageView iconImageView;
        private TextView tituloTextView;
    }

    /**
     * Contenedor de vistas para un mensaje con su texto en un WebView.
     */

    private static class ViewHolderMensajeConversaciones {
        private TextView asuntoTextView;
        private TextView fechaTextView;
        private TextView deTextView;
        private TextView paraTextView;
        /**
         * Unlike the other holders, this one keeps the message text in a WebView.
         */
        private WebView textoWebview;
    }

    /**
     * Adaptador para mostrar un mensaje en el listado de mensajes.
     */

    static class MensajesListSimpleArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        private final Context context;
        private final ArrayList<HashMap<String,String>> values;


        MensajesListSimpleArrayAdapter(Context context, ArrayList<HashMap<String, String>> values) {
            super(context, R.layout.list_item_mens, values);
            this.context = context;
            this.values = values;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderMensajes holder;
            if (inflater != null) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_mens, parent, false);
                    // well set up the ViewHolder
                    holder = new ViewHolderMensajes();
                    holder.tituloTextView = convertView.findViewById(R.id.menTitulo);
                    holder.remitenteTextView = convertView.findViewById(R.id.menRemitente);
                    holder.fechaTextView = convertView.findViewById(R.id.menFecha);
                    holder.fichAdjto = convertView.findViewById(R.id.menAtachment);
                    holder.noLeido = convertView.findViewById(R.id.menNewNotif);
                    // store the holder with the view.
                    convertView.setTag(holder);
                } else { // just use it
                    holder = (ViewHolderMensajes) convertView.getTag();
                }

                // When the position is past the end of the list, the error is reported to
                // Crashlytics and a short toast is shown; the row is returned with whatever it was
                // last bound to.
                if (values.size() <= position) {
                    Crashlytics.logException(new Exception("Error al cargar una vista de la lista de mensajes: Posición "+position+", Tamaño lista: "+values.size()));
                    Toast.makeText(context,"Ha ocurrido un problema al cargar la información",Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, String> map = values.get(position);
                    String titulo = map.get("titulo");
                    String remitente = map.get("remitente");
                    String fecha = map.get("fecha");

                    // Ficha de adjuntos
                    if (map.containsKey("adjuntos")) {
                        String adjuntosBoolean = map.get("adjuntos");

                        // Only the exact string "true" shows the attachment clip; other values or
                        // a missing key hide it.
                        if (adjuntosBoolean.equals("true")) {
                            holder.fichAdjto.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE, not GONE, keeps the clip's space in the layout, so titles
                            // line up whether or not a row has attachments.
                            holder.fichAdjto.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.fichAdjto.setVisibility(View.INVISIBLE);
                    }

                    // Ojo de lectura
                    String leido = map.get("leido");

                    // Each map must carry "leido"; only "false" shows the unread eye icon.
                    if (leido.equals("false")) {
                        holder.noLeido.setVisibility(View.VISIBLE);
                        // The eye bitmap is decoded and wrapped in a bordered round drawable on
                        // each bind of an unread row, not cached between rows.
                        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ojospupilahdpi);
                        RoundedBitmapDrawable dr = Util.createRoundedBitmapImageDrawableWithBorder(context,bitmap);
                        holder.noLeido.setImageDrawable(dr);

                    } else {
                        holder.noLeido.setVisibility(View.INVISIBLE);
                    }
                    holder.tituloTextView.setText(titulo);
                    holder.remitenteTextView.setText(remitente);
                    holder.fechaTextView.setText(fecha);
                }
            }

            return convertView;
        }
    }

    private static class ViewHolderMensajes {
        private TextView tituloTextView;
        private TextView fechaTextView;
        private ImageView fichAdjto;
        private ImageView noLeido;
        private TextView remitenteTextView;
    }

    /**
     * Adaptador para mostrar circulares en el listado de la aplicación.
     */

    static class CircularesListSimpleArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        private final Context context;
        private final ArrayList<HashMap<String, String>> values;


        CircularesListSimpleArrayAdapter(Context context, ArrayList<HashMap<String, String>> values) {
            super(context, R.layout.list_item_circs, values);
            this.context = context;
            this.values = values;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderCirculares holder;
            if (inflater != null) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_circs, parent, false);
                    // well set up the ViewHolder
                    holder = new ViewHolderCirculares();
                    holder.tituloTextView = convertView.findViewById(R.id.cirTitulo);
                    holder.remitenteTextView = convertView.findViewById(R.id.cirRemitente);
                    holder.fechaTextView = convertView.findViewById(R.id.cirFecha);
                    holder.fichAdjto = convertView.findViewById(R.id.cirAtachment);
                    holder.noLeido = convertView.findViewById(R.id.cirNewNotif);
                    // store the holder with the view.
                    convertView.setTag(holder);
                } else { // just use it
                    holder = (ViewHolderCirculares) convertView.getTag();
                }

                // Same row binding as in MensajesListSimpleArrayAdapter but with no position
                // guard, so a position past the end throws from get.
                HashMap<String, String> map = values.get(position);
                String titulo = map.get("titulo");
                String remitente = map.get("remitente");
                String fecha = map.get("fecha");

                // Ficha de adjuntos
                if (map.containsKey("adjuntos")) {
                    String adjuntosBoolean = map.get("adjuntos");

                    if (adjuntosBoolean.equals("true")) {
                        holder.fichAdjto.setVisibility(View.VISIBLE);
                    } else {
                        holder.fichAdjto.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.fichAdjto.setVisibility(View.INVISIBLE);
                }

                // Ojo de lectura
                String leido = map.get("leido");

                // Only "false" marks a circular as unread; "leido" must be present or equals
                // throws.
                if (leido.equals("false")) {
                    holder.noLeido.setVisibility(View.VISIBLE);
                    Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ojospupilahdpi);
                    RoundedBitmapDrawable dr = Util.createRoundedBitmapImageDrawableWithBorder(context,bitmap);
                    holder.noLeido.setImageDrawable(dr);

                } else {
                    holder.noLeido.setVisibility(View.INVISIBLE);
                }
                holder.tituloTextView.setText(titulo);
                holder.remitenteTextView.setText(remitente);
                holder.fechaTextView.setText(fecha);

            }

            return convertView;
        }

    }

    private static class ViewHolderCirculares {
        private TextView tituloTextView;
        private TextView fechaTextView;
        private ImageView fichAdjto;
        private ImageView noLeido;
        private TextView remitenteTextView;
    }

    /**
     * Adaptador para mostrar notificaciones en el listado de la aplicación.
     */

    static class NotificacionesListSimpleArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        private final Context context;
        private final ArrayList<HashMap<String,String>> valuesNot;
        private final ArrayList<HashMap<String,String>> valuesTut;


        /**
         * Row count comes from valuesNot, the notifications; valuesTut is only searched to find
         * the photo for each row.
         */
        NotificacionesListSimpleArrayAdapter(Context context, ArrayList<HashMap<String, String>> valuesNot, ArrayList<HashMap<String, String>> valuesTut) {
            super(context, R.layout.list_item_notif, valuesNot);
            this.context = context;
            this.valuesNot = valuesNot;
            this.valuesTut = valuesTut;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderNotificaciones holder;
            if (inflater != null) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_notif, parent, false);
                    // well set up the ViewHolder
                    holder = new ViewHolderNotificaciones();
                    holder.tituloTextView = convertView.findViewById(R.id.nfTitulo);
                    holder.remitenteTextView = convertView.findViewById(R.id.nfRemitente);
                    holder.fechaTextView = convertView.findViewById(R.id.nfFecha);
                    holder.usuarioImageView = convertView.findViewById(R.id.nfImage);
                    holder.colorNotImageView = convertView.findViewById(R.id.nfNotColorNotif);
                    holder.fichAdjto = convertView.findViewById(R.id.nfAtachment);
                    holder.noLeido = convertView.findViewById(R.id.nfNewNotif);

                    // store the holder with the view.
                    convertView.setTag(holder);
                } else { // just use it
                    holder = (ViewHolderNotificaciones) convertView.getTag();
                }


                // Unlike the message and circular adapters, "adjuntos" is read with no containsKey
                // check, so each notification map must carry "adjuntos", "leido", "color" and
                // "descripcion".
                HashMap<String, String> map = valuesNot.get(position);
                String idObjeto = map.get("idobjeto");
                String titulo = map.get("titulo");
                String fecha = map.get("fecha");
                String remitente = map.get("remitente");
                String color = map.get("color");
                String adjuntos = map.get("adjuntos");
                String descripcion = map.get("descripcion");

                // Only "true" shows the attachment clip; the clip is hidden, keeping its space,
                // otherwise.
                if (adjuntos.equals("true")) {
                    holder.fichAdjto.setVisibility(View.VISIBLE);
                } else {
                    holder.fichAdjto.setVisibility(View.INVISIBLE);
                }

                String leido = map.get("leido");

                if (leido.equals("false")) {
                    holder.noLeido.setVisibility(View.VISIBLE);
                    Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ojospupilahdpi);
                    RoundedBitmapDrawable dr = Util.createRoundedBitmapImageDrawableWithBorder(context,bitmap);
                    holder.noLeido.setImageDrawable(dr);

                } else {
                    holder.noLeido.setVisibility(View.INVISIBLE);
                }

                holder.tituloTextView.setText(titulo);
                holder.remitenteTextView.setText(remitente);
                holder.fechaTextView.setText(fecha);

                // Recogemos la imagen para colocarla en la vista.

                String imagenBase64;

                // An empty color falls back to black; a non-empty value that Color.parseColor
                // cannot parse throws IllegalArgumentException.
                if (color.isEmpty()) {
                    color = "#000000";
                }

                // The color strip is set on every bind, so a recycled row never keeps the previous
                // notification's color.
                holder.colorNotImageView.setBackgroundColor(Color.parseColor(color));

                // Every ward is checked and the loop does not stop at the first hit, so when
                // several wards match, the last one's photo is the one left. If none match, the
                // default photo stays (a recycled row must not keep another row's photo, nor get
                // one that is still loading).
                Glide.with(context).clear(holder.usuarioImageView);
                holder.usuarioImageView.setImageResource(R.drawable.user);
                for(HashMap<String, String> tutelado : valuesTut) {
                    // A ward matches either by name text inside the description or by its id equal
                    // to the notification's "idobjeto"; either test alone is enough.
                    if (esTutelado(tutelado, descripcion) || esLogueado(tutelado, idObjeto)){
                        imagenBase64 = tutelado.get("foto");

                        // The ward's photo follows the same order as in the ward list: inline
                        // photo string first, then base URL plus "foto_url" through Glide, then
                        // the default user drawable.
                        if (imagenBase64 == null || imagenBase64.equals("null")) {
                            String baseUrl = Util.ConfiguracionUrls.getBaseUrl();
                            String fotoUrl = tutelado.get("foto_url");

                            if (fotoUrl == null || fotoUrl.equals("null")) {
                                holder.usuarioImageView.setImageResource(R.drawable.user);
                            } else {
                                String finalUrl = baseUrl + fotoUrl;
                                Glide.with(context).load(finalUrl).placeholder(R.drawable.user).apply(RequestOptions.circleCropTransform()).into(holder.usuarioImageView);
                            }

                        }else {
                            RoundedBitmapDrawable dr = Util.obtenerImagen(imagenBase64, context);
                            holder.usuarioImageView.setImageDrawable(dr);
                        }
                    }
                }
            }

            return convertView;
        }

    }

    /**
     * True only when both the ward's name and surnames are non-empty and each appears somewhere in
     * the description. The check is a case-sensitive substring search: nombre "Ana" and apellidos
     * "Ruiz Gil" match "Falta de Ana Ruiz Gil" but not "Falta de ana ruiz gil" or "Falta de Ana".
     */
    private static boolean esTutelado(HashMap<String, String> tutelado, String descripcion){
        String nom = tutelado.get("nombre");
        String ape = tutelado.get("apellidos");
        // An empty or missing name or surname makes this false without reading the description;
        // otherwise descripcion must be non-null for contains to run.
        return (nom != null && !nom.equals("") && descripcion.contains(nom)) &&
                ((ape != null && !ape.equals("") && descripcion.contains(ape)));
    }

    /**
     * Matches the ward whose "idtutelado" equals the notification's object id; a missing ward id
     * gives false, and so does a null idObj, since equals(null) is false.
     */
    private static boolean esLogueado(HashMap<String, String> tutelado, String idObj){
        String idTut = tutelado.get("idtutelado");
        return (idTut != null && idTut.equals(idObj));
    }

    /**
     * Widget cache for a notification row, stored in the row's tag.
     */
    private static class ViewHolderNotificaciones {
        private TextView tituloTextView;
        private TextView fechaTextView;
        private TextView remitenteTextView;
        private ImageView usuarioImageView;
        private ImageView colorNotImageView;
        private ImageView fichAdjto;
        private ImageView noLeido;
    }


    /**
     * Adaptador para mostrar los próximos eventos en el listado de la aplicación.
     */

    static class ProxEventosSimpleArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        private final Context context;
        private final ArrayList<HashMap<String,String>> values;
        private final ArrayList<HashMap<String,String>> valuesTut;


        /**
         * Shares the list_item_comunic row layout with ComunicacionesSimpleArrayAdapter; rows come
         * from values, and valuesTut is stored but not read in getView.
         */
        ProxEventosSimpleArrayAdapter(Context context, ArrayList<HashMap<String, String>> values, ArrayList<HashMap<String, String>> valuesTut) {
            super(context, R.layout.list_item_comunic, values);
            this.context = context;
            this.values = values;
            this.valuesTut = valuesTut;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderProxEventos holder;
            if (inflater != null) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_comunic, parent, false);
                    // well set up the ViewHolder
                    holder = new ViewHolderProxEventos();
                    holder.tituloTextView = convertView.findViewById(R.id.nComTitulo);
                    holder.fechaTextView = convertView.findViewById(R.id.nComFecha);
                    holder.usuarioImageView = convertView.findViewById(R.id.nComImage);
                    holder.colorNotImageView = convertView.findViewById(R.id.nComColorNotif);

                    // store the holder with the view.
                    convertView.setTag(holder);
                } else { // just use it
                    holder = (ViewHolderProxEventos) convertView.getTag();
                }


                // Each event map must have "start"; "color" must also be present for every real
                // event, because isEmpty is called on it.
                HashMap<String, String> map = values.get(position);
                String tipo = map.get("evento_tipo_nombre");
                String start = map.get("start");
                String id = map.get("id");
                String color = map.get("color");

                holder.tituloTextView.setText(tipo);
                holder.fechaTextView.setText(start);

                // Recogemos la imagen para colocarla en la vista.

                String imagenBase64;

                // A start of "vacio" marks a placeholder row: it keeps the type text, shows the
                // agenda icon and blanks the date, and neither the color strip nor the photo is
                // set.
                if (start.equals("vacio")) {
                    holder.usuarioImageView.setImageResource(R.drawable.agendamdpi);
                    holder.fechaTextView.setText("");
                } else {

                    if (color.isEmpty()) {
                        color = "#000000";
                    }

                    // Empty colors become black, as for notifications; an unparseable color
                    // throws.
                    holder.colorNotImageView.setBackgroundColor(Color.parseColor(color));

                    // For events, the photo comes from the event map itself, in the order inline
                    // photo string, then base URL plus "foto_url", then the default user drawable.
                    imagenBase64 = map.get("foto");

                    if (imagenBase64 == null || imagenBase64.equals("null")) {
                        String baseUrl = Util.ConfiguracionUrls.getBaseUrl();
                        String fotoUrl = map.get("foto_url");

                        if (fotoUrl == null || fotoUrl.equals("null")) {
                            holder.usuarioImageView.setImageResource(R.drawable.user);
                        } else {
                            String finalUrl = baseUrl + fotoUrl;
                            Glide.with(context).load(finalUrl).placeholder(R.drawable.user).apply(RequestOptions.circleCropTransform()).into(holder.usuarioImageView);
                        }

                    }else {
                        RoundedBitmapDrawable dr = Util.obtenerImagen(imagenBase64, context);
                        holder.usuarioImageView.setImageDrawable(dr);
                    }
                }

            }

            return convertView;
        }

    }

    private static class ViewHolderProxEventos {
        private TextView tituloTextView;
        private TextView fechaTextView;
        private ImageView usuarioImageView;
        private ImageView colorNotImageView;
    }

    /**
     * Adaptador para mostrar varios tipos de comunicaciones diferentes en el listado de la aplicación.
     */

    static class ComunicacionesSimpleArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        private final Context context;
        private final ArrayList<HashMap<String,String>> values;


        ComunicacionesSimpleArrayAdapter(Context context, ArrayList<HashMap<String, String>> values) {
            super(context, R.layout.list_item_comunic, values);
            this.context = context;
            this.values = values;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderComunicaciones holder;
            if (inflater != null) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_comunic, parent, false);
                    // well set up the ViewHolder
                    holder = new ViewHolderComunicaciones();
                    holder.tituloTextView = convertView.findViewById(R.id.nComTitulo);
                    holder.fechaTextView = convertView.findViewById(R.id.nComFecha);
                    holder.iconImageView = convertView.findViewById(R.id.nComImage);
                    holder.colorNotImageView = convertView.findViewById(R.id.nComColorNotif);

                    // store the holder with the view.
                    convertView.setTag(holder);
                } else { // just use it
                    holder = (ViewHolderComunicaciones) convertView.getTag();
                }

                // When the position is past the end of the list, the error is reported and a toast
                // is shown; the row keeps its previous content.
                if (values.size() <= position) {
                    Crashlytics.logException(new Exception("Error al cargar una vista de la lista de comunicaciones: Posición "+position+", Tamaño lista: "+values.size()));
                    Toast.makeText(context,"Ha ocurrido un problema al cargar la información",Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, String> map = values.get(position);
                    String tipo = map.get("TipoCom");
                    String titulo = map.get("titulo");
                    String fecha = map.get("fecha");
                    String color = map.get("color");

                    holder.tituloTextView.setText(titulo);
                    holder.fechaTextView.setText(fecha);

                    // The type picks the icon and whether the color strip shows: only
                    // "Notificacion" shows it, with its color, and the other three types hide it.
                    // A type matching none of the cases changes neither.
                    switch (tipo) {

                        case "Notificacion":
                            holder.iconImageView.setImageResource(R.drawable.notificacioneshdpi);

                            if (color.isEmpty()) {
                                color = "#000000";
                            }

                            // La vista puede venir reciclada de otro tipo con el color oculto
                            holder.colorNotImageView.setVisibility(View.VISIBLE);
                            holder.colorNotImageView.setBackgroundColor(Color.parseColor(color));
                            // Logs each notification's final color under the tag "color=".
                            Log.d("color=", color);
                            break;
                        case "Circular":
                            holder.iconImageView.setImageResource(R.drawable.circularhdpi);
                            // Hidden with INVISIBLE so the strip keeps its width and titles stay
                            // aligned with notification rows.
                            holder.colorNotImageView.setVisibility(View.INVISIBLE);
                            break;
                        case "Mensaje":
                            holder.iconImageView.setImageResource(R.drawable.mensajeshdpi);
                            holder.colorNotImageView.setVisibility(View.INVISIBLE);
                            break;
                        case "Comunicaciones":
                            holder.iconImageView.setImageResource(R.drawable.comunicacioneshdpi);
                            holder.colorNotImageView.setVisibility(View.INVISIBLE);
                            break;
                    }
                }

            }

            return convertView;
        }

    }

    /**
     * Widget cache for a communications row, stored in the row's tag; it uses the same view ids as
     * ViewHolderProxEventos because both bind list_item_comunic.
     */
    private static class ViewHolderComunicaciones {
        private TextView tituloTextView;
        private TextView fechaTextView;
        private ImageView iconImageView;
        private ImageView colorNotImageView;
    }
}
