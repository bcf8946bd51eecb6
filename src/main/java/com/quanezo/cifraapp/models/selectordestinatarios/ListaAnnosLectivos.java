/*
 * Keeps a list of AnnoLectivo and offers linear lookups down a chain: the year by its anno string,
 * then an ensennanza by abbr inside that year, then a grupo or modalidad by nombre inside a Curso.
 * Each lookup returns the first match by equals, or null. The remaining methods flatten lists into
 * String arrays of labels.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

import java.util.ArrayList;
import java.util.List;

public class ListaAnnosLectivos {
    /**
     * Starts as an empty list, so lookups on a new instance return null instead of failing, but
     * the setter can replace it with null.
     */
    private List<AnnoLectivo> annos_lectivos = new ArrayList<>();

    public List<AnnoLectivo> getAnnos_lectivos() {
        return annos_lectivos;
    }

    public void setAnnos_lectivos(List<AnnoLectivo> annos_lectivos) {
        this.annos_lectivos = annos_lectivos;
    }

    public AnnoLectivo getAnnoLectivo(String anno) {
        for (AnnoLectivo annoLectivo : annos_lectivos) {
            // Calls equals on the stored anno, so a null anno inside the list throws, while a null
            // argument simply never matches.
            if (annoLectivo.getAnno().equals(anno)) {
                return annoLectivo;
            }
        }
        return null;
    }

    public Ensennanza getEnsennanza(String anno, String ensennanza) {
        // When no year matches, getAnnoLectivo returns null and the loop below throws
        // NullPointerException; getTodosLosCursos reaches the same failure through this method.
        AnnoLectivo annoLectivo = getAnnoLectivo(anno);
        for (Ensennanza ensennanzaNueva : annoLectivo.getEnsennanzas()) {
            if (ensennanzaNueva.getAbbr().equals(ensennanza)) {
                return ensennanzaNueva;
            }
        }
        return null;
    }

    /**
     * Concatenates the cursos of every nivel of the found ensennanza, keeping nivel order and then
     * curso order.
     */
    public List<Curso> getTodosLosCursos(String anno, String ensennanza) {
        List<Curso> cursos = new ArrayList<>();
        Ensennanza ensennanzaNueva = getEnsennanza(anno, ensennanza);
        for (Nivel nivel : ensennanzaNueva.getNiveles()) {
            cursos.addAll(nivel.getCursos());
        }
        return cursos;
    }

    public Grupo getGrupo(Curso curso, String nombre) {
        for (Grupo grupo : curso.getGrupos()) {
            if (grupo.getNombre().equals(nombre)) {
                return grupo;
            }
        }
        return null;
    }

    public Modalidad getModalidad(Curso curso, String nombre) {
        for (Modalidad modalidad : curso.getModalidades()) {
            if (modalidad.getNombre().equals(nombre)) {
                return modalidad;
            }
        }
        return null;
    }

    public String[] annosLectivosToArray(List<AnnoLectivo> annosLectivos) {
        List<String> annosLectivosCadena = new ArrayList<>();
        for (AnnoLectivo annoLectivo: annosLectivos) {
            annosLectivosCadena.add(annoLectivo.getAnno());
        }
        return annosLectivosCadena.toArray(new String[0]);
    }

    public String[] ensennanzasToArray(List<Ensennanza> ensennanzas) {
        List<String> ensennanzasCadena = new ArrayList<>();
        for (Ensennanza ensennanza: ensennanzas) {
            ensennanzasCadena.add(ensennanza.getAbbr());
        }
        return ensennanzasCadena.toArray(new String[0]);
    }

    public String[] cursosYNivelesToArray(List<Nivel> niveles) {
        List<String> nivelesCadena = new ArrayList<>();
        for (Nivel nivel: niveles) {
            String nombreNivel = nivel.getAbbr();
            for (Curso curso : nivel.getCursos()) {
                // Each label is the nivel abbr, a space, then the curso nombre; abbr "1" with
                // nombre "A" gives "1 A", one entry per curso.
                nivelesCadena.add(nombreNivel + " " + curso.getNombre());
            }
        }
        return nivelesCadena.toArray(new String[0]);
    }

    /**
     * Grupo names come first and modalidad names after, with no marker between the two kinds, so a
     * name present in both lists appears twice.
     */
    public String[] gruposYModalidadesToArray(List<Grupo> grupos, List<Modalidad> modalidades) {
        List<String> nombresYAbbr = new ArrayList<>();
        for (Grupo grupo: grupos) {
            nombresYAbbr.add(grupo.getNombre());
        }
        for (Modalidad modalidad: modalidades) {
            nombresYAbbr.add(modalidad.getNombre());
        }
        return nombresYAbbr.toArray(new String[0]);
    }
}
