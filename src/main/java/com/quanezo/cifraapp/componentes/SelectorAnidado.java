/*
 * Links spinners into a chain: when an item is chosen in this selector's spinner, the child
 * selector's actualizar receives the chosen item's text and position, and each subclass decides
 * how to react. A selector with a null child ends the chain.
 */
package com.quanezo.cifraapp.componentes;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public abstract class SelectorAnidado {
    
    private SelectorAnidado selectorHijo;
    private Spinner spinner;



    public SelectorAnidado(Spinner miSpinner, SelectorAnidado mSelectorHijo){
        spinner = miSpinner;
        selectorHijo = mSelectorHijo;

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(selectorHijo != null){
                    // Uses the adapter item's toString, so the child gets the displayed text.
                    selectorHijo.actualizar(parent.getItemAtPosition(position).toString(), position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

    }

    /**
     * Fills the spinner given as argument, not necessarily this selector's own, with the items
     * shown in the dropdown layout.
     */
    public void setData(Spinner spinner, Context context, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public abstract void actualizar(String seleccion, int posicion);

}
