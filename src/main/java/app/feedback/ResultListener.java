package app.feedback;

/**
 * Observador de resultados
 */
public interface ResultListener {

    /**
     * Recebe um resultado do registro
     *
     * @param registry registro
     * @param key      chave
     * @param data     dados
     */
    void onResult(ListenerRegistry registry, String key, Object data);

}
