/*
 * Lists subjects (Asignatura) as rows with a fixed grey book icon, name, course text and a check
 * box showing isSeleccionado. Rows use a ViewHolder stored in each view's tag, so findViewById
 * runs only when a row is first inflated. actualizarDatos replaces the list and redraws.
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.quanezo.cifraapp.R;
import com.quanezo.cifraapp.models.selectordestinatarios.Asignatura;
import com.quanezo.cifraapp.models.selectordestinatarios.ListaBuscarAsignaturas;

import java.util.List;

public class AdapterSeleccionarAsignaturas extends BaseAdapter {

    private List<Asignatura> listaAsignaturas;
    private LayoutInflater inflater;
    private final String tipoBusqueda;
    private Context context;

    /**
     * A null ListaBuscarAsignaturas leaves listaAsignaturas null. actualizarDatos must supply a
     * list before getCount is called.
     */
    public AdapterSeleccionarAsignaturas(Activity context, ListaBuscarAsignaturas listaBuscarAsignaturas, String tipoBusqueda) {
        this.context = context;
        if (listaBuscarAsignaturas != null)
            listaAsignaturas = listaBuscarAsignaturas.getData();
        inflater = context.getLayoutInflater();
        this.tipoBusqueda = tipoBusqueda;
    }

    @Override
    public int getCount() {
        return listaAsignaturas.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the Asignatura.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // New rows get a holder built and stored as the tag. Recycled rows take their holder back
        // from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_seleccionar_asignaturas, parent, false);

            viewHolder = setupViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        setDataInHolder(position, viewHolder);

        return convertView;
    }

    private void setDataInHolder(int position, ViewHolder viewHolder) {
        // Obtener la asignatura según la posición de la vista de la lista
        Asignatura asignatura = listaAsignaturas.get(position);

        // Every subject shows the same book drawable tinted grey. It is set on each bind.
        setImagenAsignatura(viewHolder);

        // Null name or course text becomes "", so a recycled row does not keep the old text.
        if (asignatura.getNombre() != null) {
            viewHolder.nombreAsignatura.setText(asignatura.getNombre());
        } else {
            viewHolder.nombreAsignatura.setText("");
        }
        if (asignatura.getCursoYEnsennanza() != null) {
            viewHolder.grupoAsignatura.setText(asignatura.getCursoYEnsennanza());
        } else {
            viewHolder.grupoAsignatura.setText("");
        }
        // setImageResource is used on the holder's box, unlike the contact and role lists, which
        // set the background.
        if (asignatura.isSeleccionado()) {
            viewHolder.imageView.setImageResource(R.drawable.ic_check_box_24dp);
        } else
            viewHolder.imageView.setImageResource(R.drawable.ic_check_box_outline_24dp);
    }

    private void setImagenAsignatura(ViewHolder viewHolder) {
        viewHolder.imagenAsignatura.setImageResource(R.drawable.ic_book_open_rojo);
        // The colour filter tints the book icon in the medium grey colour resource.
        viewHolder.imagenAsignatura.setColorFilter(ContextCompat.getColor(context, R.color.colorFondoGrisMedio));
    }

    @NonNull
    private ViewHolder setupViewHolder(View convertView) {
        ViewHolder viewHolder;
        viewHolder = new ViewHolder();
        viewHolder.imagenAsignatura = convertView.findViewById(R.id.imagen_selecionar_destinatarios);
        viewHolder.nombreAsignatura = convertView.findViewById(R.id.seleccionDestinatarioNombre);
        viewHolder.grupoAsignatura = convertView.findViewById(R.id.seleccionDestinatarioGrupo);
        viewHolder.imageView = convertView.findViewById(R.id.checkBoxSeleccionarDestinatarios);
        return viewHolder;
    }

    public void actualizarDatos(List<Asignatura> listaAsignaturas) {
        this.listaAsignaturas = listaAsignaturas;
        notifyDataSetChanged();
    }

    /**
     * Holds the row's four views once they have been found. It is kept in the row view's tag.
     */
    private class ViewHolder {
        ImageView imagenAsignatura;
        ImageView imageView;
        TextView nombreAsignatura;
        TextView grupoAsignatura;
    }

}
