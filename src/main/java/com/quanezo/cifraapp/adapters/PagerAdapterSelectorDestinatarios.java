/*
 * Pager adapter for a multi-step recipient selection. Fragments and their titles are kept in two
 * parallel lists, and addFragment and borrarFragment change both, refresh the step indicator's
 * count and labels, then call notifyDataSetChanged. The constructor attaches itself to the pager,
 * links the passed indicator to that pager, and registers a click listener that lets the user go
 * back to an earlier step but not ahead. Steps are added after construction, so the pager starts
 * with zero pages.
 */
package com.quanezo.cifraapp.adapters;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quanezo.cifraapp.FragmentBuscarDestinatarios;
import com.quanezo.cifraapp.R;
import com.quanezo.cifraapp.componentes.CustomSwippingPager;
import com.quanezo.cifraapp.views.IndicadorDeProcesos;

import java.util.ArrayList;

public class PagerAdapterSelectorDestinatarios extends FragmentStatePagerAdapter {
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titulosFragment = new ArrayList<>();
    private Context context;
    private IndicadorDeProcesos indicadorDeProcesos;
    private CustomSwippingPager pager;

    public PagerAdapterSelectorDestinatarios(FragmentManager fm, Activity activity, IndicadorDeProcesos procesos, CustomSwippingPager viewPager) {
        super(fm);
        context = activity.getBaseContext();
        // The indicator whose labels are later updated is looked up by id in the activity,
        // separately from the procesos argument that receives the pager and the click listener.
        indicadorDeProcesos = activity.findViewById(R.id.indicadorDeProcesoDeSeleccion);
        pager = viewPager;
        // Set before any fragment is added, so getCount is 0 until addFragment runs.
        viewPager.setAdapter(this);
        procesos.setViewPager(viewPager);
        stupSeleccionDePasos(procesos);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    //region Metodos Anulados de FragmentStatePagerAdapter
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Pages of type FragmentBuscarDestinatarios keep their place on notifyDataSetChanged;
        // every other page reports POSITION_NONE and is destroyed and rebuilt from getItem.
        if (object instanceof FragmentBuscarDestinatarios)
            return POSITION_UNCHANGED;
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titulosFragment.get(position);
    }
    //endregion

//region Metodos Agregados

    /**
     * Add the element fragment en la lista, actualiza el Adapter de Titulos del indicardor, y notifica al adaptador del datosetchanged
     */
    public void addFragment(Fragment fragment, String tituloDeFragment) {
        fragments.add(fragment);
        titulosFragment.add(tituloDeFragment);
        actualizarTitulosIndicador();
        notifyDataSetChanged();
    }

    /**
     * Borra un fragment en un indice dado, actualiza el Adapter de Titulos del indicardor, y notifica al adaptador del datosetchanged
     */
    public void borrarFragment(int indice) {
        // An out-of-range index throws here, before either list changes, so fragments and titles
        // stay the same length.
        Fragment fragment = fragments.get(indice);
        fragments.remove(fragment);
        titulosFragment.remove(indice);
        actualizarTitulosIndicador();
        notifyDataSetChanged();
    }

    public ArrayList<Fragment> getFragments() { return fragments; }
//endregion

//region Metodos Privados
    private void actualizarTitulosIndicador() {
        // Labels are pushed only with three or more steps: after the second addFragment the
        // indicator is still untouched, after the third it gets step count 3 and three labels.
        if(fragments.size() > 2) {
            CharSequence secuenciaChar[] = titulosFragment.toArray(new CharSequence[0]);
            //noinspection ConstantConditions
            indicadorDeProcesos.setStepCount(fragments.size());
            indicadorDeProcesos.setLabels(secuenciaChar);
        }
    }

    private void stupSeleccionDePasos(final IndicadorDeProcesos indicadorDeProcesos) {
        indicadorDeProcesos.addOnStepClickListener(new IndicadorDeProcesos.OnStepClickListener() {
            @Override
            public void onStepClicked(int step) {
                // Don't let users jump ahead
                if (step < indicadorDeProcesos.getCurrentStep()) {
                    // An accepted earlier step updates the indicator first, then moves the pager
                    // to the same index so both stay aligned.
                    indicadorDeProcesos.setCurrentStep(step);
                    pager.setCurrentItem(step);
                }
            }
        });
    }
//endregion
}
