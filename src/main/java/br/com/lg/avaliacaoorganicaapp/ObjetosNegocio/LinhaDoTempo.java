/*
 * Holds a timeline payload that Gson fills from JSON: two feedback counters, a responsibility-term
 * flag and an array of Feedback. The array is the only storage; readers get an ArrayList copy, and
 * appends replace the array.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinhaDoTempo
{
    @SerializedName("QtdFeedbackDado")
    private int QtdFeedbackDado;

    @SerializedName("QtdFeedbackRecebido")
    private int QtdFeedbackRecebido;

    @SerializedName("TermoResponsabilidadeAceito")
    private boolean TermoResponsabilidadeAceito;

    @SerializedName("ListaDeFeedback")
    private Feedback[] ListaDeFeedback;


    /**
     * Appends via a copy: with 3 stored and 2 passed, the list grows to 5, and toArray, handed a
     * 2-slot array that is too small, allocates a new 5-slot one. A null argument makes addAll
     * throw.
     */
    public void addListaDeFeedback(List<Feedback> feedbacks)
    {
        List<Feedback> feedbackAdd = getListaDeFeedback();
        feedbackAdd.addAll(feedbacks);
        ListaDeFeedback = feedbackAdd.toArray(new Feedback[feedbacks.size()]);
    }


    /**
     * Never returns null; the fresh list can be changed by callers without touching the stored
     * array.
     */
    public List<Feedback> getListaDeFeedback()
    {
        if (ListaDeFeedback == null)
        {
            return new ArrayList<>();
        }
        else
        {
            return new ArrayList<>(Arrays.asList(ListaDeFeedback));
        }
    }


    public Feedback[] getListaDeFeedbackToArray()
    {
        return ListaDeFeedback;
    }


    public int getQtdFeedbackDado()
    {
        return QtdFeedbackDado;
    }


    public int getQtdFeedbackRecebido()
    {
        return QtdFeedbackRecebido;
    }


    public boolean isTermoResponsabilidadeAceito()
    {
        return TermoResponsabilidadeAceito;
    }


    /**
     * Only a null check, so an empty array still returns true.
     */
    public boolean listaPossuiConteudo()
    {
        return ListaDeFeedback != null;
    }


    public void setListaDeFeedback(Feedback[] listaDeFeedback)
    {
        this.ListaDeFeedback = listaDeFeedback;
    }


    public void setQtdFeedbackDado(int qtdFeedbackDado)
    {
        this.QtdFeedbackDado = qtdFeedbackDado;
    }


    public void setQtdFeedbackRecebido(int qtdFeedbackRecebido)
    {
        this.QtdFeedbackRecebido = qtdFeedbackRecebido;
    }


    public void setTermoResponsabilidadeAceito(boolean termoResponsabilidadeAceito)
    {
        this.TermoResponsabilidadeAceito = termoResponsabilidadeAceito;
    }
}
