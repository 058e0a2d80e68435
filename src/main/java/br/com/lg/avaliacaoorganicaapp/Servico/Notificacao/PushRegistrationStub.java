package br.com.lg.avaliacaoorganicaapp.Servico.Notificacao;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;

/**
 * Registro para push que não efetua o registro na API; apenas ativa as configurações padrão
 * de notificação.
 */
public class PushRegistrationStub implements PushRegistration {

	@Override
	public void registerForPush() {
		// Não há nada a ser registrado para esse stub
	}
	
	@Override
	public void enableDefaults() {
		// Sets all three preferences to true on every call. There is no once-only guard as in
		// RemotePushRegistration.
		AppPreferences.putBoolean(App.getInstance().getBaseContext(), "CONFIG_NOTIFIC_ATIV", true);
        AppPreferences.putBoolean(App.getInstance().getBaseContext(), "CONFIG_NOTIFIC_FEED", true);
        AppPreferences.putBoolean(App.getInstance().getBaseContext(), "CONFIG_NOTIFIC_SOLIC", true);
	}
}
