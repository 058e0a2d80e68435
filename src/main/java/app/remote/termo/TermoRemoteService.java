/*
 * Implements TermoService by posting form fields to the term-acceptance endpoints through the
 * inherited postForString. The response data string is converted to a Boolean or an acceptance
 * object, and the server's code and message are passed through.
 */
package app.remote.termo;

import app.net.request.HttpRequester;
import app.net.request.ServiceFactory;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.AceiteDoTermoDeResponsabilidade;

import java.util.HashMap;

public class TermoRemoteService extends HttpRequester implements TermoService {

    @Override
    public void saveAceite(String termId, String personId, ResultCallback<Resposta<Boolean>> callback) {
        String url = ServiceFactory.buildFeedbackUrl("AceiteDoTermoDeResponsabilidade/Cadastre");
        HashMap<String, String> form = new HashMap<>();
        form.put("idTermo", termId);
        form.put("idPessoa", personId);
        this.postForString(url, form, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> response) {
                // Boolean.valueOf gives true only for a case-insensitive "true"; any other data,
                // including null, gives false. So a save counts as successful only on an explicit
                // true.
                Boolean result = null;
                try {
                    result = Boolean.valueOf(response.getDados());
                } catch (Exception e) {
                }
                callback.onResult(new Resposta<Boolean>(Boolean.TRUE.equals(result), response.getCodigo(), response.getMensagem(), result));
            }
        });
    }

    @Override
    public void fetchAceite(String personId, ResultCallback<Resposta<AceiteDoTermoDeResponsabilidade>> callback) {
        // Looks up the stored acceptance for one person by id.
        String url = ServiceFactory.buildFeedbackUrl("AceiteDoTermoDeResponsabilidade/ObtenhaAceiteDoTermoDeResponsabilidade");
        HashMap<String, String> form = new HashMap<>();
        form.put("idPessoa", personId);
        this.postForString(url, form, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> response) {
                // If the data does not parse to an object, the response is reported as
                // unsuccessful with a null payload, keeping the server's code and message.
                AceiteDoTermoDeResponsabilidade acceptance = JsonUtil.fromJson(response.getDados(), AceiteDoTermoDeResponsabilidade.class);
                callback.onResult(new Resposta<AceiteDoTermoDeResponsabilidade>(acceptance != null, response.getCodigo(), response.getMensagem(), acceptance));
            }
        });
    }
}
