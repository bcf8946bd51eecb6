/*
 * Adapter that reports an empty list: getCount is 0, getItem null, getItemId 0 and getView null,
 * so a list using it shows no rows. The nested ModeloMensajeRecibido holds references to the views
 * of one received-message row (title, sender, date, attachment icon and unread marker), set and
 * read through plain accessors.
 */
package com.quanezo.cifraapp.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MensajesRecibidosAdapter extends BaseAdapter {
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;
    }

    /**
     * Static, so instances hold no reference to an adapter; each field stays null until its setter
     * is called.
     */
    public static class ModeloMensajeRecibido{
        private TextView tituloTextView;
        private TextView remitenteTextView;
        private TextView fechaTextView;
        /**
         * Image views for the attachment and unread indicators of the row.
         */
        private ImageView fichAdjto;
        private ImageView noLeido;

        public TextView getTituloTextView() {
            return tituloTextView;
        }

        public void setTituloTextView(TextView tituloTextView) {
            this.tituloTextView = tituloTextView;
        }

        public TextView getRemitenteTextView() {
            return remitenteTextView;
        }

        public void setRemitenteTextView(TextView remitenteTextView) {
            this.remitenteTextView = remitenteTextView;
        }

        public TextView getFechaTextView() {
            return fechaTextView;
        }

        public void setFechaTextView(TextView fechaTextView) {
            this.fechaTextView = fechaTextView;
        }

        public ImageView getFichAdjto() {
            return fichAdjto;
        }

        public void setFichAdjto(ImageView fichAdjto) {
            this.fichAdjto = fichAdjto;
        }

        public ImageView getNoLeido() {
            return noLeido;
        }

        public void setNoLeido(ImageView noLeido) {
            this.noLeido = noLeido;
        }
    }
}
