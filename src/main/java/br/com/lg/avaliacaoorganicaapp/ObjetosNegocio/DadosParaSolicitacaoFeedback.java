/*
 * Holds a feedback request being prepared: recipient ids, a working list of Destinatario objects,
 * description, dates and the acting person. The constructor gives a new request an empty id, a
 * preset Portuguese greeting as its text, the current time as registration date and zero as
 * original date.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DadosParaSolicitacaoFeedback implements Serializable {

    private List<String> Destinatarios;
    private List<Destinatario> DestinatariosTemp;
    private Date DataDeCadastro;
    private Long DataOriginal;
    private String Descricao;
    private String ID;
    private Pessoa PessoaAcao;

    public DadosParaSolicitacaoFeedback(){
        ID="";
        Descricao = "Olá, tudo bem ? Você poderia me dar um feedback ?";
        DataDeCadastro = new Date();
        // Boxed zero; DataOriginal is a Long, so setDataOriginal can still make it null.
        DataOriginal = new Long(0);
    }

    public Date getDataDeCadastro() {
        return DataDeCadastro;
    }

    public Long getDataOriginal() {
        return DataOriginal;
    }

    public String getDescricao() {
        return Descricao;
    }

    /**
     * Creates and stores an empty list when none exists, so this never returns null.
     * getDestinatarios returns the raw field, which can be null.
     */
    public List<String> getDestinatarioList() {
        if(Destinatarios ==null)
            Destinatarios =new ArrayList<>();

        return Destinatarios;
    }

    /**
     * Same lazy creation for the temp list. getDestinatariosTemp, by contrast, returns the field
     * as is and may return null.
     */
    public List<Destinatario> getDestinatarioListTemp() {
        if(DestinatariosTemp ==null)
            DestinatariosTemp = new ArrayList<>();

        return DestinatariosTemp;
    }

    public List<String> getDestinatarios() {
            return Destinatarios;
    }

    public List<Destinatario> getDestinatariosTemp() {
        return DestinatariosTemp;
    }

    public String getID() {
        return ID;
    }

    public Pessoa getPessoaAcao() {
        return PessoaAcao;
    }

    public void setDataDeCadastro(Date dataDeCadastro) {
        DataDeCadastro = dataDeCadastro;
    }

    public void setDataOriginal(Long dataOriginal) {
        DataOriginal = dataOriginal;
    }

    public void setDescricao(String descricao) {
        Descricao = descricao;
    }

    public void setDestinatarios(List<String> destinatarios) {
        Destinatarios = destinatarios;
    }

    public void setDestinatariosTemp(List<Destinatario> destinatariosTemp) {
        DestinatariosTemp = destinatariosTemp;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setPessoaAcao(Pessoa pessoaAcao) {
        PessoaAcao = pessoaAcao;
    }

}
