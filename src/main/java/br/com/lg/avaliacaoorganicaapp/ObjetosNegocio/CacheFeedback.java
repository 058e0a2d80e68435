/*
 * Caches per-feedback data read back from JSON: an id, the feedback's date, when the cache was
 * last updated, a photo path and whether there is engagement.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CacheFeedback implements Serializable {

    @SerializedName("Id")
    private String id;

    /**
     * Both dates are plain strings, so their format is whatever the writer used, and nothing here
     * parses or checks them.
     */
    @SerializedName("DataFeedback")
    private String dataFeedback;

    @SerializedName("DataUltCache")
    private String dataUltCache;

    /**
     * A file path kept as text; nothing here checks that the file exists.
     */
    @SerializedName("CaminhoFoto")
    private String caminhoFoto;

    @SerializedName("PossuiEngajamento")
    private boolean possuiEngajamento;

    public CacheFeedback() {

    }

    public String getCaminhoFoto() {
        return caminhoFoto;
    }

    public String getDataFeedback() {
        return dataFeedback;
    }

    public String getDataUltCache() {
        return dataUltCache;
    }

    public String getId() {
        return id;
    }

    public boolean isPossuiEngajamento() {
        return possuiEngajamento;
    }

    public void setCaminhoFoto(String caminhoFoto) {
        this.caminhoFoto = caminhoFoto;
    }

    public void setDataFeedback(String dataFeedback) {
        this.dataFeedback = dataFeedback;
    }

    public void setDataUltCache(String dataUltCache) {
        this.dataUltCache = dataUltCache;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPossuiEngajamento(boolean possuiEngajamento) {
        this.possuiEngajamento = possuiEngajamento;
    }
}
