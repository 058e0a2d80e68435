/*
 * Generic reply envelope that pairs a success flag, a numeric code and a message with a typed
 * payload; sucesso and mensagem have no setters, so outside this package they are set only through
 * the four-argument constructor.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

@SuppressWarnings("WeakerAccess")
public class Resposta<T> {

    boolean sucesso;
    int codigo;
    String mensagem;
    T dados;

    /**
     * Leaves every field at its default: false, 0 and null.
     */
    @SuppressWarnings("unused")
    public Resposta() {
    }

    public Resposta(boolean sucesso, int codigo, String mensagem, T dados) {
        this.sucesso = sucesso;
        this.codigo = codigo;
        this.mensagem = mensagem;
        this.dados = dados;
    }

    public String getMensagem() {
        return mensagem;
    }

    public T getDados() {
        return dados;
    }

    public int getCodigo() {
        return codigo;
    }

    public boolean isSucesso() {
        return sucesso;
    }

    @SuppressWarnings("unused")
    public void setDados(T dados) {
        this.dados = dados;
    }

    @SuppressWarnings("unused")
    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }
}
