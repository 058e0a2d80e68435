package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A skill or competence that a feedback can be tagged with.
 */
public class HabCompetencia implements Serializable {

    @SerializedName("Codigo")
    private String id;
    @SerializedName("Nome")
    private String nome;
    @SerializedName("Hashtag")
    private String hashtag;

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getHashtag() {
        return hashtag;
    }

    /**
     * Identity is the id (Codigo) alone, so copies passed through an Intent match. A null id
     * equals nothing.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HabCompetencia)) return false;
        return this.id != null && this.id.equals(((HabCompetencia) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
