/*
 * Lets the user pick a student from the tutelados list held by the application object and returns
 * the choice to the calling activity. It leaves out the entry whose idtutelado equals the
 * "idLogin" extra and lists the rest. A tap returns that row's idtutelado as "idSel" with
 * RESULT_OK and then finishes.
 */
package com.quanezo.cifraapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class Tutelados extends AppCompatActivity {

    ArrayList<HashMap<String, String>> arrListTutelados;
    ArrayList<HashMap<String, String>> arrListTuteladosAux=new ArrayList<HashMap<String, String>>();
    String idSel="";
    String idSelAct="";
    String idLoginAux="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutelados);

        try {//Forma de recoger la clase cifraeduand
            cifraeduand global = (cifraeduand) getApplication();
            global.setObj(this);
        }catch(Exception e){
            e.printStackTrace();
        }
        setTitle("SELECCIONA EL ALUMNO");

        //Recogemos el array de tutelados desde la aplicacion
        arrListTutelados=((cifraeduand) getApplication()).getTutelados();
        // If more than one entry has "marcado" set to "true", the last one wins. If none does,
        // idSelAct stays empty.
        for(HashMap<String, String> item: arrListTutelados){
            if(item.get("marcado").equals("true")){
                idSelAct=item.get("idtutelado");
            }
        }
        // Without extras idLoginAux stays empty, so the filter below removes only entries whose
        // idtutelado is empty.
        if (getIntent().getExtras() != null){
            idLoginAux=(String)getIntent().getSerializableExtra("idLogin");
        }


        final ListView listView=findViewById(R.id.listTutelados);

        //bucle para quitar el id del usuario que se ha logado
        //lo cargamos en un array auxiliar
        for(HashMap<String, String> item: arrListTutelados){
            if(!(item.get("idtutelado").equals(idLoginAux))){
                arrListTuteladosAux.add(item);
            }
        }
        listView.setAdapter(new Adapters.ListadoTuteladosSimpleArrayAdapter(this, arrListTuteladosAux));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView parent, View v, int position, long id){
                // position indexes arrListTuteladosAux, the same filtered list given to the
                // adapter, so it matches the row the user tapped.
                HashMap<String, String> item = arrListTuteladosAux.get(position);
                idSel=item.get("idtutelado");
                Intent i = new Intent();
                i.putExtra("idSel", idSel);
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }
}
