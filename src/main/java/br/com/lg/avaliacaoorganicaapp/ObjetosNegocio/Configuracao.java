/*
 * Carries appearance and label settings read by Gson from keys such as CorBase, CorFonte, UrlLogo
 * and Labels. It has only accessors and no defaults, so any key missing from the JSON leaves its
 * field null.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Configuracao {

    @SerializedName("CookieParaBalanceamento")
    private String CookieParaBalanceamento;
    @SerializedName("CorBase")
    private String corBase;
    @SerializedName("CorFonte")
    private String corFonte;
    @SerializedName("Labels")
    private Map<String,String> strings;

    public String getCookieParaBalanceamento() {
        return CookieParaBalanceamento;
    }

    public String getCorBase() {
        return corBase;
    }

    public String getCorFonte() {
        return corFonte;
    }

    public Map<String, String> getStrings() {
        return strings;
    }

    public String getUrlLogo() {
        return urlLogo;
    }

    /**
     * Declared after its getter; Gson matches it by the UrlLogo key, so field order has no effect.
     */
    @SerializedName("UrlLogo")
    private String urlLogo;

    public void setCookieParaBalanceamento(String cookieParaBalanceamento) {
        CookieParaBalanceamento = cookieParaBalanceamento;
    }

    public void setCorBase(String corBase) {
        this.corBase = corBase;
    }

    public void setCorFonte(String corFonte) {
        this.corFonte = corFonte;
    }

    public void setStrings(Map<String, String> strings) {
        this.strings = strings;
    }

    public void setUrlLogo(String urlLogo) {
        this.urlLogo = urlLogo;
    }


}
