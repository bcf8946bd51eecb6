/*
 * Shows each search type as a row with its description text and an icon chosen by comparing the
 * type's tipo with string resources, tinted in the app colour.
 */
package com.quanezo.cifraapp.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanezo.cifraapp.R;
import com.quanezo.cifraapp.models.selectordestinatarios.TipoDeBusqueda;

import java.util.List;

public class AdapterSelectorTiposDeBusqueda extends BaseAdapter {

    private List<TipoDeBusqueda> tiposDeBusqueda;
    private LayoutInflater inflater;
    /**
     * Kept to read the type strings and the tint colour.
     */
    private Activity activity;

    public AdapterSelectorTiposDeBusqueda(Activity activity, List<TipoDeBusqueda> tiposDeBusqueda) {
        this.tiposDeBusqueda = tiposDeBusqueda;
        inflater = activity.getLayoutInflater();
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return tiposDeBusqueda.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the TipoDeBusqueda.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_tipo_busqueda_selector, viewGroup, false);
        }
        TextView botonTipoDeBusqueda = convertView.findViewById(R.id.botonTipoDeBusqueda);
        ImageView imagen = convertView.findViewById(R.id.imagenTipoDeBusqueda);

        // tipo must be non-null, because the icon choice calls equals on it.
        String tipo = tiposDeBusqueda.get(i).getTipo();
        pintarImagenSegunTipoDeBusqueda(tipo, imagen);

        botonTipoDeBusqueda.setText(tiposDeBusqueda.get(i).getDescripcion());
        return convertView;
    }

    /**
     * The five checks are separate ifs, not else-ifs, so each is always tested. A tipo matching
     * none of them leaves whatever image the row already had.
     */
    private void pintarImagenSegunTipoDeBusqueda(String tipo, ImageView imagen) {
        if (tipo.equals(activity.getString(R.string.tipoDeBusquedaAlumnos)))
            imagen.setImageResource(R.drawable.ic_user_graduate);
        if (tipo.equals(activity.getString(R.string.tipoDeBusquedaProfesores)))
            imagen.setImageResource(R.drawable.ic_profesor);
        if (tipo.equals(activity.getString(R.string.tipoDeBusquedaAsignaturas)))
            imagen.setImageResource(R.drawable.ic_book_open_rojo);
        if (tipo.equals(activity.getString(R.string.tipoDeBusquedaGruposDeContacto)))
            imagen.setImageResource(R.drawable.ic_users);
        if (tipo.equals(activity.getString(R.string.tipoDeBusquedaOtros)))
            imagen.setImageResource(R.drawable.ic_more_horiz_24dp);
        // The tint is applied whether or not an icon matched.
        imagen.setColorFilter(ContextCompat.getColor(activity, R.color.colorCifra));
    }
}
