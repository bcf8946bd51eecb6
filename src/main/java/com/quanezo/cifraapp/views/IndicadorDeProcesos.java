/*
 * Drawing depends on numeroDePasos, pasoActual and etiquetas, each set by a setter that stores it
 * and calls invalidate so the next onDraw shows it. setViewPager copies each selected page into
 * pasoActual. onTouchEvent maps a tap's x to a step and hands it to the listeners without changing
 * pasoActual. The width is split into equal slots, one per step, with a circle centred in each.
 */
package com.quanezo.cifraapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.quanezo.cifraapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Step indicator: a numbered circle per step joined by a line, with its label below. Steps before
 * the current one and the current one are filled. Follows the pager given to setViewPager and
 * tells its listeners which step was tapped (the listeners decide whether to move).
 */
public class IndicadorDeProcesos extends View {

    public interface OnStepClickListener {
        void onStepClicked(int step);
    }

    private final List<OnStepClickListener> escuchadores = new ArrayList<>();
    private int numeroDePasos;
    private int pasoActual;
    private CharSequence[] etiquetas;

    private final float radio;
    private final float separacionEtiqueta;
    private final int colorActivo;
    private final Paint pinturaCirculo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinturaNumero = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinturaEtiqueta = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicadorDeProcesos(Context context, AttributeSet attrs) {
        super(context, attrs);
        float densidad = getResources().getDisplayMetrics().density;
        float tamTexto = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        // Sizes scale with screen density: with density 2 the radius is 24 px and the label gap 12
        // px.
        radio = 12 * densidad;
        separacionEtiqueta = 6 * densidad;
        colorActivo = ContextCompat.getColor(context, R.color.colorPrimary);
        pinturaCirculo.setStrokeWidth(2 * densidad);
        pinturaNumero.setTextAlign(Paint.Align.CENTER);
        pinturaNumero.setTypeface(Typeface.DEFAULT_BOLD);
        pinturaNumero.setTextSize(tamTexto);
        pinturaEtiqueta.setTextAlign(Paint.Align.CENTER);
        pinturaEtiqueta.setTextSize(tamTexto);
        pinturaEtiqueta.setColor(Color.DKGRAY);
    }

    /** The current step follows the pager's page from now on. */
    public void setViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentStep(position);
            }
        });
        // The listener fires only on later page changes, so the page shown now is copied at once.
        setCurrentStep(pager.getCurrentItem());
    }

    public void addOnStepClickListener(OnStepClickListener escuchador) {
        escuchadores.add(escuchador);
    }

    public int getCurrentStep() {
        return pasoActual;
    }

    public void setCurrentStep(int paso) {
        pasoActual = paso;
        invalidate();
    }

    public void setStepCount(int pasos) {
        numeroDePasos = pasos;
        invalidate();
    }

    public void setLabels(CharSequence[] etiquetas) {
        this.etiquetas = etiquetas;
        invalidate();
    }

    /**
     * Width of one step's slot: 400 px with no padding and 4 steps gives 100 px, with circle
     * centres at 50, 150, 250 and 350. With no steps the division by zero gives an infinite or NaN
     * width, and onDraw draws nothing.
     */
    private float anchoDePaso() {
        return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / numeroDePasos;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for the circles and one line of labels
        Paint.FontMetrics fm = pinturaEtiqueta.getFontMetrics();
        // Height is the circle diameter plus the gap plus one label line (descent minus the
        // negative ascent) plus vertical padding. resolveSize keeps it unless the parent's spec is
        // exact or smaller.
        int alto = Math.round(2 * radio + separacionEtiqueta + fm.descent - fm.ascent)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(alto, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float ancho = anchoDePaso();
        float cy = getPaddingTop() + radio;
        // Lines between circles, coloured up to the current step
        for (int i = 0; i < numeroDePasos - 1; i++) {
            float x = getPaddingLeft() + ancho * (i + 0.5f);
            pinturaCirculo.setStyle(Paint.Style.STROKE);
            pinturaCirculo.setColor(i < pasoActual ? colorActivo : Color.LTGRAY);
            canvas.drawLine(x + radio, cy, x + ancho - radio, cy, pinturaCirculo);
        }
        Paint.FontMetrics fmNumero = pinturaNumero.getFontMetrics();
        Paint.FontMetrics fmEtiqueta = pinturaEtiqueta.getFontMetrics();
        for (int i = 0; i < numeroDePasos; i++) {
            float cx = getPaddingLeft() + ancho * (i + 0.5f);
            boolean hecho = i <= pasoActual;
            pinturaCirculo.setStyle(hecho ? Paint.Style.FILL : Paint.Style.STROKE);
            pinturaCirculo.setColor(hecho ? colorActivo : Color.GRAY);
            // An outlined circle shrinks by half the stroke width so that its outer edge matches a
            // filled circle's radius.
            canvas.drawCircle(cx, cy, hecho ? radio : radio - pinturaCirculo.getStrokeWidth() / 2, pinturaCirculo);
            pinturaNumero.setColor(hecho ? Color.WHITE : Color.GRAY);
            // Ascent is negative, so subtracting half of ascent plus descent lowers the baseline
            // just enough to centre the digit on cy.
            canvas.drawText(String.valueOf(i + 1), cx, cy - (fmNumero.ascent + fmNumero.descent) / 2, pinturaNumero);
            // There may be fewer labels than steps; steps past the array's end get no label, and
            // the current step's label is bold.
            if (etiquetas != null && i < etiquetas.length) {
                pinturaEtiqueta.setTypeface(i == pasoActual ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                canvas.drawText(etiquetas[i].toString(), cx,
                        cy + radio + separacionEtiqueta - fmEtiqueta.ascent, pinturaEtiqueta);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Touch x divided by the slot width and truncated: x 260 with 100 px slots gives step
            // 2. The clamp pulls taps in the padding back to the first or last step.
            int paso = (int) ((event.getX() - getPaddingLeft()) / anchoDePaso());
            paso = Math.max(0, Math.min(numeroDePasos - 1, paso));
            for (OnStepClickListener escuchador : escuchadores) {
                escuchador.onStepClicked(paso);
            }
        }
        // Consuming every event, ACTION_DOWN included, is what lets the view receive the later
        // ACTION_UP of the same gesture.
        return true;
    }
}
