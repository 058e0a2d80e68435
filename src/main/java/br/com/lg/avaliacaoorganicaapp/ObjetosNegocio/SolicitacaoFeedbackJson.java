/*
 * Builds the JSON payload for a feedback request: the constructor copies the description, the
 * acting person's id and name, and the recipient ids out of a DadosParaSolicitacaoFeedback, and
 * obtenhaJson turns the object into a string through JsonUtil. The SerializedName annotations fix
 * the key written for each field.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SolicitacaoFeedbackJson implements Serializable
{
    @SerializedName("Descricao")
    private String Descricao;

    @SerializedName("IdPessoaAcao")
    private String IdPessoaAcao;

    @SerializedName("ListaIdDestinatarios")
    private List<String> ListaIdDestinatarios;

    @SerializedName("NomePessoaAcao")
    private String NomePessoaAcao;


    /**
     * pedido and its getPessoaAcao() must be non-null or this throws; the recipient list is stored
     * as returned, not copied here.
     */
    public SolicitacaoFeedbackJson(DadosParaSolicitacaoFeedback pedido)
    {
        Descricao = pedido.getDescricao();
        IdPessoaAcao = pedido.getPessoaAcao().getId();
        NomePessoaAcao = pedido.getPessoaAcao().getNome();
        ListaIdDestinatarios = pedido.getDestinatarios();
    }


    public String getDescricao()
    {
        return Descricao;
    }


    public String getIdPessoaAcao()
    {
        return IdPessoaAcao;
    }


    public List<String> getListaIdDestinatarios()
    {
        return ListaIdDestinatarios;
    }


    public String getNomePessoaAcao()
    {
        return NomePessoaAcao;
    }


    /**
     * Serializes the current field values, so setters called after construction show up in the
     * output.
     */
    public String obtenhaJson()
    {
        return JsonUtil.toJsonPersonalizado(this);
    }


    public void setDescricao(String descricao)
    {
        Descricao = descricao;
    }


    public void setIdPessoaAcao(String idPessoaAcao)
    {
        IdPessoaAcao = idPessoaAcao;
    }


    public void setListaIdDestinatarios(List<String> listaIdDestinatarios)
    {
        ListaIdDestinatarios = listaIdDestinatarios;
    }


    public void setNomePessoaAcao(String nomePessoaAcao)
    {
        NomePessoaAcao = nomePessoaAcao;
    }
}
