/*
 * Displays one attachment as a row with its original file name and two buttons. One button
 * previews the file and the other downloads it, both through Util and with the authorization
 * string passed to the constructor.
 */
package com.quanezo.cifraapp;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanezo.cifraapp.models.Fichero;

public class CajaAdjuntoView extends LinearLayout {

    private Fichero adjunto;
    private TextView textViewNombreAdjunto;
    private String authorization;


    public CajaAdjuntoView(Context context, Fichero adj, String auth) {
        super(context);

        adjunto = adj;
        authorization = auth;

        // init must run after both fields are assigned, since it reads the name and the click
        // handlers capture adjunto and authorization.
        init();
    }


    private void init(){
        // Passing this as the root attaches caja_adjunto's views as children, so the findViewById
        // calls below search them.
        inflate(getContext(), R.layout.caja_adjunto, this);

        textViewNombreAdjunto = findViewById(R.id.textViewNombreAdjunto);
        textViewNombreAdjunto.setText(adjunto.getOriginal_name());

        ImageButton verAdjuntoButton = findViewById(R.id.verAdjuntoButton);
        ImageButton descargarAdjuntoButton = findViewById(R.id.descargarAdjuntoButton);

        verAdjuntoButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Util.previsualizarAdjunto(view.getContext(),adjunto,authorization);
                    }
                }
        );

        descargarAdjuntoButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Preview uses the clicked view's context and download uses this layout's
                        // context; both get the same attachment and authorization.
                        Util.descargarFicheroPermisos(getContext(), adjunto,authorization,true);
                    }
                }
        );

    }
}
