/*
 * Wraps either a request or a feedback under an action tag, with chainable setters that also copy
 * the sender from the embedded object.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AtividadeOld implements Serializable {

    public static final String ACAO_APLAUDIR_FEEDBACK = "ACAO_APLAUDIR_FEEDBACK";
    public static final String ACAO_COMENTAR_FEEDBACK = "ACAO_COMENTAR_FEEDBACK";
    public static final String ACAO_CURTIR_FEEDBACK = "ACAO_CURTIR_FEEDBACK";
    public static final String ACAO_MARCAR_FEEDBACK = "ACAO_MARCAR_FEEDBACK";
    public static final String ACAO_SOLICITAR_FEEDBACK = "ACAO_SOLICITAR_FEEDBACK";

    @SerializedName("Solicitacao")
    private SolicitacaoOld solicitacao;

    @SerializedName("Feedback")
    private Feedback feedback;

    /**
     * Like id, it has no annotation, so Gson reads and writes it under its own field name.
     */
    private String acao;    // Usando as constantes ACAO_* deste objeto

    private String id;

    /**
     * transient keeps it out of both Gson and Java serialization, so it is null after
     * deserialization until setFeedback or setSolicitacao runs again.
     */
    private transient Pessoa emissor;   // Os outros objetos embutidos na atividade, já contem o emissor

    public AtividadeOld(String id, String acao) {
        this.id = id;
        this.acao = acao;
    }

    public String getAcao() {
        return acao;
    }

    public Pessoa getEmissor() {
        return emissor;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public String getId() {
        return id;
    }

    public SolicitacaoOld getSolicitacao() {
        return solicitacao;
    }

    public AtividadeOld setAcao(String acao) {
        this.acao = acao;
        return this;
    }

    public AtividadeOld setFeedback(Feedback feedback) {
        this.feedback = feedback;
        // The sender is read from the argument, so a null argument throws NullPointerException
        // after the field has already been set; setSolicitacao behaves the same way.
        this.emissor = feedback.getEmissor();
        return this;
    }

    public AtividadeOld setId(String id) {
        this.id = id;
        return this;
    }

    public AtividadeOld setSolicitacao(SolicitacaoOld solicitacao) {
        this.solicitacao = solicitacao;
        this.emissor = solicitacao.getEmissor();
        return this;
    }
}
