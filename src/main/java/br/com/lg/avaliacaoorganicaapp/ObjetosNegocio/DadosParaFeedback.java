/*
 * Collects what is filled in while composing a feedback: sender, recipients, competencies, score,
 * sentiment, privacy, text and an optional photo. FeedbackJson later reads it to build the
 * payload. Recipient selection uses two lists. pessoaListTemp holds the working selection, and
 * updateListPessoasSelecionadasFromTemp commits it into pessoaList.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DadosParaFeedback implements Serializable {

    private String idFeedback;

    private String idRemetente;

    private String IdSolicitacaoDeFeedback;

    private Sentimento sentimento;

    private Pontuacao pontuacao;

    private Privacidade privacidade;

    private String urlImagem;

    private String texto;

    /**
     * transient, so the Bitmap is dropped when this object is serialized and comes back as null
     * afterwards.
     */
    private transient Bitmap foto;

    private List<HabCompetencia> habCompetenciaList;

    private List<Destinatario> pessoaList;

    private List<Destinatario> pessoaListTemp;

    public Bitmap getFoto() {
        return foto;
    }

    public List<HabCompetencia> getHabCompetenciaList() {
        return habCompetenciaList;
    }

    public String getIdFeedback() {
        return idFeedback;
    }

    public String getIdRemetente() {
        return idRemetente;
    }

    public String getIdSolicitacaoDeFeedback() {
        return IdSolicitacaoDeFeedback;
    }

    /**
     * Creates and keeps an empty list when none is set. Callers such as FeedbackJson can then
     * iterate without a null check.
     */
    public List<Destinatario> getPessoaList() {
        if(pessoaList==null)
            pessoaList = new ArrayList<>();
        return pessoaList;
    }

    public List<Destinatario> getPessoaListTemp() {

        // On first use the temp list becomes the same instance as pessoaList, not a copy. Edits
        // through either reference change both until setPessoaListTemp installs a different list.
        // Returns null when both lists are null.
        if(pessoaListTemp==null && pessoaList!=null)
            pessoaListTemp = pessoaList;

        return pessoaListTemp;
    }

    public Pontuacao getPontuacao() {
        return pontuacao;
    }

    public Privacidade getPrivacidade() {
        return privacidade;
    }

    public Sentimento getSentimento() {
        return sentimento;
    }

    public String getTexto() {
        return texto;
    }

    public String getUrlImagem() {
        return urlImagem;
    }

    public void setFoto(Bitmap foto) {
        this.foto = foto;
    }

    public void setHabCompetenciaList(List<HabCompetencia> habCompetenciaList) {
        this.habCompetenciaList = habCompetenciaList;
    }

    public void setIdFeedback(String idFeedback) {
        this.idFeedback = idFeedback;
    }

    public void setIdRemetente(String idRemetente) {
        this.idRemetente = idRemetente;
    }

    public void setIdSolicitacaoDeFeedback(String idSolicitacaoDeFeedback) {
        IdSolicitacaoDeFeedback = idSolicitacaoDeFeedback;
    }

    public void setPessoaList(List<Destinatario> pessoaList) {
        this.pessoaList = pessoaList;
    }

    public void setPessoaListTemp(List<Destinatario> pessoaListTemp) {
        this.pessoaListTemp = pessoaListTemp;
    }

    public void setPontuacao(Pontuacao pontuacao) {
        this.pontuacao = pontuacao;
    }

    public void setPrivacidade(Privacidade privacidade) {
        this.privacidade = privacidade;
    }

    public void setSentimento(Sentimento sentimento) {
        this.sentimento = sentimento;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public void setUrlImagem(String urlImagem) {
        this.urlImagem = urlImagem;
    }

    /**
     * Replaces pessoaList with the temp reference itself. If temp was never set, pessoaList
     * becomes null, and the next getPessoaList call creates a fresh empty list.
     */
    public void updateListPessoasSelecionadasFromTemp() {
        pessoaList = pessoaListTemp;
    }
}
