/*
 * Backs an expandable list of chosen message recipients: each group title maps, through the shared
 * datos map, to a list of Usuario, and the header summarises that list while child rows show one
 * name each. The adapter changes the caller's titulosGrupos list and datos map in place when
 * recipients are removed, either one by one after a slide-out animation or all at once after a
 * confirmation dialog. Both paths then call notifyDataSetChanged. The header's add button opens
 * SelectorDestinatarios for a result. The header's indicator turns between 0 and 180 degrees, and
 * wasExpanded and customIndicator keep its state between binds.
 */
package com.quanezo.cifraapp.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quanezo.cifraapp.R;
import com.quanezo.cifraapp.SelectorDestinatarios;
import com.quanezo.cifraapp.models.Usuario;

import java.util.HashMap;
import java.util.List;

public class AdapterExpandableListMensajeNuevo extends BaseExpandableListAdapter {

    /**
     * Must be an Activity: the add button casts it to start SelectorDestinatarios, and it is also
     * used to inflate rows, build dialogs and read strings.
     */
    private Context context;
    /**
     * Group titles by position. They are also the keys into datos, so changing a title changes
     * which list the group reads.
     */
    private List<String> titulosGrupos;
    private HashMap<String, List<Usuario>> datos;
    /**
     * Built on the first tap of any add button and reused for later taps.
     */
    private Intent iniciarSelectorDestinatarios;
    /**
     * Records whether the indicator was last turned to the expanded angle. It changes when a
     * rotation ends, so repeated getGroupView calls do not restart the same rotation, and when
     * removing the recipients turns the indicator back.
     */
    private boolean wasExpanded;
    /**
     * Indicator of the header most recently bound while it had recipients. It stays null until
     * such a bind, and both removal paths rotate this view.
     */
    private ImageView customIndicator;

    public AdapterExpandableListMensajeNuevo(Context context,
                                             List<String> titulosGrupos,
                                             HashMap<String, List<Usuario>> items) {
        this.context = context;
        this.titulosGrupos = titulosGrupos;
        this.datos = items;
    }

    @Override
    public int getGroupCount() {
        return titulosGrupos.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A title with no entry in datos counts as an empty group. After a title is blanked to "",
        // the lookup uses the key "".
        String titulo = titulosGrupos.get(groupPosition);
        List<Usuario> usuarios = datos.get(titulo);
        if (usuarios != null)
            return usuarios.size();
        else
            return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return titulosGrupos.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String titulo = titulosGrupos.get(groupPosition);
        // No null check here, so this may only be called for a group whose title has a list in
        // datos.
        return datos.get(titulo).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and hasStableIds is false. Child ids repeat across groups
        // because only childPosition is used.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String tituloGrupo = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when no recycled view is offered. The title, add button and listeners
            // are rebound on every call, so recycled headers show the current data.
            convertView = inflater.inflate(R.layout.item_expandable_grupo_mensajenuevo, null);
        }

        setupTituloCabecera(convertView, tituloGrupo, groupPosition);

        setupSelectorDestinatarios(convertView);

        // Only a group with recipients gets the delete-all listener and an indicator rotation. An
        // empty header keeps just the "" title and the add button.
        if (getChildrenCount(groupPosition) != 0) {
            setupBotonBorrarDestinatarios(groupPosition, isExpanded, convertView);
            customIndicator = convertView.findViewById(R.id.customIndicator);
            setupAnimacionDeIndicador(isExpanded, customIndicator);
        }
        return convertView;
    }

    private void setupTituloCabecera(View convertView, String tituloGrupo, int groupPosition) {
        TextView tituloCabecera = convertView.findViewById(R.id.cabecera);
        tituloCabecera.setTypeface(null, Typeface.BOLD);
        // Header text by count: 0 gives "", 1 gives that recipient's name, and 3 gives
        // tituloNumeroDeDestinatarios formatted with "3".
        int numeroDeDestinatarios = getChildrenCount(groupPosition);
        if (numeroDeDestinatarios == 0) tituloCabecera.setText("");
        else if (numeroDeDestinatarios == 1) tituloCabecera.setText(((Usuario) getChild(groupPosition, 0)).getNombreCompleto());
        else if (numeroDeDestinatarios > 1) {
            tituloCabecera.setText(context.getString(R.string.tituloNumeroDeDestinatarios, Integer.toString(numeroDeDestinatarios)));
        }
    }

    /**
     * The listener is set again on each bind. The result comes back to the activity's
     * onActivityResult with request code 1.
     */
    private void setupSelectorDestinatarios(View convertView) {
        ImageView mensajeNuevoAddDestinatario = convertView.findViewById(R.id.anadirDestinatarios);
        mensajeNuevoAddDestinatario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iniciarSelectorDestinatarios == null) {
                    iniciarSelectorDestinatarios = new Intent(context, SelectorDestinatarios.class);
                }
                ((Activity) context).startActivityForResult(iniciarSelectorDestinatarios, 1);
            }
        });
    }

    /**
     * isExpanded is captured when the header is bound. The delete-all path uses that value, not
     * the state at the time of the tap.
     */
    private void setupBotonBorrarDestinatarios(final int groupPosition, final boolean isExpanded, View convertView) {
        ImageView buttonExpandableGroup = convertView.findViewById(R.id.botonBorrarDestinatarios);
        buttonExpandableGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is removed until the user confirms. The negative button has no listener,
                // so it only closes the dialog.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.tituloDialogConfirmacionBorrarDestinatarios)
                        .setMessage(R.string.mensajeDialogConfirmacionBorrarDestinatarios)
                        .setPositiveButton(R.string.Si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The dialog is closed before the data changes and the list
                                // refreshes.
                                dialog.dismiss();
                                borrarTodosLosDestinatariosSelecionados(groupPosition, isExpanded);
                            }
                        })
                        .setNegativeButton(R.string.No, null)
                        .show();
            }
        });
    }

    private void borrarTodosLosDestinatariosSelecionados(int groupPosition, boolean isExpanded) {
        // With no recipients this does nothing. Otherwise it clears the group's list in place,
        // blanks the first title, turns the indicator back when the group was expanded, and
        // refreshes.
        if (getChildrenCount(groupPosition) != 0) {
            // Eliminar todos los hijos (destinatarios) del grupo
            datos.get(titulosGrupos.get(groupPosition)).clear();

            // Borrar el título del grupo
            titulosGrupos.set(0, "");

            // Cambiar el indicador a su posición inicial ya que no quedan destinatarios para mostrar
            if (isExpanded)
                crearAnimacionRotar(customIndicator, 180, 0);
            // Reset even when no rotation ran, so the next expand starts the 0 to 180 turn again.
            wasExpanded = false;

            // Notificar al adaptador que se ha realizado un cambio
            notifyDataSetChanged();
        }
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Usuario usuario = (Usuario) getChild(groupPosition, childPosition);
        String nombre = usuario.getNombreCompleto();

        // A final copy of the possibly inflated view, so the click listener can animate that row.
        final View finalConvertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_expandable_hijo_mensajenuevo, null);
        }

        finalConvertView = convertView;

        TextView textSubItem = convertView.findViewById(R.id.lblListItem);
        textSubItem.setText(nombre);

        ImageView borrarElementoHijo = convertView.findViewById(R.id.borrarElementoHijo);
        // The listener is replaced on each bind, so a recycled row always animates and removes the
        // recipient it now shows.
        borrarElementoHijo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupAnimacionBorrarElemento(groupPosition, childPosition, finalConvertView);
            }
        });
        return convertView;
    }

    /**
     * groupPosition and childPosition are the values captured at bind time. The recipient at
     * childPosition when tapped is the one removed when the animation ends, even if another row
     * was removed meanwhile.
     */
    private void setupAnimacionBorrarElemento(final int groupPosition, final int childPosition, View convertView) {
        // The recipient is read now, before the animation, so the removal at the end does not
        // depend on the row's position then.
        final Usuario usuario = (Usuario) getChild(groupPosition, childPosition);
        Animation animate = AnimationUtils.loadAnimation(context, R.anim.right_out);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                borrarElemento(groupPosition, usuario);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The row slides out first. The data changes only in onAnimationEnd.
        convertView.startAnimation(animate);
    }

    /**
     * Removal is by recipient, so it does not depend on where the recipient sits when this runs.
     */
    private void borrarElemento(int groupPosition, Usuario usuario) {
        // Eliminar el destinatario seleccionado
        datos.get(titulosGrupos.get(groupPosition)).remove(usuario);

        // Si no quedan destinatarios, borrar el título del grupo y cambiar el indicador a su posición inicial
        if (getChildrenCount(0) == 0) {
            // Runs when group 0 has no recipients left after the removal. The first title is
            // blanked, and then the indicator is turned back from 180 to 0 whatever the expanded
            // state.
            titulosGrupos.set(0, "");
            crearAnimacionRotar(customIndicator, 180, 0);
            // Cleared so a later expand turns the indicator again.
            wasExpanded = false;
        }

        // Notificar al adaptador que se ha realizado un cambio
        notifyDataSetChanged();
    }

    /**
     * Worked case: on the first bind after expanding, isExpanded is true and wasExpanded is false,
     * so a 0 to 180 turn starts. When it ends, wasExpanded becomes true, so later binds while
     * expanded start nothing. On collapse the opposite branch turns 180 to 0 and clears the flag.
     */
    private void setupAnimacionDeIndicador(boolean isExpanded, ImageView customIndicator) {
        if (isExpanded && !wasExpanded) {
            crearAnimacionRotar(customIndicator, 0, 180).setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    wasExpanded = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        // & checks both booleans without short-circuit. With plain boolean operands this gives the
        // same result as &&.
        if (!isExpanded & wasExpanded) {
            crearAnimacionRotar(customIndicator, 180, 0).setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    wasExpanded = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

    }

    @NonNull
    private RotateAnimation crearAnimacionRotar(ImageView customIndicator, int desde, int hasta) {
        // The pivot is the view's centre (0.5 of its own width and height). The turn lasts 300 ms,
        // and fillAfter keeps the final angle once the turn ends.
        RotateAnimation animate = new RotateAnimation(desde, hasta, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animate.setDuration(300);
        animate.setFillAfter(true);
        // setAnimation only attaches the animation, so it runs on the view's next draw. It is
        // returned so callers can add a listener before it starts.
        customIndicator.setAnimation(animate);
        return animate;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable. Their only action is the delete button's own click
        // listener.
        return false;
    }
}
