/*
 * Holds six nullable filter values, one Boolean and five Integer ids, each with a plain getter and
 * setter that store the value unchecked; PeticionBuscarDestinatarios keeps an instance as one of
 * its fields.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

public class FiltroEstructura {
    /**
     * Boxed types let each field stay null until set, and no defaults are assigned, so a new
     * instance has every field null and callers must set the ones they rely on.
     */
    private Boolean activo;
    private Integer anno_lectivo_id;
    private Integer ensennanza_id;
    private Integer curso_id;
    private Integer modalidad_id;
    private Integer grupo_id;

    public Boolean getActivo() {
        return activo;
    }

    public void setActivo(Boolean activo) {
        this.activo = activo;
    }

    public Integer getAnno_lectivo_id() {
        return anno_lectivo_id;
    }

    public void setAnno_lectivo_id(Integer anno_lectivo_id) {
        this.anno_lectivo_id = anno_lectivo_id;
    }

    public Integer getEnsennanza_id() {
        return ensennanza_id;
    }

    public void setEnsennanza_id(Integer ensennanza_id) {
        this.ensennanza_id = ensennanza_id;
    }

    public Integer getCurso_id() {
        return curso_id;
    }

    public void setCurso_id(Integer curso_id) {
        this.curso_id = curso_id;
    }

    public Integer getModalidad_id() {
        return modalidad_id;
    }

    public void setModalidad_id(Integer modalidad_id) {
        this.modalidad_id = modalidad_id;
    }

    public Integer getGrupo_id() {
        return grupo_id;
    }

    public void setGrupo_id(Integer grupo_id) {
        this.grupo_id = grupo_id;
    }
}
