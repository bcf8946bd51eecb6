/*
 * Shows the detail of one receipt and lets the user download its PDF. The header values and the
 * download path come from the intent extras, and the line items come from the list the application
 * object holds. Downloading follows one chain: the menu tap reads the authorization,
 * verficarPermisos checks storage permission (or asks for it and continues in
 * onRequestPermissionsResult), and cargarRecibo shows the spinner, fetches the PDF with Volley,
 * writes it to external storage and opens it. onCreate must run first because it builds the url
 * that cargarRecibo uses. The spinner created in actualizandoDatos is shared with the callbacks,
 * which hide it.
 */
package com.quanezo.cifraapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.quanezo.cifraapp.models.Configuracion;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DetalleRecibos extends AppCompatActivity {

    ListView lvRecibosLineas;
    /**
     * Every receipt line the application holds, for all receipts; onCreate replaces the initial
     * empty list with the application's list.
     */
    ArrayList<HashMap<String, String>> arrDatosRecibosLineas = new ArrayList<>();
    /**
     * Only the lines whose id_recibo matches this screen's receipt; this is what the list view
     * shows.
     */
    ArrayList<HashMap<String, String>> arrDatosRecibosLineasAux = new ArrayList<>();
    TextView Recibo,Importe,Fecha,Estado;
    private ProgressDialog pDialogDetalleRecibo;

    String Authorization;
    MenuItem itemDownload;
    /**
     * Stays empty when the activity starts without extras; otherwise onCreate sets it to the full
     * download address.
     */
    String url = "";

    private Configuracion conf;

    /**
     * Request code sent with the permission request and checked again in
     * onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_recibos);

        //Configuración
        conf = ConfiguracionHolder.getConfiguracion();

        try {
            // Registers this activity with the application object; any exception is printed and
            // creation continues.
            cifraeduand app = (cifraeduand) getApplication();
            app.setObj(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        lvRecibosLineas = findViewById(R.id.listDetRecibos);
        Recibo = findViewById(R.id.recibosDetRecibo);
        Importe = findViewById(R.id.recibosDetImporte);
        Fecha = findViewById(R.id.recibosDetFecha);
        Estado = findViewById(R.id.recibosDetEstado);


        arrDatosRecibosLineas = ((cifraeduand)this.getApplication()).getDetalleRecibos();
        String id_recibo = "";
        String recibo = "";
        String importe = "";
        String fecha = "";
        String estado = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            id_recibo = (String)extras.get("id_recibo");
            recibo = (String)extras.get("serie_numero");
            importe = (String)extras.get("importe");
            fecha = (String)extras.get("fecha");
            estado = (String)extras.get("estado");
            // The "url" extra is a relative path, appended to the configured base URL to form the
            // download address.
            url = Util.ConfiguracionUrls.getBaseUrl()+extras.get("url");
        }

        String recibostring = "Factura: "+ recibo;
        String importestring = importe + " \u20ac";


        //Marcamos el color según el estado
        if (estado != null) {
            // Lowercased so that "Pagado" or "PAGADO" also match: paid shows green, pending shows
            // red, any other state shows black. A null state skips this and keeps the layout's
            // colour.
            switch(estado.toLowerCase()) {
                case "pagado":
                    Estado.setTextColor(Color.parseColor("#23C87D"));
                    break;
                case "pendiente":
                    Estado.setTextColor(Color.parseColor("#FE1D12"));
                    break;
                default:
                    Estado.setTextColor(Color.parseColor("#000000"));
                    break;
            }
        }

        Recibo.setText(recibostring);
        Importe.setText(importestring);
        Estado.setText(estado);
        Fecha.setText(fecha);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Facturas");
        }

        // Keeps the lines of this receipt only; for example, with id_recibo "7" only entries whose
        // "id_recibo" is "7" are kept. Every entry must have an "id_recibo" value. Without extras
        // id_recibo is "", so only entries with an empty id match.
        for (HashMap<String,String> elemento : arrDatosRecibosLineas) {
            if (elemento.get("id_recibo").equals(id_recibo)) {
                arrDatosRecibosLineasAux.add(elemento);
            }
        }

        // With no matching lines no adapter is set and the list stays blank.
        if (arrDatosRecibosLineasAux.size()>0) {
            Adapters.ListadoRecibosDetalleSimpleArrayAdapter adapter = new Adapters.ListadoRecibosDetalleSimpleArrayAdapter(this, arrDatosRecibosLineasAux);
            lvRecibosLineas.setAdapter(adapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps a reference to the download item each time the menu is prepared.
        itemDownload= menu.findItem(R.id.menuDownload);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menuDownload) {
            // The authorization is read at tap time, so each download uses the value current at
            // that moment.
            Authorization = ConfiguracionHolder.getAutorizacion();
            verficarPermisos();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        try {
            cifraeduand app = (cifraeduand) getApplication();
            app.setObj(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    private void cargarRecibo() {
        // The spinner is shown before the request starts; every success, empty and failure path
        // below hides it again.
        actualizandoDatos();

        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("Content-Type", "application/pdf; charset=utf-8");
        mHeaders.put("Accept", "application/pdf");
        mHeaders.put("authorization", Authorization);

        // The PDF is saved at the root of external storage under a fixed name, so each download
        // overwrites the previous file.
        File path = Environment.getExternalStorageDirectory();
        final String dir = new File(path.toString()).toString();

        /**
         *
         * @param context Context
         * @param method Tipo de llamada HTTP
         * @param url url API acceso InputStream
         * @param tag Tag necesario para cancelar la llamada
         * @param headers Cabeceras llamada HTTP: contentype y autorization
         * @param callback Métodos para ejecutar en OnSuccess o OnFailure
         *                 void onSuccess(byte[] response, String tag);
         *                 void onFailure(VolleyError volleyError);
         */

        VolleyUtils.accesoApiCifraInputStream(DetalleRecibos.this, Request.Method.GET, url, "recibo", mHeaders, new VolleyInputStreamResponseCallback() {

            @Override
            public void onSuccess(byte[] response, String tag) {
                try {
                    if (response!=null) {
                        // Full path of the written file, later handed to the PDF reader.
                        final String filename = dir+ "/facturacifra.pdf";
                        FileOutputStream outputStream = new FileOutputStream(new File(dir, "facturacifra.pdf"));
                        // The stream is closed before the reader is given the file, so the reader
                        // gets the complete content; a failed write closes it too.
                        try {
                            outputStream.write(response);
                        } finally {
                            outputStream.close();
                        }

                        // After a 0.2 delay the spinner is hidden and the saved file is opened in
                        // the reader.
                        Util.delay(0.2, new Util.DelayCallback() {
                            @Override
                            public void afterDelay() {
                                Util.hideDialogGeneral(pDialogDetalleRecibo);

                                Util.PDFReaderread(DetalleRecibos.this, filename);
                            }
                        });
                    }else{
                        // A null body means there is nothing to save, so the user sees the
                        // empty-PDF message instead.
                        Util.hideDialogGeneral(pDialogDetalleRecibo);
                        Toast.makeText(getApplicationContext(), R.string.PDFvacio, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any error while writing the file hides the spinner and tells the user the
                    // file could not be saved.
                    Util.hideDialogGeneral(pDialogDetalleRecibo);
                    Toast.makeText(getApplicationContext(), R.string.util_descarga_error, Toast.LENGTH_SHORT).show();
                    Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(VolleyError volleyError) {
                // On a network or server error the spinner is hidden and the Volley error is shown
                // to the user.
                Util.hideDialogGeneral(pDialogDetalleRecibo);
                Util.mostrarErrorVolley(getApplicationContext(), volleyError);
            }
        });
    }

    private void verficarPermisos() {
        // If write permission is already granted the download starts at once; otherwise the system
        // asks the user and the flow continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(DetalleRecibos.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            cargarRecibo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only this activity's request code is handled; a denial shows a message and no download
        // happens.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cargarRecibo();
            } else {
                Toast.makeText(getApplicationContext(), R.string.usuarioDeniegaPermiso, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void actualizandoDatos() {

        // Each download creates a new spinner and replaces the field, so the callbacks hide the
        // spinner of the latest request.
        pDialogDetalleRecibo = Util.createDialogSpinner(this, getString(R.string.spinnerDescargarFactura));
        Util.showpDialogGeneral(pDialogDetalleRecibo);
    }
}
