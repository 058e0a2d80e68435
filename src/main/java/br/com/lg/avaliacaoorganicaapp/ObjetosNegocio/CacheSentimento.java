/*
 * Same cache shape as CacheFeedback without the feedback date and engagement flag: an id, the last
 * cache time as a string and a photo path. All three are settable and read by Gson under the
 * capitalised keys in the annotations.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CacheSentimento implements Serializable {

    @SerializedName("Id")
    private String id;

    @SerializedName("DataUltCache")
    private String dataUltCache;

    @SerializedName("CaminhoFoto")
    private String caminhoFoto;

    public CacheSentimento() {
    }

    public String getCaminhoFoto() {
        return caminhoFoto;
    }

    public String getDataUltCache() {
        return dataUltCache;
    }

    public String getId() {
        return id;
    }

    public void setCaminhoFoto(String caminhoFoto) {
        this.caminhoFoto = caminhoFoto;
    }

    public void setDataUltCache(String dataUltCache) {
        this.dataUltCache = dataUltCache;
    }

    public void setId(String id) {
        this.id = id;
    }
}
