/*
 * Holds a page of feedback requests parsed by Gson: a count and a Solicitacao array read from the
 * ListaSolicitacaoDeFeedback key, plus a transient Tipo that Gson and Java serialization skip, so
 * callers set it. The list getter returns a copy, and appends rebuild the array.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MinhasSolicitacoes implements Serializable
{
    @SerializedName("Quantidade")
    private int quantidade;

    @SerializedName("ListaSolicitacaoDeFeedback")
    private Solicitacao[] listaSolicitacoes;

    private transient Tipo tipo;


    /**
     * Appending 2 requests to 4 stored ones yields a new 6-element array; the passed list must not
     * be null.
     */
    public void addListaDeSolicitacoes(List<Solicitacao> solicitacoes)
    {
        List<Solicitacao> solicitacoesAdd = getListaSolicitacoes();
        solicitacoesAdd.addAll(solicitacoes);
        listaSolicitacoes = solicitacoesAdd.toArray(new Solicitacao[solicitacoes.size()]);
    }


    public List<Solicitacao> getListaSolicitacoes()
    {
        if (listaSolicitacoes == null)
        {
            return new ArrayList<>();
        }
        else
        {
            return new ArrayList<>(Arrays.asList(listaSolicitacoes));
        }
    }


    /**
     * Returns the stored array itself, possibly null, not a copy.
     */
    public Solicitacao[] getListaSolicitacoesToArray()
    {
        return listaSolicitacoes;
    }


    public int getQuantidade()
    {
        return quantidade;
    }


    public Tipo getTipo()
    {
        return tipo;
    }


    /**
     * Both a null array and a zero-length array give false.
     */
    public boolean listaPossuiConteudo()
    {
        if(listaSolicitacoes != null && listaSolicitacoes.length != 0)
        {
            return true;
        }

        return false;
    }


    public void setListaSolicitacoes(Solicitacao[] listaSolicitacoes)
    {
        this.listaSolicitacoes = listaSolicitacoes;
    }


    public void setQuantidade(int quantidade)
    {
        this.quantidade = quantidade;
    }


    public void setTipo(Tipo tipo)
    {
        this.tipo = tipo;
    }
}
