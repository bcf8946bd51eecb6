/*
 * Shows contact groups as rows of name plus check box, the box drawable chosen from each group's
 * isSeleccionado flag. actualizarDatos swaps in a new list and redraws.
 */
package com.quanezo.cifraapp.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanezo.cifraapp.R;
import com.quanezo.cifraapp.models.GrupoDeContacto;

import java.util.List;

public class AdapterListaGruposDeContacto extends BaseAdapter {

    private List<GrupoDeContacto> listaGruposDeContacto;
    /**
     * Taken from the activity once and reused for every row.
     */
    private LayoutInflater inflater;

    public AdapterListaGruposDeContacto(Activity context, List<GrupoDeContacto> listaGruposDeContacto) {
        this.listaGruposDeContacto = listaGruposDeContacto;
        inflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return listaGruposDeContacto.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position boxed as an Integer rather than the GrupoDeContacto at that
        // position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            // Inflated against the parent with attachToRoot false, so the row's layout params
            // apply without adding it twice.
            convertView = inflater.inflate(R.layout.item_filtrar_grupos_contacto, viewGroup, false);
        }
        TextView currentItem = convertView.findViewById(R.id.textViewGrupoDeContacto);
        ImageView checkBoxGrupoDeContacto = convertView.findViewById(R.id.checkboxGrupoDeContacto);
        currentItem.setText(listaGruposDeContacto.get(i).getNombre());
        // Both branches set a background, so a recycled row never keeps the previous row's check
        // state.
        if (listaGruposDeContacto.get(i).isSeleccionado())
            checkBoxGrupoDeContacto.setBackgroundResource(R.drawable.ic_check_box_24dp);
        else
            checkBoxGrupoDeContacto.setBackgroundResource(R.drawable.ic_check_box_outline_24dp);
        return convertView;
    }


    /**
     * Keeps the given list reference, so later changes to that list show on the next redraw.
     */
    public void actualizarDatos(List<GrupoDeContacto> listaGruposDeContacto) {
        this.listaGruposDeContacto = listaGruposDeContacto;
        notifyDataSetChanged();
    }
}
