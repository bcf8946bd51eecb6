/*
 * Shows the logged-in user's name, school name and school logo on the start screen. Name and
 * school come from the configuration in ConfiguracionHolder, which must already be loaded before
 * this activity opens; the logo and the list of tutelados come from the application object.
 */
package com.quanezo.cifraapp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanezo.cifraapp.models.Configuracion;

import java.util.ArrayList;
import java.util.HashMap;

public class DatosUsuario extends AppCompatActivity {

    private Configuracion conf;

    ArrayList<HashMap<String, String>> arrTutelados = new ArrayList<HashMap<String, String>>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datos_usuario);
        conf = ConfiguracionHolder.getConfiguracion();

        try{
            cifraeduand vGlobalApp = (cifraeduand) getApplication();
            vGlobalApp.setObj(this);
        }catch (Exception e){
            e.printStackTrace();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Inicio");
        }

        // The cast below assumes the application object is a cifraeduand, unlike the guarded cast
        // above.
        arrTutelados = ((cifraeduand) getApplication()).getTutelados();


        TextView idDatUser = findViewById(R.id.datUserDatosUsuario);
        TextView idDatCentro = findViewById(R.id.datCentroDatosUsuario);


        // Name and surnames are joined with one space.
        String user = conf.getNombre() + " " + conf.getApellidos();
        idDatUser.setText(user);

        idDatCentro.setText(conf.getCentro().getNombre());

        ImageView logoCentro= findViewById(R.id.logoCentroDatoUsuario);
        Bitmap bmap = ((cifraeduand) getApplication()).getCentroLogo();

        // Without a stored logo the ImageView keeps whatever the layout gives it.
        if (bmap != null) {
            logoCentro.setImageBitmap(bmap);
        }
    }


}// fin de la clase
