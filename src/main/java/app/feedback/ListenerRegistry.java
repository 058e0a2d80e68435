package app.feedback;

/**
 * Registro de resultado
 */
public interface ListenerRegistry {

    /**
     * Registre o listener no registro
     *
     * @param listener listener
     */
    void register(ResultListener listener);

}
