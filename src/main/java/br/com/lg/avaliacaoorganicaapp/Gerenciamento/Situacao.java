/*
 * Three states, each with a fixed public int codigo: 0, 1 and 2.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

@SuppressWarnings("unused")
public enum Situacao {

    ATIVO(0), INATIVO(1), OCULTO(2);

    public int codigo;

    Situacao(int codigo) {
        this.codigo = codigo;
    }
}
