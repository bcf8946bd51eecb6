/*
 * Lists candidate recipients (Usuario) with a photo or a grey book icon, full name, an optional
 * group label for student searches and a check box showing isSeleccionado. Rows reuse a ViewHolder
 * kept in the view tag. Photos load through Glide from the configured base URL plus each user's
 * relative foto_url. actualizarDatos replaces the list and redraws.
 */
package com.quanezo.cifraapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quanezo.cifraapp.R;
import com.quanezo.cifraapp.Util;
import com.quanezo.cifraapp.models.Usuario;
import com.quanezo.cifraapp.models.selectordestinatarios.ListaBuscarDestinatarios;

import java.util.List;

public class AdapterSeleccionarDestinatarios extends BaseAdapter {

    private List<Usuario> listaDestinatarios;
    private LayoutInflater inflater;
    /**
     * Compared with "alumno" to decide whether the group label shows.
     */
    private final String tipoBusqueda;
    private Context context;

    public AdapterSeleccionarDestinatarios(Activity context, ListaBuscarDestinatarios listaBuscarDestinatarios, String tipoBusqueda) {
        this.context = context;
        // Unlike the subject adapter, there is no null check here, so the ListaBuscarDestinatarios
        // passed in must not be null.
        listaDestinatarios = listaBuscarDestinatarios.getData();
        inflater = context.getLayoutInflater();
        this.tipoBusqueda = tipoBusqueda;
    }

    @Override
    public int getCount() {
        return listaDestinatarios.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the Usuario.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Only new rows build a holder. Recycled rows read it back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_seleccionar_destinatarios, parent, false);

            viewHolder = setupViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        setDataInHolder(position, viewHolder);

        return convertView;
    }

    private void setDataInHolder(int position, ViewHolder viewHolder) {
        // Obtener el usuario según la posición de la vista de la lista
        Usuario usuario = listaDestinatarios.get(position);

        setImagenDestinatario(viewHolder, usuario);
        // The check is on getNombre, but the text shown is getNombreCompleto. A null nombre clears
        // the field.
        if (usuario.getNombre() != null) {
            viewHolder.nombreDestinatario.setText(usuario.getNombreCompleto());
        } else {
            viewHolder.nombreDestinatario.setText("");
        }
        // & evaluates both sides, so tipoBusqueda must be non-null even when there is no group.
        // Cases: group with a label in an "alumno" search shows the label. Group without a label
        // keeps its space but is INVISIBLE. Any other search, or no group, hides it with GONE.
        if (usuario.getGrupo() != null & tipoBusqueda.equals("alumno")) {
            if (usuario.getGrupo().getEtiqueta() != null) {
                // La vista puede venir reciclada de una fila en la que se ocultó
                viewHolder.grupoDestinatario.setVisibility(View.VISIBLE);
                viewHolder.grupoDestinatario.setText(usuario.getGrupo().getEtiqueta());
            } else
                viewHolder.grupoDestinatario.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.grupoDestinatario.setVisibility(View.GONE);
        }
        if (usuario.isSeleccionado()) {
            viewHolder.imageView.setImageResource(R.drawable.ic_check_box_24dp);
        } else
            viewHolder.imageView.setImageResource(R.drawable.ic_check_box_outline_24dp);
    }

    private void setImagenDestinatario(ViewHolder viewHolder, Usuario usuario) {
        // foto_url is relative: the base URL from Util.ConfiguracionUrls is put in front of it.
        String urlFoto = Util.ConfiguracionUrls.getBaseUrl();
        String fotoURL = usuario.getFoto_url();
        if (fotoURL != null) {
            fotoURL = urlFoto + fotoURL;
            // The row may be recycled from a user without a photo, whose icon was tinted grey.
            viewHolder.imagenDestinatario.clearColorFilter();
            // Shows the unknown-user drawable while loading and crops the result to a circle.
            Glide.with(context)
                    .load(fotoURL)
                    .placeholder(R.drawable.imagen_usuario_desconocido)
                    .apply(RequestOptions.circleCropTransform())
                    .into(viewHolder.imagenDestinatario);
        } else {
            // Users without foto_url get the book icon tinted grey instead of a photo. A photo
            // still loading into a recycled row is cancelled so it does not replace the icon.
            Glide.with(context).clear(viewHolder.imagenDestinatario);
            viewHolder.imagenDestinatario.setImageResource(R.drawable.ic_book_open_rojo);
            viewHolder.imagenDestinatario.setColorFilter(ContextCompat.getColor(context, R.color.colorFondoGrisMedio));
        }
    }

    @NonNull
    private ViewHolder setupViewHolder(View convertView) {
        ViewHolder viewHolder;
        viewHolder = new ViewHolder();
        viewHolder.imagenDestinatario = convertView.findViewById(R.id.imagen_selecionar_destinatarios);
        viewHolder.nombreDestinatario = convertView.findViewById(R.id.seleccionDestinatarioNombre);
        viewHolder.grupoDestinatario = convertView.findViewById(R.id.seleccionDestinatarioGrupo);
        viewHolder.imageView = convertView.findViewById(R.id.checkBoxSeleccionarDestinatarios);
        return viewHolder;
    }

    /**
     * Returns null for null input. BitmapFactory also returns null when the bytes are not a
     * decodable image.
     */
    private Bitmap stringToBitmap(String encodedImage) {
        // Base64.DEFAULT decoding accepts line breaks in the input.
        Bitmap bitmapImage = null;
        if (encodedImage != null) {
            byte[] b = Base64.decode(encodedImage, Base64.DEFAULT);
            bitmapImage = BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        return bitmapImage;
    }

    @NonNull
    private RoundedBitmapDrawable obtenerImagenCircular(Bitmap imagenAsignaturaBitMap) {
        // Wraps the bitmap in a drawable drawn clipped to a circle with the context's resources.
        RoundedBitmapDrawable imagenCircular = RoundedBitmapDrawableFactory.create(context.getResources(), imagenAsignaturaBitMap);
        imagenCircular.setCircular(true);
        return imagenCircular;
    }

    /**
     * Keeps the new list reference and asks the list view to redraw.
     */
    public void actualizarDatos(List<Usuario> listaDestinatarios) {
        this.listaDestinatarios = listaDestinatarios;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's image, name, group and check box views.
     */
    private class ViewHolder {
        ImageView imagenDestinatario;
        ImageView imageView;
        TextView nombreDestinatario;
        TextView grupoDestinatario;
    }

}
