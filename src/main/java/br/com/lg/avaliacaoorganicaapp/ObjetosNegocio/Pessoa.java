package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A person of the portal: the logged-in user, a sender or a recipient. id and nome are public
 * fields and can be changed without setters.
 */
public class Pessoa implements Serializable {

    @SerializedName("IdPessoa")
    public String id;
    @SerializedName("Nome")
    public String nome;
    @SerializedName("URLDaFoto")
    private String urlFoto;
    @SerializedName("Cargo")
    private String cargo;
    @SerializedName("Matricula")
    private String matricula;
    @SerializedName("CodigoEmpresa")
    private String codigoEmpresa;
    @SerializedName("FeedbacksDados")
    private String feedbacksDados;
    @SerializedName("FeedbacksRecebidos")
    private String feedbacksRecebidos;

    public Pessoa() {
    }

    public Pessoa(String id, String nome) {
        this.id = id;
        this.nome = nome;
    }

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getUrlFoto() {
        return urlFoto;
    }

    /**
     * Never null: a missing role reads as "".
     */
    public String getCargo() {
        return cargo == null ? "" : cargo;
    }

    public String getMatricula() {
        return matricula;
    }

    public String getCodigoEmpresa() {
        return codigoEmpresa;
    }

    public String getFeedbacksDados() {
        return feedbacksDados;
    }

    public String getFeedbacksRecebidos() {
        return feedbacksRecebidos;
    }

    /**
     * A new recipient copied from this person.
     */
    public Destinatario getDestinatario() {
        return new Destinatario(this);
    }

    public void setUrlFoto(String urlFoto) {
        this.urlFoto = urlFoto;
    }

    public void setFeedbacksDados(String feedbacksDados) {
        this.feedbacksDados = feedbacksDados;
    }

    public void setFeedbacksRecebidos(String feedbacksRecebidos) {
        this.feedbacksRecebidos = feedbacksRecebidos;
    }

    /**
     * Identity is the id alone. A Pessoa also equals the Destinatario with its id, so a list of
     * recipients "contains" the person (not the other way round). A null id equals nothing.
     */
    @Override
    public boolean equals(Object o) {
        String otherId;
        if (o instanceof Pessoa) {
            otherId = ((Pessoa) o).id;
        } else if (o instanceof Destinatario) {
            otherId = ((Destinatario) o).getId();
        } else {
            return false;
        }
        return this.id != null && this.id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
