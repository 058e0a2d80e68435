/*
 * Carries one activity entry between JSON and the app: who sent it, to whom, a text, a time, the
 * related feedback id, and int codes for type, visibility, read state and privacy. Gson fills the
 * fields by the names in the annotations, and the getters and setters only pass values through.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Atividade implements Serializable {

    @SerializedName("Remetente")
    private Pessoa remetente;

    @SerializedName("Destinatario")
    private Destinatario destinatario;

    @SerializedName("Descricao")
    private String descricao;

    /**
     * A long timestamp that stays 0 when the JSON has no "Data" key.
     */
    @SerializedName("Data")
    private long data;

    @SerializedName("IdFeedback")
    private String idFeedback;

    @SerializedName("TipoDeAtividade")
    private int tipoDeAtividade;

    /**
     * Unlike every other key here, this one starts lowercase; Gson matches key names
     * case-sensitively, so "StatusVisibilidade" in the JSON would leave it 0.
     */
    @SerializedName("statusVisibilidade")
    private int statusVisibilidade;

    @SerializedName("StatusDeLeitura")
    private int statusDeLeitura;

    /**
     * An int code, while PrivacidadeHelper's options use string ids; getNomePorId takes such an
     * int and compares it as text.
     */
    @SerializedName("Privacidade")
    private int privacidade;

    /**
     * Kept as text, so the caller must parse any number it holds.
     */
    @SerializedName("Valor")
    private String valor;

    @SerializedName("Id")
    private String id;

    /**
     * Every field starts at 0, false or null.
     */
    public Atividade() {
    }

    public long getData() {
        return data;
    }

    public String getDescricao() {
        return descricao;
    }

    public Destinatario getDestinatario() {
        return destinatario;
    }

    public String getIdFeedback() {
        return idFeedback;
    }

    public int getPrivacidade() {
        return privacidade;
    }

    public Pessoa getRemetente() {
        return remetente;
    }

    public int getStatusDeLeitura() {
        return statusDeLeitura;
    }

    public int getStatusVisibilidade() {
        return statusVisibilidade;
    }

    public int getTipoDeAtividade() {
        return tipoDeAtividade;
    }

    public String getValor() {
        return valor;
    }

    public void setData(long data) {
        this.data = data;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setDestinatario(Destinatario destinatario) {
        this.destinatario = destinatario;
    }

    public void setIdFeedback(String idFeedback) {
        this.idFeedback = idFeedback;
    }

    public void setPrivacidade(int privacidade) {
        this.privacidade = privacidade;
    }

    public void setRemetente(Pessoa remetente) {
        this.remetente = remetente;
    }

    public void setStatusDeLeitura(int statusDeLeitura) {
        this.statusDeLeitura = statusDeLeitura;
    }

    public void setStatusVisibilidade(int statusVisibilidade) {
        this.statusVisibilidade = statusVisibilidade;
    }

    public void setTipoDeAtividade(int tipoDeAtividade) {
        this.tipoDeAtividade = tipoDeAtividade;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
