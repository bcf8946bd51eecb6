/*
 * Shows roles in the same row layout and view ids as the contact-group list, with name text and a
 * check box drawable chosen by each role's isSeleccionado. actualizarDatos replaces the list and
 * redraws.
 */
package com.quanezo.cifraapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanezo.cifraapp.R;
import com.quanezo.cifraapp.models.Rol;

import java.util.List;

public class AdapterListaRoles extends BaseAdapter {

    private List<Rol> roles;
    private LayoutInflater inflater;
    private Context context;

    public AdapterListaRoles(Activity activity, List<Rol> roles) {
        this.context = activity;
        this.roles = roles;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return roles.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the Rol.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            // Reuses the contact-group row layout, so the ids below belong to that layout.
            convertView = inflater.inflate(R.layout.item_filtrar_grupos_contacto, viewGroup, false);
        }
        TextView currentItem = convertView.findViewById(R.id.textViewGrupoDeContacto);
        ImageView checkBoxRol = convertView.findViewById(R.id.checkboxGrupoDeContacto);
        currentItem.setText(roles.get(i).getNombre());
        // Setting the background in both branches clears any state left by a recycled row.
        if (roles.get(i).isSeleccionado())
            checkBoxRol.setBackgroundResource(R.drawable.ic_check_box_24dp);
        else
            checkBoxRol.setBackgroundResource(R.drawable.ic_check_box_outline_24dp);
        return convertView;
    }


    /**
     * Stores the reference without copying it and redraws the list.
     */
    public void actualizarDatos(List<Rol> roles) {
        this.roles = roles;
        notifyDataSetChanged();
    }
}
