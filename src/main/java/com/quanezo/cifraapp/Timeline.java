/*
 * Shows one day's agenda as a timeline list. onCreate reads the day's entries from the "arrAge"
 * extra. procesarNoEventos keeps every entry not titled "deberes" or "examen" and prefixes
 * same-start schedule entries with a red HTML note for those. The title comes from the first
 * entry's start, and setDataListItems turns each kept entry into a TimeLineModel with a duration
 * footer before the adapter is built. mOrientation picks the layout manager direction and is kept
 * in the saved instance state.
 */
package com.quanezo.cifraapp;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanezo.cifraapp.modeltimeline.OrderStatus;
import com.quanezo.cifraapp.modeltimeline.Orientation;
import com.quanezo.cifraapp.modeltimeline.TimeLineModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Timeline extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private List<TimeLineModel> mDataList = new ArrayList<>();
    private Orientation mOrientation;
    private boolean mWithLinePadding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);

        try {//Forma de recoger la clase cifraeduand
            cifraeduand global = (cifraeduand) getApplication();
            global.setObj(this);
        }catch(Exception e){
            e.printStackTrace();
        }

        mOrientation = Orientation.VERTICAL;
        mWithLinePadding = false;

        mRecyclerView = findViewById(R.id.recyclerViewtimeline);
        // Built from mOrientation, which must be set before this call.
        mRecyclerView.setLayoutManager(getLinearLayoutManager());
        mRecyclerView.setHasFixedSize(true);

        if (getIntent().getExtras() != null){
            // Each map is read below by the keys start, end, title, id, descripcion and
            // evento_tipo_nombre.
            arrAgeDiaSel=(ArrayList<HashMap<String, String>>)getIntent().getSerializableExtra("arrAge");
        }
        //Una vez recogida la información sobre el día, vamos a recoger los exámenes y deberes y lo sumaremos al horario
        //pero solo nos los vamos a llevar al adaptador los que NO sean ni deberes ni exámenes.
        procesarNoEventos(); //Con esto tendriamos solo Horario

        //Traducir la fecha para el título de la vista
        Date fechaconver;
        // arrAgeDiaSel needs at least one entry here, because get(0) supplies the date for the
        // title.
        String fechaInicio=arrAgeDiaSel.get(0).get("start");
        try {
            fechaconver = formatFechaAge.parse(fechaInicio);
        } catch (ParseException e) {
            fechaconver = null;
            e.printStackTrace();
        }
        //Ponemos el dia como título
        setTitle(new SimpleDateFormat("EEEE, d MMMM yyyy",new Locale("es", "Es")).format(fechaconver));
        initView();
    }

    /**
     * Works in two passes: first it copies the non-homework, non-exam maps into arrAgeDiaSelAux,
     * then it writes the exam and homework text into the kept schedule maps.
     */
    private void procesarNoEventos(){

        for(HashMap<String, String> item: arrAgeDiaSel){
            // The title test ignores case, so "Examen" and "EXAMEN" are both filtered out.
            if (!(item.get("title").toLowerCase().equals("deberes")) && !(item.get("title").toLowerCase().equals("examen"))) {
                arrAgeDiaSelAux.add(item);
            }
        }

        int tamArray=arrAgeDiaSel.size();
        int tamArrayAux=arrAgeDiaSelAux.size();

        // Merging runs only when something was filtered out and something was kept, so a day of
        // only exams or only schedule entries is left unchanged.
        if (tamArrayAux>0 && tamArray!=tamArrayAux) {
            boolean condicionisExamen=false;
            boolean condicionisDeberes=false;
            for (HashMap<String, String> item : arrAgeDiaSel) {
                for (HashMap<String, String> itemsin : arrAgeDiaSelAux) {
                    condicionisExamen = item.get("title").toLowerCase().equals("examen");
                    condicionisDeberes = item.get("title").toLowerCase().equals("deberes");
                    // The start strings must match exactly. Each new note is prepended, so when
                    // several notes match, the last one processed appears on top.
                    if (item.get("start").equals(itemsin.get("start"))) {//siendo misma fecha de Inicio, solo marcamos si es examen o deberes
                        if (itemsin.get("id").contains("horario")) {
                           if (condicionisExamen) {
                               String textoAux= "EXAMEN: " + item.get("descripcion");
                               String textoHorario=itemsin.get("descripcion");
                               textoAux="<font color='"+"#FE1D12"+"'>"+textoAux+"</font>"+"<br/>";
                               // The kept maps are the same objects held in arrAgeDiaSel, so this
                               // put changes the entry that setDataListItems later reads.
                               itemsin.put("descripcion",textoAux+textoHorario);
                            }else if(condicionisDeberes){
                               String textoAux= "DEBERES: " + item.get("descripcion");
                               String textoHorario=itemsin.get("descripcion");
                               textoAux="<font color='"+"#FE1D12"+"'>"+textoAux+"</font>"+"<br/>";
                               itemsin.put("descripcion",textoAux+textoHorario);
                           }
                       }
                    }
                }
            }
        }
    }

    /**
     * onCreate sets VERTICAL before calling this, so the vertical branch is the one taken there.
     */
    private LinearLayoutManager getLinearLayoutManager() {
        if (mOrientation == Orientation.HORIZONTAL) {
            return new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        } else {
            return new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        }
    }

    /**
     * mDataList has to be filled before the adapter is created, because the adapter receives that
     * list.
     */
    private void initView() {
        setDataListItems();
        TimeLineAdapter mTimeLineAdapter = new TimeLineAdapter(mDataList,mOrientation,mWithLinePadding);
        mRecyclerView.setAdapter(mTimeLineAdapter);
    }

    private void setDataListItems() {

        String age_fechaIni="";
        String age_fechaFin="";
        String age_matteria="";
        String age_tipo="";
        String age_descrip="";
        String age_nombreTipo="";
        String age_pie = "";


        for(HashMap<String, String> item: arrAgeDiaSelAux){

            age_fechaIni = item.get("start");
            age_fechaFin = item.get("end");
            age_matteria = item.get("title");
            age_tipo = item.get("id");
            age_descrip=item.get("descripcion");
            age_nombreTipo=item.get("evento_tipo_nombre");
            age_pie = "";

            String materiaSinAcentos = Util.eliminarAcentos(age_matteria);

            // Accents are stripped and case is ignored on both sides before the contains check.
            if (Util.eliminarAcentos(age_nombreTipo).toLowerCase().contains(materiaSinAcentos.toLowerCase())){
                //Si el evento_tipo_nombre contiene el mismo nombre que en el title, borramos el nombre
                //para que no aparezca repetido el nombre (title=matería)
                age_matteria="";
            }
            //A "age_pie" le pasaremos la duración del evento (Final-Inicio)

            try {
                Date inicio = formatFechaAge.parse(age_fechaIni);
                Date fin=formatFechaAge.parse(age_fechaFin);
                // The gap is in whole minutes. For 09:00 to 10:30 it is 90, which gives 1 hour and
                // 30 minutes, so the footer is "1 hr, 30 min". A 45-minute gap gives "45 min" and
                // a 120-minute gap gives "2 hr".
                Long diferencia=(fin.getTime()-inicio.getTime())/1000/60;/*Diferencia en minutos*/
                Long horas=diferencia/60;

                Long minutos=diferencia%60;

                // A zero or negative gap matches no branch, and neither does a parse failure, so
                // age_pie stays empty.
                if (minutos>0 && diferencia>1 && horas>=1){
                    age_pie = horas + " hr, " + minutos + " min";
                }else if(horas<1 && minutos>0){
                    age_pie = diferencia + " min";
                }else if(horas>0 && minutos==0){
                    age_pie = horas + " hr";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // An entry whose id contains "horario" gets ACTIVE, and every other kept entry gets
            // COMPLETED.
            if (age_tipo.toLowerCase().contains("horario")){

                if(!age_descrip.equals("null")){ //Si la descripción tiene
                    //algo entonces le concatenamos
                    age_matteria = (age_nombreTipo.toUpperCase()+"\n"+age_matteria+ "\n" + age_descrip).replaceAll("null","");
                }

                mDataList.add(new TimeLineModel(age_matteria, age_fechaIni, age_pie, OrderStatus.ACTIVE));//Color diferente para el horario
            }else{
                // Entries that are not schedule entries put the title and description together
                // with no line break between them.
                age_matteria = (age_nombreTipo.toUpperCase()+"\n"+age_matteria+age_descrip).replaceAll("null","");
                mDataList.add(new TimeLineModel(age_matteria, age_fechaIni, age_pie, OrderStatus.COMPLETED));
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the orientation is saved, and the list is rebuilt from the intent extra when the
        // activity is created again.
        if (null != mOrientation) {
            outState.putSerializable("EXTRA_ORIENTATION", mOrientation);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (null != savedInstanceState && savedInstanceState.containsKey("EXTRA_ORIENTATION")) {
            mOrientation = (Orientation) savedInstanceState.getSerializable("EXTRA_ORIENTATION");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Holds the entries kept by procesarNoEventos, and these are the only ones shown in the
     * timeline.
     */
    ArrayList<HashMap<String, String>> arrAgeDiaSelAux=new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> arrAgeDiaSel=new ArrayList<HashMap<String, String>>();
    /**
     * Shared by onCreate and setDataListItems, so both expect start and end strings in the
     * "yyyy-MM-dd HH:mm" form.
     */
    SimpleDateFormat formatFechaAge = new SimpleDateFormat("yyyy-MM-dd HH:mm",  new Locale("es","Es"));
}
