/*
 * Holds an authentication reply as read from JSON: whether the person is authenticated, their id
 * and Pessoa, a session id, a page and description, and whether a required action must run before
 * authentication.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Autenticacao implements Serializable {

    @SerializedName("IdentificadorPessoa")
    private String identificadorPessoa;

    @SerializedName("Pagina")
    private String pagina;

    @SerializedName("Descricao")
    private String descricao;

    @SerializedName("IdSessao")
    private String idSessao;

    @SerializedName("DeveExecutarAcaoAntesDaAutenticacao")
    private boolean deveExecutarAcaoAntesDaAutenticacao;

    @SerializedName("AcaoRequerida")
    private String acaoRequerida;

    @SerializedName("Pessoa")
    private Pessoa pessoa;

    /**
     * Reads false when the key is missing from the JSON.
     */
    @SerializedName("EstaAutenticado")
    private boolean estaAutenticado;

    /**
     * There are no setters, so outside deserialization every field keeps its default of null or
     * false.
     */
    public Autenticacao() {
    }

    public String getAcaoRequerida() {
        return acaoRequerida;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getIdSessao() {
        return idSessao;
    }

    public String getIdentificadorPessoa() {
        return identificadorPessoa;
    }

    public String getPagina() {
        return pagina;
    }

    public Pessoa getPessoa() {
        return pessoa;
    }

    public boolean isDeveExecutarAcaoAntesDaAutenticacao() {
        return deveExecutarAcaoAntesDaAutenticacao;
    }

    public boolean isEstaAutenticado() {
        return estaAutenticado;
    }
}
