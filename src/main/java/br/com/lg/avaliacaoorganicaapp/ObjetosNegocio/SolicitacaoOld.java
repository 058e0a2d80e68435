/*
 * Plain holder for a request made of an id, an emitting Pessoa, a receiving Destinatario and a
 * text, all set by the constructor and changeable through setters.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

/**
 * Unlike Solicitacao, it has no SerializedName annotations, is not Serializable and holds a single
 * receptor rather than an array.
 */
public class SolicitacaoOld
{
    private String id;

    private Pessoa emissor;

    private Destinatario receptor;

    private String texto;

    public SolicitacaoOld(String id, Pessoa emissor, Destinatario receptor, String texto)
    {
        this.id = id;
        this.emissor = emissor;
        this.receptor = receptor;
        this.texto = texto;
    }


    public Pessoa getEmissor()
    {
        return emissor;
    }


    public String getId()
    {
        return id;
    }


    public Destinatario getReceptor()
    {
        return receptor;
    }


    public String getTexto()
    {
        return texto;
    }


    public void setEmissor(Pessoa emissor)
    {
        this.emissor = emissor;
    }


    public void setId(String id)
    {
        this.id = id;
    }


    public void setReceptor(Destinatario receptor)
    {
        this.receptor = receptor;
    }


    public void setTexto(String texto)
    {
        this.texto = texto;
    }
}
