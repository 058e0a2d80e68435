package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import java.io.Serializable;

/**
 * Receives one result of type T from an operation, and the type also extends Serializable.
 */
public interface ResultCallback<T> extends Serializable{
  public void onResult (T result );
}
