/*
 * Registers this device with the feedback server so it can receive push notifications.
 * registerForPush asks Firebase for the instance ID. When a token arrives, it is saved under
 * KEY_FCM_TOKEN and posted through sendRegistration with the session person's data and the three
 * notification flags. The outcome of that post is discarded. enableDefaults switches those flags
 * on, but only the first time. sendRegistration reads the flags when it runs, so calling
 * enableDefaults before registerForPush makes a first registration send them as true.
 */
package br.com.lg.avaliacaoorganicaapp.Servico.Notificacao;

import app.net.request.HttpRequester;
import app.net.request.ServiceFactory;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implementação do registro do usuário para notificações push.
 *
 */
public class RemotePushRegistration extends HttpRequester implements PushRegistration {
    @Override
    public void registerForPush() {
        // Obtém o token e faz o registro
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // Only a success listener is attached, so if Firebase fails to return an instance
                // ID nothing is stored or sent.
                String refreshedToken = instanceIdResult.getToken();
                // The token is stored before the post, so it is kept even when the registration
                // request fails.
                AppPreferences.putString(App.getInstance().getBaseContext(), "KEY_FCM_TOKEN", refreshedToken);

                registerToken(refreshedToken);
            }
        });
    }

    /**
     * Fire-and-forget registration: the callback exists only because sendRegistration requires
     * one.
     */
    private void registerToken(String token) {
        // Efetua o registro imediato do token e ignora qualquer sucesso ou falha.
        sendRegistration(token, new ResultCallback<Resposta<Boolean>>() {
            @Override
            public void onResult(Resposta<Boolean> result) {
                // Não faz nada
            }
        });
    }

    private void sendRegistration(String token, final ResultCallback<Resposta<Boolean>> callback) {
        // Registra o dispositivo no servidor de notificação
        String url = ServiceFactory.buildFeedbackUrl("EnviarNotificacaoFeedback/RegistrarDispositivo");
        // Each flag falls back to false when it was never written, so before enableDefaults runs
        // the server receives "false" for all three.
        boolean receberNotifAtividades = AppPreferences.getBoolean(App.getInstance().getBaseContext(), "CONFIG_NOTIFIC_ATIV", false);
        boolean receberNotifFeedbacks = AppPreferences.getBoolean(App.getInstance().getBaseContext(), "CONFIG_NOTIFIC_FEED", false);
        boolean receberNotifSolicitacoes = AppPreferences.getBoolean(App.getInstance().getBaseContext(), "CONFIG_NOTIFIC_SOLIC", false);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("token", token);
        // The person is read when the token arrives, not when registerForPush was called, so a
        // session person must still be set at that moment.
        parameters.put("matricula", Sessao.getInstancia().getPessoa().getMatricula());
        parameters.put("empresa", Sessao.getInstancia().getPessoa().getCodigoEmpresa());
        parameters.put("ehAndroid", "1");
        parameters.put("idPessoa", Sessao.getInstancia().getPessoa().getId());
        // String.valueOf sends the booleans as the literal strings "true" or "false".
        parameters.put("receberNotifAtividades", String.valueOf(receberNotifAtividades));
        parameters.put("receberNotifFeedbacks", String.valueOf(receberNotifFeedbacks));
        parameters.put("receberNotifSolicitacoes", String.valueOf(receberNotifSolicitacoes));
        
        postForString(url, parameters, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                // Success means only that the response body parses as a JSON object. A body of
                // "{}" yields success true and data true. A body of "OK", or any parse exception,
                // leaves isJson null, which yields success false and data null.
                Boolean isJson = null;
                try {
                    new JSONObject(result.getDados());
                    isJson = true;
                } catch(Exception ex) {
                    // Não faz nada
                }
                // On failure the data field is null rather than false.
                callback.onResult(new Resposta<>(isJson == null ? false : true, result.getCodigo(), result.getMensagem(), isJson));
            }
        });
    }
    
    /*
     * Ativa as configurações de push padrão
     */
    @Override
    public void enableDefaults() {
    	// Usa essa preferência para verificar se é necessário ativar as notificações padrão
    	boolean opcoesPadraoAtivadas = AppPreferences.getBoolean(App.getInstance().getBaseContext(), "ATIVAR_NOTIFICACOES_PADRAO", false);
    	// The marker is written after the three flags and only inside this branch, so the defaults
    	// are applied once; later values the user gives those flags are left alone.
    	if(!opcoesPadraoAtivadas) {
			AppPreferences.putBoolean(App.getInstance().getBaseContext(), "CONFIG_NOTIFIC_ATIV", true);
            AppPreferences.putBoolean(App.getInstance().getBaseContext(), "CONFIG_NOTIFIC_FEED", true);
            AppPreferences.putBoolean(App.getInstance().getBaseContext(), "CONFIG_NOTIFIC_SOLIC", true);
            AppPreferences.putBoolean(App.getInstance().getBaseContext(), "ATIVAR_NOTIFICACOES_PADRAO", true);
    	}
	}
}
