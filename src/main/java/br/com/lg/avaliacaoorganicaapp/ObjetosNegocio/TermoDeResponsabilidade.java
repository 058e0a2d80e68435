/*
 * Holds a responsibility term read from JSON: its id, its text under Descricao and a long date
 * under Data, exposed through getters and setters with no other logic.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TermoDeResponsabilidade implements Serializable
{
    /**
     * The Data key is stored in the field named dataMillis; nothing here converts it.
     */
    @SerializedName("Data")
    private long dataMillis;

    @SerializedName("Descricao")
    private String descricao;

    @SerializedName("Id")
    private String id;


    public long getDataMillis()
    {
        return dataMillis;
    }


    public String getDescricao()
    {
        return descricao;
    }


    public String getId()
    {
        return id;
    }


    public void setDataMillis(long dataMillis)
    {
        this.dataMillis = dataMillis;
    }


    public void setDescricao(String descricao)
    {
        this.descricao = descricao;
    }


    public void setId(String id)
    {
        this.id = id;
    }
}
