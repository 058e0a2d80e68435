package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Records that a person agrees with a feedback, with the time in data.
 */
public class DeAcordo implements Serializable {

    @SerializedName("Data")
    private long data;
    @SerializedName("IdFeedback")
    private String idFeedback;
    @SerializedName("Pessoa")
    private
    Pessoa pessoa;



    public DeAcordo(String idFeedback,Pessoa pessoa, long data){

        setIdFeedback(idFeedback);
        setPessoa(pessoa);
        setData(data);

    }

    /**
     * Equal when idFeedback and pessoa match, with pessoa compared by Pessoa.equals. data is
     * ignored. A null idFeedback on either side, or a null pessoa here, gives false, even against
     * itself.
     */
    @Override
    public boolean equals(Object o) {

        if( o == null) return false;
        if(!(o instanceof  DeAcordo)) return false;

        DeAcordo d = (DeAcordo) o;

        if(this.idFeedback == null || d.idFeedback == null) return false;

        return this.getIdFeedback().equals(d.getIdFeedback()) && this.pessoa != null && this.pessoa.equals(d.getPessoa());
    }


    public long getData() {
        return data;
    }

    public String getIdFeedback() {
        return idFeedback;
    }

    public Pessoa getPessoa() {
        return pessoa;
    }

    public void setData(long data) {
        this.data = data;
    }

    public void setIdFeedback(String idFeedback) {
        this.idFeedback = idFeedback;
    }

    public void setPessoa(Pessoa pessoa) {
        this.pessoa = pessoa;
    }
}
