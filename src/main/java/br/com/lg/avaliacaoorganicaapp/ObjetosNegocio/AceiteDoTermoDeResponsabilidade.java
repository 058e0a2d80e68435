/*
 * Records whether a person accepted a responsibility term, with the term, the person's id and a
 * timestamp, each mapped to the capitalised JSON key named in its annotation.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AceiteDoTermoDeResponsabilidade implements Serializable {

    @SerializedName("TermoDeResponsabilidade")
    private TermoDeResponsabilidade termoDeResponsabilidade;

    /**
     * Stored under the JSON key "Data" as a long; only the field name says milliseconds, and
     * nothing here converts it.
     */
    @SerializedName("Data")
    private long dataMillis;

    @SerializedName("IdPessoa")
    private String idPessoa;

    /**
     * Stays false until it is set or read from JSON.
     */
    @SerializedName("Aceito")
    private boolean aceito;

    public long getDataMillis() {
        return dataMillis;
    }

    public String getIdPessoa() {
        return idPessoa;
    }

    public TermoDeResponsabilidade getTermoDeResponsabilidade() {
        return termoDeResponsabilidade;
    }

    public boolean isAceito() {
        return aceito;
    }

    public void setAceito(boolean aceito) {
        this.aceito = aceito;
    }

    public void setDataMillis(long dataMillis) {
        this.dataMillis = dataMillis;
    }

    public void setIdPessoa(String idPessoa) {
        this.idPessoa = idPessoa;
    }

    public void setTermoDeResponsabilidade(TermoDeResponsabilidade termoDeResponsabilidade) {
        this.termoDeResponsabilidade = termoDeResponsabilidade;
    }
}
