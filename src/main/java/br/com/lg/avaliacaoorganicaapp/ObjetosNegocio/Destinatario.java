/*
 * One feedback recipient, mapped by Gson from IdPessoa, Nome, URLDaFoto and StatusDeLeitura. It
 * can be built from a Pessoa or from raw values.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Destinatario implements Serializable {

    @SerializedName("IdPessoa")
    public String id;
    @SerializedName("Nome")
    public String nome;
    @SerializedName("URLDaFoto")
    private String urlFoto;
    @SerializedName("StatusDeLeitura")
    private int statusDeLeitura;


    /**
     * Copies id, name and photo URL from the Pessoa, which must not be null. statusDeLeitura stays
     * 0.
     */
    public Destinatario(Pessoa p){
        this.id = p.getId();
        this.nome = p.getNome();
        this.urlFoto = p.getUrlFoto();
    }

    public Destinatario(String id, String nome, String urlFoto){

        this.id = id;
        this.nome = nome;
        this.urlFoto = urlFoto;

    }

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public int getStatusDeLeitura() {
        return statusDeLeitura;
    }

    public String getUrlFoto() {
        return urlFoto;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setStatusDeLeitura(int statusDeLeitura) {
        this.statusDeLeitura = statusDeLeitura;
    }

    public void setUrlFoto(String urlFoto) {
        this.urlFoto = urlFoto;
    }

    /**
     * Equal only when both ids are non-null and match; name, photo and read status are ignored. An
     * entry with a null id is unequal even to itself, so List.contains and remove cannot find it.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null) return false;
        if(!(o instanceof Destinatario)) return false;

        Destinatario d = (Destinatario) o;
        if(this.id == null || d.id == null) return false;

        return this.getId().equals(d.getId());

    }

}
