/*
 * Fills a list of recipient-type rows from a List of TipoDeDestinatario. Each row shows the item's
 * description, a filled or outline checkbox drawable depending on isSeleccionado, and an icon
 * picked by matching getTipo against string resources and tinted with colorCifra. actualizarDatos
 * swaps the list reference and calls notifyDataSetChanged so the host view redraws every row from
 * the new data.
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
import com.quanezo.cifraapp.models.selectordestinatarios.TipoDeDestinatario;

import java.util.List;

public class AdapterSelectorTiposDeDestinatarios extends BaseAdapter {
    /**
     * Held by reference, so changes made to the caller's list are seen on the next getView call;
     * getCount is its size.
     */
    private List<TipoDeDestinatario> tiposDeDestinatarios;

    private LayoutInflater inflater;

    private Activity activity;

    public AdapterSelectorTiposDeDestinatarios(Activity mActivity, List<TipoDeDestinatario> mTiposDeDestinatarios) {
        activity = mActivity;
        tiposDeDestinatarios = mTiposDeDestinatarios;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return tiposDeDestinatarios.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the list element, so getItem and getItemId give the
        // same number for a row.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is offered; a reused row keeps its old checkbox and
        // icon until they are reset below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_enviar_destinatarios, parent, false);
        }

        TextView nombreTipoDeDestinatario = convertView.findViewById(R.id.textViewTipoDeDestintario);
        ImageView checkboxTipoDeDestinatario = convertView.findViewById(R.id.checkboxTipoDeDestinatario);
        ImageView imagenTipoDeDestinatario = convertView.findViewById(R.id.imagenTipoDeDestinatario);

        pintarImagenSegunTipoDeDestinatario(tiposDeDestinatarios.get(position).getTipo(), imagenTipoDeDestinatario);

        nombreTipoDeDestinatario.setText(tiposDeDestinatarios.get(position).getDescripcion());
        // Both branches set the checkbox background, so a recycled row never keeps the previous
        // item's checked state.
        if(tiposDeDestinatarios.get(position).isSeleccionado()){
            checkboxTipoDeDestinatario.setBackgroundResource(R.drawable.ic_check_box_24dp);
        }else{
            checkboxTipoDeDestinatario.setBackgroundResource(R.drawable.ic_check_box_outline_24dp);
        }

        return convertView;
    }

    public void actualizarDatos(List<TipoDeDestinatario> mTiposDeDestinatarios) {
        tiposDeDestinatarios = mTiposDeDestinatarios;
        notifyDataSetChanged();
    }

    /**
     * Compares the type string to five string resources in turn without returning early. If none
     * matches, the view keeps whatever image it already had, possibly from a recycled row, and is
     * still tinted. A null type throws NullPointerException at the first equals.
     */
    private void pintarImagenSegunTipoDeDestinatario(String tipoDestinatario, ImageView imagen) {
        if (tipoDestinatario.equals(activity.getString(R.string.tipoDeDestinatarioAlumno)))
            imagen.setImageResource(R.drawable.ic_user_graduate);

        if (tipoDestinatario.equals(activity.getString(R.string.tipoDeDestinatarioProfesor)))
            imagen.setImageResource(R.drawable.ic_profesor);

        if (tipoDestinatario.equals(activity.getString(R.string.tipoDeDestinatarioTutorAcademico)))
            imagen.setImageResource(R.drawable.ic_tutor_academico);

        if (tipoDestinatario.equals(activity.getString(R.string.tipoDeDestinatarioPadres)))
            imagen.setImageResource(R.drawable.ic_familia);

        if (tipoDestinatario.equals(activity.getString(R.string.tipoDeDestinatarioTutorLegal)))
            imagen.setImageResource(R.drawable.ic_tutor_legal);

        imagen.setColorFilter(ContextCompat.getColor(activity, R.color.colorCifra));
    }
}
