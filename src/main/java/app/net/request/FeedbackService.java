/*
 * Sends login, logout and silent re-login requests to the feedback authentication endpoints and
 * turns their string replies into results for callers. Each call builds its URL with
 * ServiceFactory.buildFeedbackUrl and posts form fields through the inherited postForString, so
 * the network work runs on an AsyncTask and the inner callback runs after it finishes. Reply
 * bodies are parsed from JSON into Autenticacao. refreshSession writes its outcome into the shared
 * Sessao singleton, and HttpRequester calls it when a POST fails so the request can be retried.
 */
package app.net.request;

import android.os.AsyncTask;

import app.cache.CacheManager;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Autenticacao;

import java.util.HashMap;
import java.util.Map;

//Authentication and session calls to the feedback backend
public class FeedbackService extends HttpRequester {

    //Authenticate user in the backend
    public AsyncTask authenticate(String usuario,
                                  String senha,
                                  final ResultCallback<Resposta<Autenticacao>> callback) {

        // buildFeedbackUrl adds idTenant and idioma, plus idSessao whenever the session already
        // holds a token.
        String url = ServiceFactory.buildFeedbackUrl("AutenticacaoFeedback/Autentique");

        Map<String, String> params = new HashMap<String, String>();
        params.put("usuario", usuario);
        params.put("senha", senha);

        return postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> resposta) {

                // getDados holds the body only when the server answered 200; for other outcomes
                // the parser was not run and it stays unset.
                Autenticacao autenticacao = JsonUtil.fromJson(resposta.getDados(), Autenticacao.class);

                // Success here means only that the body parsed into an Autenticacao, not that the
                // user is authenticated; the caller must check the object itself.
                callback.onResult(new Resposta<>(autenticacao != null,
                        resposta.getCodigo(),
                        resposta.getMensagem(),
                        autenticacao));

            }
        });
    }

    //Close the authenticated server session
    public AsyncTask logout() {

        String url = ServiceFactory.buildFeedbackUrl("AutenticacaoFeedback/FinalizeSessao");
        // An empty map makes writeFormBody send no body at all.
        Map<String, String> params = new HashMap<>(0);

        return postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> resposta) {

                // The local session is cleared and permission revoked whatever the server
                // answered, since the reply is not inspected; the caller gets no callback.
                CacheManager.clearSession(App.getInstance().getBaseContext());
                Sessao.getInstancia().setPossuiPermissao(false);
            }
        });
    }

    //Reauthenticate the session using stored credentials
    public void refreshSession(final ResultCallback<Resposta<Boolean>> callback) {

        String url = ServiceFactory.buildFeedbackUrl("AutenticacaoFeedback/Autentique");

        Map<String, String> params = new HashMap<>();
        // Credentials come from preferences stored under these keys, not from the caller.
        String usuario = AppPreferences.getString(App.getInstance().getBaseContext(), "KEY_USUARIO");
        String senha = AppPreferences.getString(App.getInstance().getBaseContext(), "KEY_SENHA");

        params.put("usuario", usuario);
        params.put("senha", senha);

        // The AsyncTask is not returned, so callers cannot cancel a refresh.
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> resposta) {

                Autenticacao autenticacao = JsonUtil.fromJson(resposta.getDados(), Autenticacao.class);
                // Dados is filled in below, once the outcome is known.
                Resposta<Boolean> result = new Resposta<>(autenticacao != null, resposta.getCodigo(), resposta.getMensagem(), null);
                boolean dados;

                // A session counts as restored only if the reply parsed, reports authenticated,
                // and carries a person; otherwise permission is revoked.
                if (autenticacao != null && autenticacao.isEstaAutenticado() && autenticacao.getPessoa() != null) {
                    Sessao.getInstancia().setPessoa(autenticacao.getPessoa());
                    // Once this session id is stored, later buildFeedbackUrl calls append it as
                    // idSessao.
                    Sessao.getInstancia().setTokenAcesso(autenticacao.getIdSessao());
                    Sessao.getInstancia().setPossuiPermissao(true);
                    dados = true;
                } else {
                    Sessao.getInstancia().setPossuiPermissao(false);
                    dados = false;
                }

                result.setDados(dados);
                callback.onResult(result);
            }
        });
    }
}
