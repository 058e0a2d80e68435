package br.com.lg.avaliacaoorganicaapp.Servico.Notificacao;

/**
 * Registro para receber notificações push no aplicativo.
 */
public interface PushRegistration {
    /**
     * Efetua o registro do dispositivo para receber notificações push de forma a usar o identificador
     * do usuário atual.
     * <p>Além do ID do usuário, são enviados outros parâmetros, como a matrícula, empresa, etc.
     */
    void registerForPush();

    /**
     * Ativa as configurações padrão de notificação.
     */
    void enableDefaults();
}
