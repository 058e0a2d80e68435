/*
 * Represents one feedback request as Gson reads it: a long date value, a description, the
 * recipients, an id, a privacy code, the acting person, a read status and a value. It has no
 * constructor and only plain getters and setters, so every field keeps its default until Gson or a
 * setter fills it.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Solicitacao implements Serializable
{
    @SerializedName("Data")
    private long data;

    @SerializedName("Descricao")
    private String descricao;

    @SerializedName("ListaDestinatarios")
    private Destinatario[] destinatarios;

    @SerializedName("Id")
    private String id;

    /**
     * Kept as the raw int from JSON; this class gives its values no meaning.
     */
    @SerializedName("Privacidade")
    private int privacidade;

    /**
     * The remetente field is filled from the PessoaAcao key, not from a key of its own name.
     */
    @SerializedName("PessoaAcao")
    private Pessoa remetente;

    @SerializedName("StatusDeLeitura")
    private int statusDeLeitura;

    @SerializedName("Valor")
    private String valor;


    public long getData()
    {
        return data;
    }




    public String getDescricao()
    {
        return descricao;
    }




    /**
     * Returns the stored array, which stays null when the JSON has no ListaDestinatarios key.
     */
    public Destinatario[] getDestinatarios()
    {
        return destinatarios;
    }




    public String getId()
    {
        return id;
    }




    public int getPrivacidade()
    {
        return privacidade;
    }




    public Pessoa getRemetente()
    {
        return remetente;
    }

    public int getStatusDeLeitura()
    {
        return statusDeLeitura;
    }


    public String getValor()
    {
        return valor;
    }


    public void setData(long data)
    {
        this.data = data;
    }


    public void setDescricao(String descricao)
    {
        this.descricao = descricao;
    }


    public void setDestinatarios(Destinatario[] destinatarios)
    {
        this.destinatarios = destinatarios;
    }


    public void setId(String id)
    {
        this.id = id;
    }


    public void setPrivacidade(int privacidade)
    {
        this.privacidade = privacidade;
    }


    public void setRemetente(Pessoa remetente)
    {
        this.remetente = remetente;
    }


    public void setStatusDeLeitura(int statusDeLeitura)
    {
        this.statusDeLeitura = statusDeLeitura;
    }


    public void setValor(String valor)
    {
        this.valor = valor;
    }
}
