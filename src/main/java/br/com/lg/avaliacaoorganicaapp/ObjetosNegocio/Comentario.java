/*
 * Holds one comment on a feedback and maps it to and from JSON through Gson's SerializedName keys.
 * It is Serializable, so the whole object can be passed along. Callers build it from the feedback
 * id and author, then either pass date and text up front or set them later. Id, the exclusion flag
 * and status keep their defaults until a setter or JSON fills them.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Comentario implements Serializable {

    @SerializedName("Data")
    private long data;
    @SerializedName("Descricao")
    private String descricao;
    @SerializedName("Id")
    private String id;
    @SerializedName("IdFeedback")
    private String idFeedback;
    @SerializedName("Pessoa")
    private Pessoa pessoa;
    @SerializedName("PermiteExclusao")
    private Boolean permiteexclusao = false;

    /**
     * Starts at 0 for constructed objects; no other values are interpreted in this class.
     */
    @SerializedName("STATUS")
    private int status = 0;


    public Comentario(String idFeedback, Pessoa pessoa){

        this.idFeedback = idFeedback;
        this.pessoa = pessoa;

    }


    /**
     * Goes through the setters instead of assigning fields directly; id is left null.
     */
    public Comentario(String idFeedback, Pessoa pessoa, long data, String descricao) {

        setIdFeedback(idFeedback);
        setPessoa(pessoa);
        setData(data);
        setDescricao(descricao);

    }


    public long getData() {
        return data;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getId() {
        return id;
    }

    public String getIdFeedback() {
        return idFeedback;
    }

    public Boolean getPermiteexclusao() {
        return permiteexclusao;
    }

    public Pessoa getPessoa() {
        return pessoa;
    }

    public int getStatus() {
        return status;
    }

    public void setData(long data) {
        this.data = data;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdFeedback(String idFeedback) {
        this.idFeedback = idFeedback;
    }

    public void setPermiteexclusao(Boolean permiteexclusao) {
        this.permiteexclusao = permiteexclusao;
    }

    public void setPessoa(Pessoa pessoa) {
        this.pessoa = pessoa;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
