/*
 * Holds a page of activities parsed by Gson: a count and an Atividade array, plus a transient Tipo
 * that neither Gson nor Java serialization carries, so callers must set it themselves. Reads
 * return a list copy, and appends rebuild the array.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MinhasAtividades implements Serializable
{
    @SerializedName("Quantidade")
    private int quantidade;

    @SerializedName("ListaAtividades")
    private Atividade[] listaAtividades;

    private transient Tipo tipo;


    /**
     * Copies the current entries, adds the new ones and stores a new array; toArray allocates the
     * right size when the argument-sized array is too small.
     */
    public void addListaDeAtividades(List<Atividade> atividades)
    {
        List<Atividade> atvidadesAdd = getListaAtividades();
        atvidadesAdd.addAll(atividades);
        listaAtividades = atvidadesAdd.toArray(new Atividade[atividades.size()]);
    }


    public List<Atividade> getListaAtividades()
    {
        if (listaAtividades == null)
        {
            return new ArrayList<>();
        }
        else
        {
            return new ArrayList<>(Arrays.asList(listaAtividades));
        }
    }


    public Atividade[] getListaAtividadesToArray()
    {
        return listaAtividades;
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
     * True only for a non-null array with at least one element.
     */
    public boolean listaPossuiConteudo()
    {
        if(listaAtividades != null && listaAtividades.length != 0)
        {
            return true;
        }

        return false;
    }


    public void setListaAtividades(Atividade[] listaAtividades)
    {
        this.listaAtividades = listaAtividades;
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
