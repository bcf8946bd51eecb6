/*
 * Previews a Fichero passed in the intent inside a WebView, shows a progress spinner until the
 * page finishes loading, and offers a menu action that downloads the same file. Files whose
 * content type contains "application" are loaded through a viewer URL prefix with JavaScript
 * enabled. Other files are loaded directly, with request headers that include the authorization
 * string from the intent.
 */
package com.quanezo.cifraapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.quanezo.cifraapp.models.Fichero;

import java.util.HashMap;
import java.util.Map;

public class PreviewActivity extends AppCompatActivity {
    /**
     * Intent extra keys that callers must use. EXTRA_FICHERO must hold a serializable Fichero.
     */
    public static final String EXTRA_FICHERO = "fichero";
    public static final String EXTRA_AUTHORIZATION = "Authorization";
    /**
     * Kept in a field so that the download action can reuse the same authorization after loading.
     */
    String authorization;

    private Fichero fichero;

    private WebView previewWebView;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        // Shown before the load starts and hidden in onPageFinished, so the spinner covers the
        // whole load.
        progressDialog = Util.createDialogSpinner(PreviewActivity.this, getString(R.string.cargando_previsualizacion));
        Util.showpDialogGeneral(progressDialog);

        previewWebView = findViewById(R.id.previewWebView);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.previsualizacion);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A wide viewport with an initial scale of 1 starts the page zoomed out to its full width,
        // and the built-in zoom controls let the user zoom in.
        previewWebView.getSettings().setUseWideViewPort(true);
        previewWebView.setInitialScale(1);
        previewWebView.getSettings().setBuiltInZoomControls(true);

        previewWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Util.hideDialogGeneral(progressDialog);
            }
        });

        final Intent intent = getIntent();
        // A missing extra leaves fichero null, and the getAbsoluteUrl call below then throws
        // NullPointerException.
        fichero = (Fichero) intent.getSerializableExtra(EXTRA_FICHERO);

        String urlPreview = fichero.getAbsoluteUrl();
        Map<String, String> params = new HashMap<>();
        authorization = intent.getStringExtra(EXTRA_AUTHORIZATION);
        // Content types containing "application" are loaded through the ctesCifra.urlDocGoogle
        // prefix, and only this path enables JavaScript. The authorization header goes only to
        // the app's own server, never to the viewer's host.
        if (fichero.getContent_type() != null && fichero.getContent_type().contains("application")) {
            //Usar Google Docs para visualizar
            previewWebView.getSettings().setJavaScriptEnabled(true);
            urlPreview = Util.ctesCifra.urlDocGoogle + urlPreview;
        }else{
            // These headers are sent only with this load, and only in the direct branch, so the
            // viewer prefix URL is requested without them.
            params.put("Content-Type", "application/x-www-form-urlencoded");
            params.put("Accept", "application/json");
            params.put("authorization", authorization);
        }

        previewWebView.loadUrl(urlPreview, params);



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuDownload) {
            // Hands the same file and authorization to Util, which starts the download.
            Util.descargarFicheroPermisos(this, fichero, authorization,false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // para el back de la action bar
        this.finish();
        // The up arrow finishes this activity instead of navigating to a declared parent.
        return true;
    }

}
