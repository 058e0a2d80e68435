/*
 * Pairs a person id with a flag telling whether that person has a contract, mapped to the IdPessoa
 * and PossuiContrato JSON keys. Equality is by id alone and crosses types, so an instance can
 * equal a Destinatario or Pessoa that carries the same id.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PessoaPossuiContrato implements Serializable
{
    @SerializedName("IdPessoa")
    private String id;

    @SerializedName("PossuiContrato")
    private boolean possuiContrato;


    public PessoaPossuiContrato(String id, boolean possuiContrato)
    {
        this.id = id;
        this.possuiContrato = possuiContrato;
    }


    /**
     * Returns false when either id is null, so two instances with null ids are not equal;
     * otherwise it compares the id strings with String.equals and ignores possuiContrato.
     */
    @Override
    public boolean equals(Object o)
    {
        if(o == null)
        {
            return false;
        }

        String idThis;
        String idO;

        if (o instanceof PessoaPossuiContrato)
        {
            final PessoaPossuiContrato other = (PessoaPossuiContrato) o;

            if(this.id == null || other.id == null)
            {
                return false;
            }

            idThis = this.getId();
            idO = other.getId();
        }
        else if (o instanceof Destinatario)
        {
            final Destinatario other = (Destinatario) o;

            if(this.id == null || other.id == null)
            {
                return false;
            }

            idThis = this.getId();
            idO = other.getId();
        }
        else if (o instanceof Pessoa)
        {
            final Pessoa other = (Pessoa) o;

            if(this.id == null || other.id == null)
            {
                return false;
            }

            idThis = this.getId();
            idO = other.getId();
        }
        else
        {
            // Any other type, even a String holding the same id, is unequal.
            return false;
        }

        return idThis.equals(idO);
    }


    public String getId()
    {
        return id;
    }


    public boolean isPossuiContrato()
    {
        return possuiContrato;
    }


    public void setId(String id)
    {
        this.id = id;
    }


    public void setPossuiContrato(boolean possuiContrato)
    {
        this.possuiContrato = possuiContrato;
    }
}
