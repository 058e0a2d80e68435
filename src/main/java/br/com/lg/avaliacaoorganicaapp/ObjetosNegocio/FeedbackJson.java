/*
 * Flattens a DadosParaFeedback into the JSON payload. Nested objects become ids or codes, the
 * photo becomes a string, and recipients and competencies become lists of ids and codes. The
 * constructor does all the conversion, and obtenhaJson then serializes the current fields through
 * JsonUtil.toJsonPersonalizado. The setters can adjust single fields between those two steps.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import app.cache.BitmapEncoder;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FeedbackJson implements Serializable {


    @SerializedName("ID")
    private String id;
    @SerializedName("IdSolicitacaoDeFeedback")
    private String IdSolicitacaoDeFeedback;
    @SerializedName("Descricao")
    private String descricao;
    @SerializedName("Privacidade")
    private String privacidade;
    @SerializedName("IdRemetente")
    private String idRemetente;
    @SerializedName("IdPontuacao")
    private String idPontuacao;
    @SerializedName("CodigoSentimento")
    private String codigoSentimento;
    @SerializedName("ConteudoImagem")
    private String conteudoImagem;
    @SerializedName("ListaIdDestinatarios")
    private List<String> listaIdDestinatarios;
    @SerializedName("ListaCodigoCompetencias")
    private List<String> listaCodigoCompetencias;
    @SerializedName("ExtensaoImagem")
    private String extensaoImagem;

    /**
     * Privacidade, pontuacao, sentimento and the competency list of d must be non-null, or this
     * throws NullPointerException. The recipient list cannot be null, because getPessoaList
     * creates an empty one. Recipients are read from pessoaList, not the temp list, so a pending
     * selection must be committed with updateListPessoasSelecionadasFromTemp first.
     */
    public FeedbackJson(DadosParaFeedback d){

        id = d.getIdFeedback();
        IdSolicitacaoDeFeedback = d.getIdSolicitacaoDeFeedback();
        descricao = d.getTexto();
        privacidade = d.getPrivacidade().getId();
        idRemetente = d.getIdRemetente();
        idPontuacao = d.getPontuacao().getId();
        codigoSentimento = d.getSentimento().getId();
        // The photo is turned into text by BitmapEncoder.encodeToBase64 and sent under
        // ConteudoImagem.
        conteudoImagem = BitmapEncoder.encodeToBase64(d.getFoto());

        // Keeps list order and duplicates; recipients with ids A, B and A give ["A","B","A"].
        List<String> ids = new ArrayList<>();
        for(Destinatario destinatario : d.getPessoaList())
            ids.add(destinatario.getId());
        listaIdDestinatarios = ids;

        // Competency ids are collected the same way; an empty competency list gives an empty list
        // rather than null.
        List<String> codigos = new ArrayList<>();
        for(HabCompetencia habCompetencia : d.getHabCompetenciaList())
            codigos.add(habCompetencia.getId());
        listaCodigoCompetencias = codigos;

        // Always the fixed string "0" from this constructor, whatever the photo; setExtensaoImagem
        // can replace it before obtenhaJson.
        extensaoImagem = "0";


    }

    public String getCodigoSentimento() {
        return codigoSentimento;
    }

    public String getConteudoImagem() {
        return conteudoImagem;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getExtensaoImagem() {
        return extensaoImagem;
    }

    public String getId() {
        return id;
    }

    public String getIdPontuacao() {
        return idPontuacao;
    }

    public String getIdRemetente() {
        return idRemetente;
    }

    public String getIdSolicitacaoDeFeedback() {
        return IdSolicitacaoDeFeedback;
    }

    public List<String> getListaCodigoCompetencias() {
        return listaCodigoCompetencias;
    }

    public List<String> getListaIdDestinatarios() {
        return listaIdDestinatarios;
    }

    public String getPrivacidade() {
        return privacidade;
    }

    /**
     * Serializes the fields as they are at call time, so setter changes made after construction
     * are included.
     */
    public String obtenhaJson(){

        return JsonUtil.toJsonPersonalizado(this);

    }
    public void setCodigoSentimento(String codigoSentimento) {
        this.codigoSentimento = codigoSentimento;
    }

    public void setConteudoImagem(String conteudoImagem) {
        this.conteudoImagem = conteudoImagem;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setExtensaoImagem(String extensaoImagem) {
        this.extensaoImagem = extensaoImagem;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdPontuacao(String idPontuacao) {
        this.idPontuacao = idPontuacao;
    }

    public void setIdRemetente(String idRemetente) {
        this.idRemetente = idRemetente;
    }

    public void setIdSolicitacaoDeFeedback(String idSolicitacaoDeFeedback) {
        IdSolicitacaoDeFeedback = idSolicitacaoDeFeedback;
    }

    public void setListaCodigoCompetencias(List<String> listaCodigoCompetencias) {
        this.listaCodigoCompetencias = listaCodigoCompetencias;
    }

    public void setListaIdDestinatarios(List<String> listaIdDestinatarios) {
        this.listaIdDestinatarios = listaIdDestinatarios;
    }

    public void setPrivacidade(String privacidade) {
        this.privacidade = privacidade;
    }
}
