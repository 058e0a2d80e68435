/*
 * Describes a privacy option read from JSON, where the Java names do not match the keys: Codigo
 * fills id, Descricao fills nome and Texto fills descricao. Equality rests on the id alone.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Privacidade implements Serializable
{
    @SerializedName("Codigo")
    private String id;

    @SerializedName("Descricao")
    private String nome;

    @SerializedName("Texto")
    private String descricao;


    /**
     * Carries no SerializedName annotation; in the shown code only the constructor and the setter
     * assign it.
     */
    private int iconeResource;


    public Privacidade(String id, String nome, String descricao, int iconeResource)
    {
        this.id = id;
        this.nome = nome;
        this.descricao = descricao;
        this.iconeResource = iconeResource;
    }


    /**
     * Compares ids only, so two options with different text but the same code are equal; nome,
     * descricao and the icon value are ignored.
     */
    @Override
    public boolean equals(Object o)
    {
        if(o == null)
        {
            return false;
        }

        if (o instanceof Privacidade)
        {
            final Privacidade other = (Privacidade) o;
            return this.id.equals(other.id);
        }

        return false;
    }


    public String getDescricao()
    {
        return descricao;
    }


    public int getIconeResource()
    {
        return iconeResource;
    }


    public String getId()
    {
        return id;
    }


    public String getNome()
    {
        return nome;
    }


    public void setDescricao(String descricao)
    {
        this.descricao = descricao;
    }


    public void setIconeResource(int iconeResource)
    {
        this.iconeResource = iconeResource;
    }


    public void setId(String id)
    {
        this.id = id;
    }


    public void setNome(String nome)
    {
        this.nome = nome;
    }
}
