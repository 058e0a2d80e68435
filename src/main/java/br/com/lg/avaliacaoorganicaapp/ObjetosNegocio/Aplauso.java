package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Aplauso implements Serializable {
    @SerializedName("IdFeedback")
    private String idFeedback;

    @SerializedName("Pessoa")
    private Pessoa pessoa;

    @SerializedName("Data")
    private long data;

    /**
     * The constructor goes through the setters, so any logic added there also applies on
     * construction.
     */
    public Aplauso(String idFeedback, Pessoa pessoa, long data) {
        this.setIdFeedback(idFeedback);
        this.setPessoa(pessoa);
        this.setData(data);
    }

    /**
     * Two instances are equal when they have the same non-null feedback id and equal people; a
     * null person equals nothing. data is ignored, so one person's applause on a feedback matches
     * regardless of time.
     */
    @Override
    public boolean equals(Object obj) {
        boolean resultado = false;

        if (obj == null)
            return false;

        //Verifica se obj é instancia da classe Aplauso
        if (obj instanceof Aplauso)
        {
            Aplauso aplauso = (Aplauso) obj;

            //O id não pode ser nulo
            if(this.idFeedback != null && aplauso.idFeedback != null) {

                //Verifica o id do feedback
                if (this.getIdFeedback().equals(aplauso.getIdFeedback())) {
                    //verifica o id da pessoa
                    if(this.pessoa != null && this.pessoa.equals(aplauso.getPessoa()))
                        resultado = true;
                }

            }

        }

        return resultado;
    }

    @Override
    public int hashCode() {
        return idFeedback == null ? 0 : idFeedback.hashCode();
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
