package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A feedback score. valor is an int, 0 when the JSON has none.
 */
public class Pontuacao implements Serializable {

    @SerializedName("Id")
    private String id;
    @SerializedName("Valor")
    private int valor;
    @SerializedName("Descricao")
    private String descricao;

    public String getId() {
        return id;
    }

    public int getValor() {
        return valor;
    }

    public String getDescricao() {
        return descricao;
    }

    /**
     * Identity is the id alone. A null id equals nothing.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pontuacao)) return false;
        return this.id != null && this.id.equals(((Pontuacao) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
