/*
 * Describes a sentiment read from JSON by code, description and image URL, plus a transient Bitmap
 * that Gson and Java serialization both skip, so after deserialization it stays null until
 * setFotoSentimento fills it. Equality and hash code both rest on the id.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Sentimento implements Serializable
{
    @SerializedName("Codigo")
    private String id;

    @SerializedName("Descricao")
    private String descricao;

    @SerializedName("UrlImagem")
    private String urlImagem;

    private transient Bitmap fotoSentimento;


    public Sentimento(String id, String descricao, String urlImagem)
    {
        this.id = id;
        this.descricao = descricao;
        this.urlImagem = urlImagem;
    }


    /**
     * Only another Sentimento with the same id is equal; the description, URL and bitmap are not
     * compared.
     */
    @Override
    public boolean equals(Object o)
    {
        if(o == null)
        {
            return false;
        }

        if (o instanceof Sentimento)
        {
            final Sentimento other = (Sentimento) o;
            return this.id.equals(other.id);
        }

        return false;
    }

    /**
     * Consistent with equals, which compares ids; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }


    public String getDescricao()
    {
        return descricao;
    }


    public Bitmap getFotoSentimento()
    {
        return fotoSentimento;
    }


    public String getId()
    {
        return id;
    }


    public String getUrlImagem()
    {
        return urlImagem;
    }


    public void setDescricao(String descricao)
    {
        this.descricao = descricao;
    }


    public void setFotoSentimento(Bitmap fotoSentimento)
    {
        this.fotoSentimento = fotoSentimento;
    }


    public void setId(String id)
    {
        this.id = id;
    }


    public void setUrlImagem(String urlImagem)
    {
        this.urlImagem = urlImagem;
    }
}
