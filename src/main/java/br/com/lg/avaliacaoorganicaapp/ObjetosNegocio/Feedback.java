/*
 * Feedback mapped by Gson: sender, recipients, competencies, score, sentiment, privacy code, two
 * long dates, status, image URL, engagement counters and two boolean flags. Several pairs of
 * accessors read and write the same field: getEmissor/getRemetente, getPonto/getPontuacao,
 * getTexto/getDescricao, getDestinatario/getReceptoresList and
 * getCompetencia/getHabCompetenciaList. Setting through one name is therefore seen through the
 * other. Equality depends on the id alone.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Feedback implements Serializable {

    @SerializedName("Id")
    private String id;

    @SerializedName("Remetente")
    private Pessoa remetente;

    @SerializedName("Destinatarios")
    private List<Destinatario> destinatario;

    @SerializedName("Descricao")
    private String descricao;

    @SerializedName("Competencias")
    private List<HabCompetencia> competencia;

    /**
     * Privacy comes as an int code here, while FeedbackJson sends privacy as a String id.
     */
    @SerializedName("Privacidade")
    private int privacidade;

    @SerializedName("Pontuacao")
    private Pontuacao ponto;

    @SerializedName("Sentimento")
    private Sentimento sentimento;

    /**
     * Gson fills this from DataDeCadastro, but the Java accessors are named getDataFeedback and
     * setDataFeedback.
     */
    @SerializedName("DataDeCadastro") // long
    private long dataFeedback;

    @SerializedName("DataDeAtualizacao") // long
    private long dataDeAtualizacao;

    /**
     * Starts at 0 for constructed objects; Gson overwrites it when the Status key is present.
     */
    @SerializedName("Status")
    private int status = 0;

    @SerializedName("UrlImagem")
    private String urlImagem;

    /**
     * The three counters are summed by isPossuiEngajamento.
     */
    @SerializedName("QtdAplauso")
    private int contAplauso;

    @SerializedName("QtdComentario")
    private int contComentario;

    @SerializedName("QtdDeAcordo")
    private int contDeAcordo;

    @SerializedName("VoceAplaudiu")
    private boolean voceAplaudiu;

    @SerializedName("VoceEstaDeAcordo")
    private boolean voceEstaDeAcordo;

    /**
     * transient and unannotated, so it is never serialized or filled from JSON; it stays null
     * until setFotoDemonstracao.
     */
    private transient Bitmap fotoDemonstracao;


    /**
     * No-arg constructor lets Gson create instances, leaving every field at its default until JSON
     * values are applied.
     */
    public Feedback(){}

    /**
     * Fills only the composed content. Dates, status, counters, flags and image URL keep their
     * defaults.
     */
    public Feedback(String id, Pessoa remetente, List<Destinatario> destinatarios, String texto,
                    List<HabCompetencia> habCompetenciaList, int privacidade,
                    Pontuacao pontuacao, Sentimento sentimento){

        this.id = id;
        this.remetente = remetente;
        this.destinatario = destinatarios;
        this.descricao = texto;
        this.competencia = habCompetenciaList;
        this.privacidade = privacidade;
        this.ponto = pontuacao;
        this.sentimento = sentimento;


    }

    /**
     * Compares ids only. A null id on this object throws NullPointerException from id.equals,
     * while a null id on the other object gives false.
     */
    @Override
    public boolean equals(Object o) {

        if(o == null) return false;
        if(!(o instanceof Feedback)) return false;

        Feedback f = (Feedback) o;
        return this.id.equals(f.id);

    }



    public List<HabCompetencia> getCompetencia(){
        return competencia;
    }

    public int getContAplauso(){
        return contAplauso;
    }

    public int getContComentario(){
        return contComentario;
    }

    public int getContDeAcordo(){return contDeAcordo;}

    public long getDataDeAtualizacao(){
        return dataDeAtualizacao;
    }

    public long getDataFeedback(){
        return dataFeedback;
    }

    public String getDescricao(){
        return descricao;
    }


    public List<Destinatario> getDestinatario(){
        return destinatario;
    }

    public Pessoa getEmissor(){
        return remetente;
    }

    public Bitmap getFotoDemonstracao(){
        return fotoDemonstracao;
    }

    public List<HabCompetencia> getHabCompetenciaList(){
        return competencia;
    }

    public String getId(){
        return id;
    }

    public Pontuacao getPonto(){
        return ponto;
    }

    public Pontuacao getPontuacao(){
        return ponto;
    }

    public int getPrivacidade() {
        return privacidade;
    }

    public List<Destinatario> getReceptoresList(){
        return destinatario;
    }

    public Pessoa getRemetente(){
        return remetente;
    }

    public Sentimento getSentimento(){
        return sentimento;
    }

    public int getStatus(){
        return status;
    }

    public String getTexto(){
        return descricao;
    }

    public String getUrlImagem() {
        return urlImagem;
    }

    /**
     * True when the sum exceeds zero. For example, 0 applause, 1 agreement and 0 comments gives 1,
     * so true; all zeros gives false.
     */
    public boolean isPossuiEngajamento(){
        return this.getContAplauso() + this.getContDeAcordo() + this.getContComentario() > 0;
    }

    public boolean isVoceAplaudiu(){ return voceAplaudiu; }

    public boolean isVoceEstaDeAcordo(){ return voceEstaDeAcordo; }

    public void setCompetencia(List<HabCompetencia> competencias){
        this.competencia = competencias;
    }

    public void setContAplauso(int cont){
        contAplauso = cont;
    }

    public void setContComentario(int cont){
        contComentario = cont;
    }

    public void setContDeAcordo(int cont){contDeAcordo = cont;}

    public void setDataDeAtualizacao(long data){
        dataDeAtualizacao = data;
    }

    public void setDataFeedback(long data){
        dataFeedback = data;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setDestinatario(List<Destinatario> receptores){
        destinatario = receptores;
    }

    public void setEmissor(Pessoa pessoa){
        remetente = pessoa;
    }

    public void setFotoDemonstracao(Bitmap foto){
        fotoDemonstracao = foto;
    }

    public void setHabCompetenciaList(List<HabCompetencia> competencias){
        competencia = competencias;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setPonto(Pontuacao pontos){
        ponto = pontos;
    }

    public void setPontuacao(Pontuacao pontos){
        ponto = pontos;
    }

    public void setPrivacidade(int privacidade) {
        this.privacidade = privacidade;
    }

    public void setReceptoresList(List<Destinatario> receptores){
        destinatario = receptores;
    }

    public void setRemetente(Pessoa emissor){
        remetente = emissor;
    }

    public void setSentimento(Sentimento feeling){
        sentimento = feeling;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTexto(String texto){
        descricao = texto;
    }

    public void setUrlImagem(String urlImagem) {
        this.urlImagem = urlImagem;
    }

    public void setVoceAplaudiu(boolean voceAplaudiu) { this.voceAplaudiu = voceAplaudiu; }

    public void setVoceEstaDeAcordo(boolean voceEstaDeAcordo) { this.voceEstaDeAcordo = voceEstaDeAcordo; }




}
